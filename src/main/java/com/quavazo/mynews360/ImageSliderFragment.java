/*
 * Shows one entry of a media list either as a pinch-zoomable image or, when the entry is null, as
 * an ad page. newInstance keeps the list on the instance and puts the position and pixel size in
 * the arguments, and onCreateView reads them back to build the page. For an image, fireThread
 * downloads the bitmap on a background task and onPostExecute puts it, or a placeholder, into the
 * PinchableImage. onResume registers a network-state listener that reloads the last position, and
 * onPause removes it. The share button writes the shown bitmap to a cached JPEG and shares it
 * through a FileProvider URI.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.PinchableImage;
import com.quavazo.mynews360.logic.SwipeableLinearLayout;
import com.quavazo.mynews360.logic.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ImageSliderFragment extends MyNewsFragment {
    /**
     * The list passed to this fragment's newInstance call; a null entry marks an ad slot rather
     * than an image.
     */
    private List<? extends Media> _mediaList;
    private PinchableImage _pinchImage = null;
    /**
     * Tap listener held until the image view exists; onCreateView applies it, and once the view
     * exists setOnImageTapListener sets it on the view directly.
     */
    private PinchableImage.iOnImageTap _pinchImageOnTap = null;
    /**
     * When true, a finished download is dropped and returns null, so onPostExecute shows a
     * placeholder.
     */
    private boolean _cancelled = false;
    /**
     * Outer listener that gets the edge swipes from both the image page and the ad page, with
     * directions swapped before they are passed on.
     */
    private PinchableImage.iImageScrollEnd _onImageScrollEnd = null;
    private static final String TAG = ":ImageSlider:";
    private ImageView _shareButton;
    private View _fragView;
    /**
     * Registration id from onResume, needed by onPause to remove the same listener; -1 before the
     * first resume.
     */
    private int _networkStateListenerId = -1;
    /**
     * Position that a network change reloads; set in onCreateView and again on each fireThread
     * call.
     */
    private int _lastPos = 0;
    /**
     * Remembered so that a hide requested before onCreateView still hides the button once the view
     * is built.
     */
    private boolean _hideShareButton = false;

    /**
     * The list is kept only in a field, not in the Bundle, so a fragment that the system recreates
     * from its arguments has a null list and onCreateView returns no view.
     */
    public static ImageSliderFragment newInstance(List<? extends Media> mediaList, int pos, int width, int height) {
        ImageSliderFragment f = new ImageSliderFragment();
        f._mediaList = mediaList;
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putInt("width", width);
        args.putInt("height", height);
        f.setArguments(args);

        return f;
    }

    /**
     * Sets the flag first so a later onCreateView keeps the button hidden, then updates the button
     * if it already exists.
     */
    public void hideShareButton(){
        _hideShareButton = true;
        if(_shareButton != null){
            _shareButton.setVisibility(View.GONE);
        }
    }

    public void showShareButton(){
        _hideShareButton = false;
        if(_shareButton != null){
            _shareButton.setVisibility(View.VISIBLE);
        }
    }

    public void setOnImageTapListener(PinchableImage.iOnImageTap onTap) {
        if (_pinchImage != null) {
            _pinchImage.setOnImageTap(onTap);
        }else{
            _pinchImageOnTap = onTap;
        }
    }

    /**
     * Does nothing before onCreateView has created the image view.
     */
    public void invalidate(){
        if(_pinchImage != null){
            _pinchImage.invalidate();
        }
    }

    /**
     * Read on every swipe callback, so it can be set before or after the view is created.
     */
    public void setOnImageScrollEnd(PinchableImage.iImageScrollEnd onScrollOver) {
        _onImageScrollEnd = onScrollOver;
    }

    @Override
    public void onResume() {
        // The returned id is stored because onPause needs it to unregister; between pause and
        // resume no retries happen.
        _networkStateListenerId = Download.addOnNetworkStateChangedListener(new Download.iOnNetworkStateChanged() {
            @Override
            public void onNetworkStateChanged(boolean isConnected) {
                // Reloads the last requested position whenever the state change reports no
                // connection. An ad slot has no image to reload, and a fragment restored without
                // a list has no page.
                if(!isConnected && _mediaList != null && _mediaList.get(_lastPos) != null)
                {
                    //Retry download
                    fireThread(_lastPos);
                }
            }
        });
        super.onResume();
    }

    @Override
    public void onPause() {
        Download.removeOnNetworkStateChangedListener(_networkStateListenerId);
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Without a list there is no page, so no view is built.
        if (_mediaList == null) return null;

        _fragView = inflater.inflate(
                R.layout.image_slider_item, container, false);
        final int pos = getArguments().getInt("pos");
        _lastPos = pos;
        Dimensions imageDimensions = new Dimensions(getArguments().getInt("width"), getArguments().getInt("height"));

        _pinchImage = (PinchableImage) _fragView.findViewById(R.id.ivimageSliderImage);
        _pinchImage.setViewDimension(imageDimensions);

        _shareButton = (ImageView) _fragView.findViewById(net.miningjournal.allaccess.R.id.ivShareBtn);

        // Fixes the image view to the pixel size passed to newInstance.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageDimensions.getWidth(), imageDimensions.getHeight());
        _pinchImage.setLayoutParams(params);

        if(_hideShareButton){
            _shareButton.setVisibility(View.GONE);
        }
        if(_pinchImageOnTap != null){
            _pinchImage.setOnImageTap(_pinchImageOnTap);
        }

        // Directions are swapped when passed on: a swipeFromLeft at the image edge reaches the
        // outer listener as swipeFromRight, and the reverse.
        _pinchImage.setOnImageScrollEnd(new PinchableImage.iImageScrollEnd() {
            @Override
            public void swipeFromLeft() {
                if(_onImageScrollEnd != null){
                    _onImageScrollEnd.swipeFromRight();
                }
            }

            @Override
            public void swipeFromRight() {
                if(_onImageScrollEnd != null){
                    _onImageScrollEnd.swipeFromLeft();
            }
            }
        });


        // A null entry marks an ad slot, so the ad page is built instead of the image page.
        Media m = _mediaList.get(pos);
        if (m == null) {
            //Advertise!
            final PublisherAdView adView = new PublisherAdView(this.getActivity().getApplicationContext());
            Ad galleryInterstatial = AdSettings.getGalleryInterstitial(null);

            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rl.gravity = Gravity.CENTER;
            adView.setLayoutParams(rl);


            adView.setAdUnitId(galleryInterstatial.getUnitId());
            adView.setAdSizes(galleryInterstatial.getSize());
            adView.loadAd(galleryInterstatial.getRequest());

            // Each callback only logs; a failed ad leaves the page empty.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Utils.log_d("==MtsAds==", "Failed to load Gallery ad with error: " + errorCode, false);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                    Utils.log_d("==MtsAds==", "Gallery Ad Loaded", false);
                }

                @Override
                public void onAdOpened() {
                }
            });


            Utils.log_d("==MtsAds==", "Loading Ad: " + galleryInterstatial.getUnitId() + " Size: " + galleryInterstatial.getSize(), false);

            // The swipe layer is added after the ad view, so it sits above it and takes all
            // touches first.
            SwipeableLinearLayout slideHandler = new SwipeableLinearLayout(super.getContext());
            slideHandler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Uses the same swap as the image page: fromRight becomes swipeFromLeft.
            slideHandler.setOnSwipe(new SwipeableLinearLayout.iOnSwipe() {
                @Override
                public void fromRight() {
                    if(_onImageScrollEnd != null){
                        _onImageScrollEnd.swipeFromLeft();
                    }
                }

                @Override
                public void fromLeft() {
                    if(_onImageScrollEnd != null){
                        _onImageScrollEnd.swipeFromRight();
                    }
                }
            });

            // A tap is replayed on the ad view as its down and up events, so the ad can still be
            // clicked under the swipe layer.
            slideHandler.setOnTap(new SwipeableLinearLayout.iOnTap() {
                @Override
                public void tap(MotionEvent down, MotionEvent up) {
                    adView.dispatchTouchEvent(down);
                    adView.dispatchTouchEvent(up);
                }
            });

            ((ViewGroup) _fragView).addView(adView);
            ((ViewGroup) _fragView).addView(slideHandler);

            // An ad page has no image to share.
            _shareButton.setVisibility(View.GONE);

            return _fragView;
        } else {
            final String thumbnail;
            thumbnail = m.getId();

            // The cache-check callback reloads this page's position at MEDIUM_96 size, keyed by
            // the media id.
            _pinchImage.setOnCheckCache(new PinchableImage.iOnCheckCache() {
                @Override
                public void onCheckCache(String multimediaID, ImageSize size) {
                    fireThread(pos);
                }
            }, thumbnail, ImageSize.MEDIUM_96);

            final Media currentMedia = m;
            _shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shares whatever bitmap is showing, which can be a placeholder. If writing
                    // the file fails the URI is null, so no chooser opens and no share is tracked.
                    Bitmap bitmap = _pinchImage.getBitmap();
                    Uri uri = getLocalBitmapUri(bitmap);
                    if (uri != null) {
                        // Construct a ShareIntent with link to image
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Lets the chosen app read the content URI, which it could not open
                        // otherwise.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/*");
                        // Launch sharing dialog for image
                        startActivity(Intent.createChooser(shareIntent, "Share Image"));

                        currentMedia.trackShare();
                    }
                }
            });

            // Load the image in the background
            fireThread(pos);
            return _fragView;
        }
    }

    /**
     * Runs on the thread pool executor, so several pages can download at once instead of queuing
     * on the default serial executor.
     */
    private void fireThread(final int pos) {
        _lastPos = pos;
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap b = null;
                Utils.log_d("ImageSlider","initaite dl ", false);
                int mediaIndex = pos;
                // A position past the end falls back to the last item: size 5 and pos 7 give index
                // 4; an empty list gives -1 and returns null.
                if(_mediaList.size() <= mediaIndex){
                    mediaIndex = _mediaList.size() - 1;
                }
                if(mediaIndex < 0) return null;
                b = _mediaList.get(mediaIndex).downloadAsBitmap(ImageSize.MEDIUM_96.toInt(), DownloadOptions.checkDisc());
                Utils.log_d("ImageSlider","done dl ", false);
                if (_cancelled) return null;
                return b;

            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    Bitmap bmp = result;
                    // No bitmap means a placeholder: the offline image if there is no network,
                    // else the waiting image.
                    if (bmp == null) {
                        if (Download.isOffline(getContext())) {
                            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.photonotavailableoffline);
                        } else {
                            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.waiting);
                        }
                        Utils.log_d("ImageSlider","used placeholder", false);
                    }

                    _pinchImage.setImageBitmap(bmp);
                    Utils.log_d("ImageSlider","setImageBitmap", false);

                    // The view is shown and zoom and scrolling are enabled only after a bitmap,
                    // real or placeholder, has been set.
                    _pinchImage.setVisibility(View.VISIBLE);

                    _pinchImage.enablePinchZoom();
                    _pinchImage.enableScrolling();

                } catch (Exception ex) {
                    // Errors here, such as resource lookups after the fragment has left its
                    // activity, are logged and the page stays as it was.
                    Utils.log_e("ImageSlider", ex.getMessage(), false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the bitmap as JPEG at quality 92 to images/share_image.jpg in the cache folder,
     * replacing the file on each share, and returns a content URI for it. The authority, package
     * name plus ".fileprovider", must match a FileProvider declared in the manifest. Returns null
     * on any failure.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        FileOutputStream out = null;
        try {
            File imagesFolder = new File(getContext().getCacheDir(), "images/");
            // The result is ignored; mkdir returns false when the folder already exists, and later
            // steps still work.
            imagesFolder.mkdir();

            File file = new File(imagesFolder, "share_image.jpg");
            file.createNewFile();

            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
            out.flush();

            bmpUri = FileProvider.getUriForFile(getContext(), MyNewsApp.getPackageNam()+".fileprovider", file);
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to create share image: " + ex.getMessage(), ex, false);
        } finally {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
        return bmpUri;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.doNotUseThis("NoTracky!");
    }
}
