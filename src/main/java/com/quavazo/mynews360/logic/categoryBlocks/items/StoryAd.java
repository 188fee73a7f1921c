/*
 * Holds one interval ad slot in a category list. The constructor reads the ad settings. inflate
 * builds a sized LinearLayout and, when an ad is configured, adds a PublisherAdView that loads its
 * request on the UI thread and shows or hides itself based on the load result. The slot consumes
 * no stories and update does nothing, so the ad is requested once for each inflated view.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryAd extends StoryItem {
	protected static final String TAG = ":StoryBlockAd:";
	
	protected Ad _intervalAd;
	protected int _adInterval;

	/**
	 * _context must be an Activity, because the ad load is sent through Activity.runOnUiThread and
	 * the cast would fail otherwise.
	 */
	public StoryAd(Context context) {
		super(new Dimensions(Device.getDIPInt(300), Device.getDIPInt(250)));
		_intervalAd = AdSettings.getCategoryList(null);
		
		_adInterval = 0;
		_context    = context;

		// _adInterval stays 0 when no ad is configured.
		if (_intervalAd != null)
			_adInterval = AdSettings.getItemsPerAdInCategoryList();
	}

	@Override
	public void inflate() {
		LinearLayout view = new LinearLayout(_context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

		if (_useLayoutWeight)
			layoutParams.weight = _layoutWeight;

		view.setLayoutParams(layoutParams);

		// inject any commercial ads
		PublisherAdView v = annoyUserWithIntervalAd();
		// With no ad configured, the container stays empty but keeps its size.
		if (v != null)
			view.addView(v);

		_inflated = view;
	}
	
	private PublisherAdView annoyUserWithIntervalAd() {
		if (_intervalAd == null)
			return null;
				
		final PublisherAdView adView = new PublisherAdView(_context);				
		adView.setAdUnitId(_intervalAd.getUnitId());		
		adView.setAdSizes(_intervalAd.getSize());

		((Activity)_context).runOnUiThread(
		    new Runnable() {
		    	@Override
		        public void run() {
		            adView.loadAd(_intervalAd.getRequest());
		        }
		    }
		);

		// A failed load sets the ad view to GONE, so it collapses inside its sized container; a
		// successful load makes it visible.
		adView.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	Utils.log_d(TAG, "Category Interval Ad Loaded", false);
		    	adView.setVisibility(View.VISIBLE);
		    }
		    
		    @Override
		    public void onAdFailedToLoad(int errorCode) {				   
		    	String message = "Failed to load Category Interval Ad; error: " + errorCode;				        
		    	Utils.log_d(TAG, message, false);				        
		    	adView.setVisibility(View.GONE);				    	
		    }
		    
		    @Override
		    public void onAdOpened() { }
		    
		    @Override
		    public void onAdClosed() { }

		    @Override
		    public void onAdLeftApplication() { }
		}); 
		
		return adView;
	}	

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	@Override
	public void update() {
	}

    @Override
    public int storiesConsumed() {
        return 0;
    }

}
