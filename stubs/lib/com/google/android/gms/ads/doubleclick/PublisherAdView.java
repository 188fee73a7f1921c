// Stand-in for the Ad Manager banner view (play-services-ads 19.0.1, whose ad service can't be had here and
// which fails under Robolectric): loadAd answers a moment later on the main thread, as the service does. With
// an ad unit id and a size the view shows a plain placeholder of that size in dp (a grey box saying "Ad") and
// the listener's onAdLoaded runs; without them onAdFailedToLoad runs with the invalid-request code.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout
{
    private final Handler _main = new Handler(Looper.getMainLooper());
    private String _adUnitId;
    private AdSize[] _adSizes;
    private AdListener _adListener;

    public PublisherAdView(Context context)
    {
        super(context);
    }

    public String getAdUnitId()
    {
        return _adUnitId;
    }

    public void setAdUnitId(String adUnitId)
    {
        _adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes)
    {
        _adSizes = adSizes;
    }

    public AdListener getAdListener()
    {
        return _adListener;
    }

    public void setAdListener(AdListener adListener)
    {
        _adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request)
    {
        _main.post(new Runnable()
        {
            @Override
            public void run()
            {
                answer();
            }
        });
    }

    private void answer()
    {
        AdSize size = _adSizes == null || _adSizes.length == 0 ? null : _adSizes[0];
        if (TextUtils.isEmpty(_adUnitId) || size == null)
        {
            if (_adListener != null)
                _adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(placeholder, new LayoutParams(Math.round(size.getWidth() * dp), Math.round(size.getHeight() * dp), Gravity.CENTER));
        if (_adListener != null)
            _adListener.onAdLoaded();
    }
}
