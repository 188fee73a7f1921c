/*
 * Displays a bitmap in an AppCompatImageView, sizing the view from the bitmap's proportions and
 * drawing it with its own matrix for the chosen scale type or crop. The bitmap comes from
 * _bitmapWeak. When that soft reference is empty, onDraw asks the iCheckCache callback and,
 * failing that, starts an AsyncTask through the iDownload callback, which stores the result and
 * invalidates. setUrl builds both callbacks for a URL, while setInterfaces accepts caller-supplied
 * ones. onMeasure encodes width and height limits as signed sizes and turns them into exact specs,
 * which onDraw then locks. Inside a ScrollView a scroll listener hides views far from the
 * viewport, and hiding drops the strong bitmap reference kept in _bitmapHard.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;

import com.quavazo.mynews360.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A view used to display image data that can load from either
 * the memory cache, disk cache, or download an image from a given url.
 * The view resizes itself to the image as needed.
 */
public class SmartImageViewDl extends AppCompatImageView {
    /*--- Static ---*/
    protected static int _id;
    /**
     * Count of instances currently holding a hard reference, shared by every instance; raised in
     * createHardReference and lowered in clearHardReference.
     */
    protected static int _hardReferences;
    protected static boolean _done;
    /**
     * Scroll distance summed by the listeners of every instance; it is static and only ever
     * increased, so once it passes the threshold in onScrollChanged, each later scroll event runs
     * the visibility check.
     */
    protected static int _scrollDist = 0;

    /*--- Variables ---*/
    protected final int TAG_ID;
    /**
     * Log tag built from TAG_ID, which takes the next value of the static _id counter, so each
     * instance logs under its own number.
     */
    protected final String TAG;

    /**
     * Synchronous source of a bitmap; onDraw calls it on the UI thread whenever the soft reference
     * is empty.
     */
    protected iCheckCache _checkCache;
    /**
     * Called on a background thread by download(); a null result leaves the view empty unless
     * _swapErrorImage is set.
     */
    protected iDownload _download;
    /**
     * Nearest ScrollView ancestor found on attach; it stays null when there is none or scroll
     * state changes are disabled, which also turns off the near-view test in onDraw.
     */
    protected ScrollView _scrollView;
    private ViewTreeObserver.OnScrollChangedListener _scrollListener;
    /**
     * Set in both constructors and not cleared in this class, so the near-view test in onDraw runs
     * on every draw while a ScrollView is known.
     */
    protected boolean _firstDraw;

    /**
     * Copied from the last onMeasure result on each successful draw; once both are non-null,
     * onMeasure reuses them and ignores the parent's specs, setHeight and any change of bitmap.
     */
    protected Integer _widthSpecLock;
    protected Integer _heightSpecLock;

    /**
     * Strong reference list holding at most one bitmap, so the bitmap survives memory pressure
     * while the view is visible and near the viewport; _bitmapWeak alone can be cleared by the
     * garbage collector.
     */
    protected List<Bitmap> _bitmapHard;
    protected SoftReference<Bitmap> _bitmapWeak;
    /**
     * Signed width and height from the last measure that had a bitmap; getDrawMatrix builds no
     * matrix while it is null.
     */
    protected Dimensions _appliedDims;
    /**
     * Running download or null; it also keeps download() from starting a second task.
     */
    protected AsyncTask<Void, Void, Bitmap> _downloadTask;

    /**
     * Kept here instead of in ImageView because the setters below do not call super; onMeasure
     * reads _maxHeight, and CENTER_INSIDE reads both.
     */
    protected int _maxWidth;
    protected int _maxHeight;
    /**
     * Last specs computed by onMeasure, copied into the lock fields by onDraw; setHeight also
     * writes _heightSpec directly.
     */
    protected int _widthSpec;
    protected int _heightSpec;
    protected int _widthMode;
    protected int _heightMode;

    /**
     * Set by dispose(); afterwards onDraw returns at once.
     */
    protected boolean _disposed;
    /**
     * _disableScrollStateChanges skips scroll tracking on attach; _disableScrollStateChangesNo
     * records that attach already set tracking up, after which disabling throws.
     */
    protected boolean _disableScrollStateChanges;
    protected boolean _disableScrollStateChangesNo;
    /**
     * Set by setHeight; onMeasure then substitutes _heightSpecOverride for the parent's height
     * spec.
     */
    protected boolean _overrideHeightSpec;
    protected boolean _keepAlive;
    protected int _heightSpecOverride;

    /**
     * _useTopCrop overrides the scale type, _useMtsCrop may turn it on per bitmap, and
     * _useSetMatrix makes getDrawMatrix return the view's own matrix instead.
     */
    protected boolean _useTopCrop;
    protected boolean _useMtsCrop;
    protected boolean _useSetMatrix;
    /**
     * When true, a failed download shows the pagenotavailable drawable instead of leaving the view
     * empty.
     */
    protected boolean _swapErrorImage = false;

    /*--- Constructors ---*/
    public SmartImageViewDl(Context context) {
        super(context);
        TAG_ID = ++_id;
        TAG = ":SmartImageDl:" + TAG_ID + ":";
        _firstDraw = true;

        // Makes sure the framework calls onDraw, which is where this view draws its bitmap and
        // starts loading it.
        super.setWillNotDraw(false);
    }

    /**
     * Same setup as the one-argument constructor, used when the view is inflated with attributes.
     */
    public SmartImageViewDl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TAG_ID = ++_id;
        TAG = ":SmartImageDl:" + TAG_ID + ":";
        _firstDraw = true;

        super.setWillNotDraw(false);
    }

    /*--- Methods ---*/

    public void dispose() {
        // Repeated calls do nothing.
        if (_disposed) {
            return;
        }

        _disposed = true;

        // Remove image
        if (_bitmapWeak != null) {
            // Recycled bitmaps cannot be drawn again; after dispose the view only returns from
            // onDraw, so it stays blank.
            Bitmap bm = _bitmapWeak.get();
            if (bm != null) {
                bm.recycle();
                _bitmapWeak = null;
            }
        }

        // The list can hold the same bitmap as the soft reference; recycling an already recycled
        // Bitmap does nothing.
        if (_bitmapHard != null) {
            for (Bitmap bitmap : _bitmapHard) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            _bitmapHard.clear();
        }
    }

    // Set Bitmap Image to be Displayed
    @Override
    public void setImageBitmap(Bitmap image) {
        // Keeps only a soft reference and does not call super, so ImageView's own drawable is
        // untouched; onDraw draws this bitmap and pins it later.
        _bitmapWeak = new SoftReference<>(image);
        Utils.log_d(TAG, "setImageBitmap", false);
        super.invalidate();
        Utils.log_d(TAG, "invalidate", false);
    }

    public void setInterfaces(iCheckCache checkCache, iDownload download, boolean autoDownload) {
        // With both callbacks null the call is ignored and any earlier callbacks stay in place.
        if ((checkCache == null) && (download == null)) {
            return;
        }

        _checkCache = checkCache;
        _download = download;

        // Loads without invalidating, so the result shows on the next redraw triggered elsewhere.
        if (autoDownload) {
            download(false);
        }
    }

    public void setUrl(final String url, boolean autoDownload) {
        // Leaves the current _swapErrorImage setting unchanged and does not invalidate after the
        // download.
        setUrl(url, autoDownload, false);
    }

    // When source of image is an error, Swap to a different image on Download Fail
    public void setSwap() {
        _swapErrorImage = true;
    }

    public void disableScrollStateChanges() {
        // Throws once onAttachedToWindow has registered the scroll listener.
        if (_disableScrollStateChangesNo) {
            throw new IllegalStateException("The disabling of Scroll State Changes must be done before it is attached to the window.");
        }

        _disableScrollStateChanges = true;
    }

    // Set Download method and URL if no cache is available
    public void setUrl(final String url, boolean autoDownload, boolean autoInvalidate, boolean swapErrorImage) {
        _swapErrorImage = swapErrorImage;
        setUrl(url, autoDownload, autoInvalidate);
    }

    // Set Download method and URL if no cache is available
    public void setUrl(final String url, boolean autoDownload, boolean autoInvalidate) {
        // Replaces any earlier callbacks; this lookup runs synchronously from onDraw, trying
        // BitmapCache first and then Image.downloadRawBitmap with DownloadOptions.discOnly().
        _checkCache = new iCheckCache() {
            @Override
            public Bitmap checkCache() {
                Bitmap bm = null;
                SoftReference<Bitmap> swRefBitmap = BitmapCache.getBitmap(url);
                // if we dont have it in mem cache, check disk cache
                if (swRefBitmap != null) {
                    bm = swRefBitmap.get();
                }
                if (bm == null) {
                    bm = Image.downloadRawBitmap(url, DownloadOptions.discOnly());
                }
                return bm;
            }
        };

        // Runs on the AsyncTask's background thread and fetches the same URL with
        // DownloadOptions.checkDisc().
        _download = new iDownload() {
            @Override
            public Bitmap download() {
                return Image.downloadRawBitmap(url, DownloadOptions.checkDisc());
            }
        };

        if (autoDownload) {
            download(autoInvalidate);
        }
    }

    // If the View scales an image, SmartImageView will attempt to crop the excess.
    public void useTopCrop(boolean useTopCrop) {
        // Takes effect on the next draw; getDrawMatrix then ignores the scale type and scales from
        // the top-left corner.
        _useTopCrop = useTopCrop;
    }

    // Tall images use the top crop, all others are center-cropped.
    public void useMtsCrop(boolean useMtsCrop) {
        // With it set, getDrawMatrix turns on _useTopCrop for a bitmap taller than it is wide and
        // otherwise sets the scale type to CENTER_CROP; _useTopCrop is not reset there, so it
        // stays on for later bitmaps.
        _useMtsCrop = useMtsCrop;
    }

    protected void createHardReference() {
        // Uses whatever the soft reference still holds; if it has been cleared, nothing is pinned.
        Bitmap bitmap = _bitmapWeak == null ? null : _bitmapWeak.get();
        createHardReference(bitmap);
    }

    protected void createHardReference(Bitmap b) {
        // The flag is set even when nothing is added below.
        _keepAlive = true;

        if (_bitmapHard == null) {
            _bitmapHard = new ArrayList<>();
        }

        // Only the first bitmap is pinned; a different bitmap passed later is ignored until
        // clearHardReference empties the list.
        if (_bitmapHard.size() > 0) {
            return;
        } else if (b == null) {
            return;
        }

        _bitmapHard.add(b);
        // Points the soft reference at the pinned bitmap.
        _bitmapWeak = new SoftReference<>(b);
        _hardReferences++;
    }

    protected void clearHardReference() {
        _keepAlive = false;

        // The counter is lowered only when a bitmap was actually released, matching the single
        // increment in createHardReference.
        if (_bitmapHard == null || _bitmapHard.size() == 0) {
            return;
        }

        _bitmapHard.clear();
        _hardReferences--;
    }

    protected void download(boolean autoInvalidate) {
        // Do not start another download while a task is already running.
        if (_download != null && _downloadTask == null) {
            Utils.log_d(TAG, "download method", false);

            // Create Download Task
            _downloadTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Reads the field when the task runs, so a callback replaced after the start
                    // is the one used.
                    return _download != null ? _download.download() : null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // onPostExecute runs on the UI thread, so the fields below are updated on the
                    // same thread as onDraw.
                    if (bitmap == null) {
                        // If the image load failed, show a page not available image when requested.
                        if (_swapErrorImage) {
                            // Decoded again on each failure; the fallback then takes the same
                            // storing path as a real result.
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pagenotavailable);
                        } else {
                            // Clearing the task keeps later download() calls possible after a
                            // failure; no invalidate follows, so a retry only happens on a later
                            // draw.
                            _downloadTask = null;
                            return;
                        }
                    }

                    // Stored softly only; onDraw pins it with createHardReference when the view is
                    // near the viewport.
                    _bitmapWeak = new SoftReference<>(bitmap);

                    // invalidate only redraws; the resize happens when getDrawMatrix finds
                    // _appliedDims null and requests a layout.
                    if (autoInvalidate) {
                        invalidate();
                    }

                    _downloadTask = null;
                }
            };

            // THREAD_POOL_EXECUTOR lets several views download in parallel instead of queuing on
            // AsyncTask's default serial executor.
            _downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the matrix that maps bitmap pixels onto the measured view area, or returns null
     * before any measure with a bitmap; onDraw skips drawing on null.
     */
    protected Matrix getDrawMatrix(Bitmap bitmap) {
        if (_useSetMatrix) {
            return super.getMatrix();
        } else if (_appliedDims == null) {
            // Requesting a layout lets onMeasure size the view from the bitmap, and the invalidate
            // brings onDraw back to build the matrix.
            super.requestLayout();
            super.invalidate();
            return null;
        }

        Matrix matrix = new Matrix();

        float scale = 1;
        float dx = 0, dy = 0;

        // Destination and source rectangles for the FIT_* cases.
        RectF viewRect = new RectF(0, 0, super.getMeasuredWidth(), super.getMeasuredHeight());
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (_useMtsCrop) {
            if (bitmap.getHeight() > bitmap.getWidth()) {
                _useTopCrop = true;
            } else {
                super.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        if (_useTopCrop) {
            // Finds a scale that covers the view: it fills the height when the bitmap is
            // relatively wider, otherwise the width, and with no translation the excess is cut
            // from the right or bottom. Example: view 400x300, bitmap 200x400: 200*300 = 60000 is
            // not above 400*400 = 160000, so scale = 400/200 = 2 and the 400x800 result loses its
            // bottom 500 pixels.
            float diff = bitmap.getWidth() * super.getMeasuredHeight() > super.getMeasuredWidth() * bitmap.getHeight() ?
                    (float) super.getMeasuredHeight() / (float) bitmap.getHeight() :
                    (float) super.getMeasuredWidth() / (float) bitmap.getWidth();

            scale = diff / (float) 1;

            matrix.setScale(scale, scale);

            return matrix;
        }

        switch (super.getScaleType()) {
            // Return an image that is the same width and height as the source data, with the image center
            //   at the view center.  Image will be cropped from left and right sides when view is
            //   smaller than the image.
            case CENTER:
                // Moving part of the image off the view to the left and the top.
                dx = (super.getMeasuredWidth() - bitmap.getWidth()) * 0.5f;
                // Rounding keeps the unscaled bitmap on whole pixels; a 300-wide view and a
                // 401-wide bitmap give dx = -50.5, rounded to -50.
                dy = (super.getMeasuredHeight() - bitmap.getHeight()) * 0.5f;

                dx = Math.round(dx);
                dy = Math.round(dy);

                matrix.setTranslate(dx, dy);
                break;

            // Scale the source data until the smallest dimension fits the view.
            //   One side of the image will fit the view exactly, the other side may overflow.
            case CENTER_CROP:
                // Source image is wider evaluated to view.
                if (bitmap.getWidth() * super.getMeasuredHeight() > super.getMeasuredWidth() * bitmap.getHeight()) {
                    // Example: view 400x300, bitmap 800x400: 800*300 = 240000 exceeds 400*400 =
                    // 160000, so scale = 300/400 = 0.75, the scaled width is 600 and dx =
                    // (400-600)/2 = -100, cropping 100 pixels from each side.
                    scale = (float) super.getMeasuredHeight() / (float) bitmap.getHeight();
                    dx = (super.getMeasuredWidth() - (bitmap.getWidth() * scale)) * 0.5f;
                }
                // Source image is taller or the same width and height evaluated to view.
                else {
                    scale = (float) super.getMeasuredWidth() / (float) bitmap.getWidth();
                    dy = (super.getMeasuredHeight() - (bitmap.getHeight() * scale)) * 0.5f;
                }

                matrix.setScale(scale, scale);
                matrix.postTranslate(Math.round(dx), Math.round(dy));
                break;

            // Preserve the source size.  If not, only scale down to fit view.
            // Encapsulate source within view.
            case CENTER_INSIDE:
                // image may fill the view
                float maxImageDimensionWidth = Math.max(_maxWidth, super.getMeasuredWidth());
                float maxImageDimensionHeight = Math.max(_maxHeight, super.getMeasuredHeight());

                maxImageDimensionWidth = Math.min(maxImageDimensionWidth, bitmap.getWidth());
                maxImageDimensionHeight = Math.min(maxImageDimensionHeight, bitmap.getHeight());

                // Example: view 300x300, no max set, bitmap 600x400: both limits become 300, scale
                // = min(0.5, 0.75) = 0.5, giving 300x200 with dx = 0 and dy = 50.
                scale = (bitmap.getWidth() <= maxImageDimensionWidth && bitmap.getHeight() <= maxImageDimensionHeight) ? 1.0f :
                        Math.min(maxImageDimensionWidth / (float) bitmap.getWidth(), maxImageDimensionHeight / (float) bitmap.getHeight());

                dx = Math.round(((super.getMeasuredWidth() - (bitmap.getWidth() * scale)) * 0.5f));
                dy = Math.round(((super.getMeasuredHeight() - (bitmap.getHeight() * scale)) * 0.5f));

                matrix.setScale(scale, scale);
                matrix.postTranslate(dx, dy);
                break;

            // Scale the image up/down until it fits inside the view.
            // At least one side of the image will fit exactly within the view.
            case FIT_CENTER:
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
                break;

            case FIT_END:
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.END);
                break;

            case FIT_START:
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.START);
                break;

            // Scale the image to fit the view.
            case FIT_XY:
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);
                break;

            // Return, no modification.
            case MATRIX:
                // Returns the view's own transform from getMatrix, the same as when _useSetMatrix
                // is set.
                return super.getMatrix();
        }

        return matrix;
    }

    @Override
    public void setMaxHeight(int maxheight) {
        // Does not call super, so ImageView's own limit is unaffected; in onMeasure, 0 leaves the
        // height uncapped, a positive value caps it and a negative one ties the cap to the width.
        _maxHeight = maxheight;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        // Only CENTER_INSIDE reads this value.
        _maxWidth = maxWidth;
    }

    // Set Height
    // Set a height for the view and calculate width as necessary
    public void setHeight(int height) {
        // onMeasure puts this EXACTLY spec in place of the parent's height spec, and the width
        // then follows the bitmap ratio; it has no effect once onDraw has locked the specs.
        _overrideHeightSpec = true;
        _heightSpec = _heightSpecOverride = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    }

    // Should only be used to set a matrix handled by the view's user.  Otherwise, do not call.
    //   If called the Scale Types of the SmartImageView is no longer taken into account.
    @Override
    public void setImageMatrix(android.graphics.Matrix matrix) {
        // From now on getDrawMatrix returns the view's getMatrix and skips every crop and scale
        // type.
        super.setImageMatrix(matrix);
        _useSetMatrix = true;
    }

    // The view attaches itself to a ScrollView to benefit from scroller bar behavior (scrolling).
    // The view is shown when it comes near the visible area and hidden as it scrolls out of it;
    //   hiding the view drops the hard reference to the bitmap.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Disabled views never set _disableScrollStateChangesNo, so disableScrollStateChanges
        // stays callable for them.
        if (_disableScrollStateChanges) {
            return;
        }

        _disableScrollStateChangesNo = true;

        ViewParent parent = super.getParent();

        // Walks up to the nearest ScrollView ancestor; other scrolling containers are not
        // recognised.
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }

        if ((parent != null) && (parent instanceof ScrollView)) {
            _scrollView = (ScrollView) parent;

            _scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                // Previous position is kept per listener, unlike the static distance total.
                private int oldScrollY = 0;

                @Override
                public void onScrollChanged() {
                    // Keep track of the last y and the current y to determine scrolling direction.
                    int scrollY = _scrollView.getScrollY();
                    _scrollDist += Math.abs(scrollY - oldScrollY);

                    // Only react once the total scrolled distance passes a threshold.
                    if (_scrollDist > Device.getDIP(100)) {
                        int[] svPositions = new int[2];
                        int[] sivPositions = new int[2];

                        _scrollView.getLocationOnScreen(svPositions);
                        getLocationOnScreen(sivPositions);

                        float viewFactor = 1.5f;
                        // The visible band reaches 1.5 view heights beyond the ScrollView's top
                        // and bottom, and both direction branches apply this same band, differing
                        // only in which edge is tested first. Example: a view 200 high in a
                        // ScrollView 1000 high gives margin 300, so the view stays visible while
                        // its top is below 1300 and its bottom above -300, relative to the
                        // ScrollView's top.
                        int margin = (int) (getHeight() * viewFactor);
                        // Screen positions are compared so the offset holds however many layouts
                        // sit between the two views.
                        int topPosRelative = sivPositions[1] - svPositions[1];
                        int bottomPosRelative = topPosRelative + getHeight();

                        // Scrolling upward.
                        if (oldScrollY > scrollY) {
                            // Below the view.
                            if (topPosRelative > _scrollView.getHeight() + margin) {
                                // Becoming INVISIBLE triggers onVisibilityChanged, which drops the
                                // hard reference; becoming VISIBLE triggers a redraw that pins the
                                // bitmap again in onDraw.
                                setVisibility(INVISIBLE);
                            }
                            // In view, display the image.
                            else if (bottomPosRelative > -margin) {
                                setVisibility(VISIBLE);
                            }
                            else {
                                setVisibility(INVISIBLE);
                            }
                        }
                        // Scrolling downward.
                        else {
                            // Bottom of SIV is above the scroll.
                            if (bottomPosRelative < -margin) {
                                setVisibility(INVISIBLE);
                            }
                            // In view, display the image.
                            else if (topPosRelative < _scrollView.getHeight() + margin) {
                                setVisibility(VISIBLE);
                            }
                            else {
                                setVisibility(INVISIBLE);
                            }
                        }
                    }

                    // Updated on every event, even below the threshold, so the direction always
                    // compares consecutive positions.
                    oldScrollY = scrollY;
                }
            };
            // Registered on the ScrollView's observer and removed again in onDetachedFromWindow.
            _scrollView.getViewTreeObserver().addOnScrollChangedListener(_scrollListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if ((_scrollView != null) && (_scrollListener != null)) {
            // A later attach searches for the ScrollView again and registers a new listener.
            _scrollView.getViewTreeObserver().removeOnScrollChangedListener(_scrollListener);
            _scrollListener = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Any state other than VISIBLE releases the pinned bitmap so only the soft reference
        // remains; becoming visible redraws, and onDraw reloads and pins it again.
        if (visibility != VISIBLE) {
            clearHardReference();
        } else {
            super.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec;
        int heightSpec;

        // Locked specs from a completed draw take priority. Otherwise each size is encoded as
        // positive for an exact size, negative for at most that many pixels, or -2 for no limit,
        // and then resolved against the bitmap.
        if ((_widthSpecLock != null) && (_heightSpecLock != null)) {
            widthSpec = _widthSpecLock;
            heightSpec = _heightSpecLock;
        } else {
            if (_overrideHeightSpec) {
                heightMeasureSpec = _heightSpecOverride;
            }

            _widthMode = MeasureSpec.getMode(widthMeasureSpec);
            _heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // A non-zero _maxHeight turns an unspecified height into an at-most one so that the
            // cap below applies.
            if (_heightMode != MeasureSpec.EXACTLY && _maxHeight != 0) {
                _heightMode = MeasureSpec.AT_MOST;
            }

            int containerWidth;

            // Old platforms take the width of the nearest ScrollView ancestor, or 0 without one;
            // newer ones use super.getMaxWidth(), which ImageView reports as Integer.MAX_VALUE
            // when no limit applies.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                ViewParent parent = super.getParent();

                while (parent != null && !(parent instanceof ScrollView)) {
                    parent = parent.getParent();
                }

                containerWidth = parent != null ? ((View) parent).getWidth() : 0;
            } else {
                containerWidth = super.getMaxWidth();
            }

            int widthSpecSize;

            // No usable container width, fall back to the measure spec.
            if ((containerWidth == Integer.MAX_VALUE) || (containerWidth == Integer.MIN_VALUE)) {
                // Example: an AT_MOST spec of 720 gives -720, EXACTLY 720 gives 720, and
                // UNSPECIFIED gives -2.
                widthSpecSize = _widthMode == MeasureSpec.AT_MOST ? -MeasureSpec.getSize(widthMeasureSpec) :
                        _widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : -2;
            } else {
                // A usable container width becomes an at-most limit whatever the parent's width
                // mode.
                _widthMode = MeasureSpec.AT_MOST;
                widthSpecSize = -containerWidth;
            }

            int heightSpecSize;

            if (_heightMode == MeasureSpec.AT_MOST) {
                // A negative _maxHeight caps the height at the width, a positive one at itself,
                // and zero at the parent's at-most size. Example: width EXACTLY 500 with
                // _maxHeight -1 gives -500, so at most 500.
                heightSpecSize = _maxHeight < 0 ? (_widthMode == MeasureSpec.EXACTLY ? -widthSpecSize : widthSpecSize)
                        : _maxHeight > 0 ? -_maxHeight : -MeasureSpec.getSize(heightMeasureSpec);
            } else if (_heightMode == MeasureSpec.EXACTLY) {
                heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                heightSpecSize = -2;
            }

            Bitmap bitmap = _bitmapWeak == null ? null : _bitmapWeak.get();

            // no image
            if (bitmap == null) {
                // While a loader exists, a 1x1 placeholder stands in until the bitmap arrives and
                // getDrawMatrix requests a new layout; with no loader the limits are used, and
                // negative or -2 values are clamped to 0.
                widthSpec = ((_download != null) || (_checkCache != null)) ? MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(Math.max(0, widthSpecSize), MeasureSpec.EXACTLY);
                heightSpec = ((_download != null) || (_checkCache != null)) ? MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(Math.max(0, heightSpecSize), MeasureSpec.EXACTLY);
            }
            // image
            else {
                // Recorded so getDrawMatrix knows that a measure with a bitmap has happened.
                _appliedDims = new Dimensions(widthSpecSize, heightSpecSize);

                // Height unbounded: the width decides and the height follows the bitmap's aspect
                // ratio.
                if (_appliedDims.getHeight() == -2) {
                    if (_appliedDims.getWidth() == -2) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        int width = Math.min(bitmap.getWidth(), Math.abs(_appliedDims.getWidth()));
                        // Example: bitmap 800x600 with a width of at most 400 gives width min(800,
                        // 400) = 400 and height round(400 / 1.333) = 300.
                        int height = Math.round(width / ((float) bitmap.getWidth() / (float) bitmap.getHeight()));
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    } else {
                        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        int height = Math.round(_appliedDims.getWidth() / ratio);
                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    }
                } else if (_appliedDims.getHeight() < 0) {
                    // Height capped at maxHeight; the width case below decides how the other side
                    // is derived.
                    int maxHeight = Math.abs(_appliedDims.getHeight());

                    if (_appliedDims.getWidth() == -2) {
                        int height = Math.min(bitmap.getHeight(), maxHeight);
                        int width = Math.round(height * ((float) bitmap.getWidth() / (float) bitmap.getHeight()));
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        // Both limits are clamped against the bitmap size on their own, without
                        // applying the aspect ratio.
                        int width = Math.min(Math.abs(_appliedDims.getWidth()), bitmap.getWidth());
                        int height = Math.min(maxHeight, bitmap.getHeight());
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    } else {
                        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        int height = Math.round(_appliedDims.getWidth() / ratio);
                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        // The width stays exact and only the derived height is capped.
                        heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.EXACTLY);
                    }
                } else {
                    // Exact height: the width follows the ratio and is capped when the width is an
                    // at-most limit. Example: height 300 with a bitmap of 800x400 and unbounded
                    // width gives width 600.
                    if (_appliedDims.getWidth() == -2) {
                        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        int width = Math.round(_appliedDims.getHeight() * ratio);
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        int maxWidth = Math.abs(_appliedDims.getWidth());
                        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        int width = Math.min(Math.round(_appliedDims.getHeight() * ratio), maxWidth);
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    } else {
                        // Both sides exact: the bitmap's ratio is ignored here and left to the
                        // scale type when drawing.
                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    }
                }
            }

            // Stored so onDraw can lock them.
            _widthSpec = widthSpec;
            _heightSpec = heightSpec;
        }

        // Both calls receive EXACTLY specs, so ImageView's own measuring settles on the same
        // sizes.
        super.setMeasuredDimension(widthSpec, heightSpec);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_disposed) {
            return;
        }

        Bitmap bitmap = _bitmapWeak == null ? null : _bitmapWeak.get();

        // If the reference is not available, re-retrieve the source.
        if (bitmap == null) {
            // checkCache runs here on the UI thread; a null result is stored too, leaving an empty
            // soft reference.
            if (_checkCache != null) {
                bitmap = _checkCache.checkCache();
                _bitmapWeak = new SoftReference<>(bitmap);
            }
        }

        if ((bitmap == null) && (_download != null)) {
            // download() does nothing while a task is running, so repeated draws during loading
            // start nothing new; the task's invalidate brings the view back here.
            download(true);

            return;
        } else if (bitmap == null) {
            return;
        }

        boolean nearView = true;

        // Pins the bitmap only if the view lies within the same 1.5-height band the scroll
        // listener uses; without a ScrollView it is always pinned.
        if (_firstDraw && (_scrollView != null)) {
            float viewFactor = 1.5f;
            int margin = (int) (getHeight() * viewFactor);
            int[] svPositions = new int[2];
            int[] sivPositions = new int[2];
            _scrollView.getLocationOnScreen(svPositions);
            this.getLocationOnScreen(sivPositions);

            int topPosRelative = sivPositions[1] - svPositions[1];
            int bottomPosRelative = topPosRelative + getHeight();

            if ((bottomPosRelative <= -margin) || (topPosRelative >= _scrollView.getHeight() + margin)) {
                nearView = false;
            }
        }

        if (nearView) {
            createHardReference(bitmap);
        }

        Matrix matrix = getDrawMatrix(bitmap);

        if (matrix == null) {
            return;
        }

        // Freezes the view's size at the values from the measure that led to this draw.
        _widthSpecLock = _widthSpec;
        _heightSpecLock = _heightSpec;

        try {
            // ImageView draws its own drawable first, if it has one, and the bitmap goes on top
            // with the computed matrix.
            super.onDraw(canvas);

            canvas.save();
            canvas.drawBitmap(bitmap, matrix, null);
            canvas.restore();
        } catch (Exception e) {
            // Drawing failures, such as drawing a recycled bitmap, are logged instead of breaking
            // the draw pass.
            Utils.log_e(TAG, "Bitmap Error: " + e.getMessage(), false);
        }
    }

    /*--- Classes ---*/
    public interface iCheckCache {
        /**
         * Called synchronously on the UI thread by onDraw; returns null when no bitmap is
         * available.
         */
        Bitmap checkCache();
    }

    public interface iDownload {
        /**
         * Called off the UI thread by the download task; null means the load failed.
         */
        Bitmap download();
    }
}
