/*
 * Draws a softly held bitmap itself, fitted and centred in _viewDimension, with a zoom factor and
 * a pan offset applied through a Matrix in onDraw. Touches go first to a ScaleGestureDetector when
 * pinch zoom is enabled, then to a GestureDetector that pans, reports taps and turns edge flings
 * into page-change callbacks. Zoom and pan are shared state that every gesture updates and that
 * clampPan keeps within the image's bounds; a new bitmap resets both. setViewDimension must be
 * called before a bitmap is drawn or touched, since the view's own layout size is never read.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.SoftReference;

/**
 * An image fitted into the view dimension that can be zoomed with two fingers and moved while
 * zoomed. A horizontal swipe that starts with the image at that edge is reported as a scroll past
 * the end, so the holder can change page. The bitmap is held softly like SmartImageViewDl's; once
 * it is dropped the view asks for it again through iOnCheckCache.
 */
public class PinchableImage extends AppCompatImageView
{
    /**
     * Zoom multiplies the fitted scale and is clamped to 1..4, so the image is never shown smaller
     * than fitted.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * The same thresholds as SwipeableLinearLayout's.
     */
    private final SwipeSettings SWIPE = new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));

    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;

    /**
     * Null means no bitmap was ever set, while a cleared reference means one was dropped; onDraw
     * treats these two cases differently.
     */
    private SoftReference<Bitmap> _bitmap = null;
    private Dimensions _viewDimension = null;
    private boolean _pinchZoomEnabled = false;
    private boolean _scrollingEnabled = false;

    // zoom on top of the fitted size, and the offset of the image from its centred place
    private float _zoom = 1f;
    /**
     * Pan is in view pixels; positive X moves the image right and exposes its left side.
     */
    private float _panX = 0f;
    private float _panY = 0f;

    // state of the current gesture
    private boolean _scaled = false;
    /**
     * Taken at touch-down, so a fling changes page only if it began with the image already at that
     * edge.
     */
    private boolean _atLeftEdge = false;
    private boolean _atRightEdge = false;

    /**
     * Stops onDraw from asking again on every redraw until setImageBitmap clears the flag.
     */
    private boolean _checkingCache = false;
    private iOnImageTap _onImageTap = null;
    private iImageScrollEnd _onImageScrollEnd = null;
    private iOnCheckCache _onCheckCache = null;
    private String _mediaId = null;
    private ImageSize _imageSize = null;

    public PinchableImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                _scaled = true;
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, _zoom * detector.getScaleFactor()));
                // The ratio is taken from the clamped zoom, so at the limits it is 1 and the pan
                // does not drift.
                float ratio = zoom / _zoom;

                // keep the image point under the fingers where it is
                float focusX = detector.getFocusX() - _viewDimension.getWidth() / 2f;
                float focusY = detector.getFocusY() - _viewDimension.getHeight() / 2f;
                // Example: zooming from 1 to 1.5 with the focus 100px right of centre and pan 0,
                // the point was 100px from the image centre and will be 150px, so panX becomes 100
                // - 150 = -50.
                _panX = focusX - (focusX - _panX) * ratio;
                _panY = focusY - (focusY - _panY) * ratio;
                _zoom = zoom;

                // Zooming out can leave the pan beyond the new limit, so it is clamped again.
                clampPan();
                invalidate();
                return true;
            }
        });

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                Bitmap bitmap = getBitmap();
                // A zero limit, as for an unzoomed fitted image or no bitmap, makes both edge
                // flags true at pan 0.
                float maxPanX = bitmap == null ? 0f : maxPan(bitmap.getWidth() * fitScale(bitmap) * _zoom, _viewDimension.getWidth());
                // One pixel of slack absorbs float rounding from clampPan.
                _atLeftEdge = _panX >= maxPanX - 1;
                _atRightEdge = _panX <= -maxPanX + 1;
                // Returning true claims the gesture, so later scroll and fling events arrive.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Pan is left alone during a pinch, since onScale already moves it about the
                // focus.
                if (!_scrollingEnabled || _scaleDetector.isInProgress())
                    return false;

                // distanceX is the previous position minus the current one, so subtracting it
                // moves the image with the finger.
                _panX -= distanceX;
                _panY -= distanceY;
                clampPan();
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (e1 == null || _scaled || _onImageScrollEnd == null)
                    return false;

                float extX = Math.abs(e1.getX() - e2.getX());
                float extY = Math.abs(e1.getY() - e2.getY());

                if (Math.abs(velocityX) < SWIPE.MinVelocity)
                    return false;

                if (extX > SWIPE.MaxXDistance || extX < SWIPE.MinXDistance)
                    return false;

                if (extY > SWIPE.MaxYDistance)
                    return false;

                // Positive X velocity means the finger moved rightward, so the swipe came from the left.
                if (velocityX > 0 && _atLeftEdge)
                    _onImageScrollEnd.swipeFromLeft();
                else if (velocityX < 0 && _atRightEdge)
                    _onImageScrollEnd.swipeFromRight();
                else
                    return false;

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Fires only after the double-tap timeout rules out a second tap.
                if (_onImageTap != null)
                    _onImageTap.onImageTap();

                return true;
            }
        });
    }

    /**
     * The area the image is fitted into.
     */
    public void setViewDimension(Dimensions dimension)
    {
        _viewDimension = dimension;
    }

    public void setOnImageTap(iOnImageTap onImageTap)
    {
        _onImageTap = onImageTap;
    }

    public void setOnImageScrollEnd(iImageScrollEnd onImageScrollEnd)
    {
        _onImageScrollEnd = onImageScrollEnd;
    }

    /**
     * The listener is asked for the image (mediaId at size) when the bitmap has been dropped.
     */
    public void setOnCheckCache(iOnCheckCache onCheckCache, String mediaId, ImageSize size)
    {
        _onCheckCache = onCheckCache;
        _mediaId = mediaId;
        _imageSize = size;
    }

    public void enablePinchZoom()
    {
        _pinchZoomEnabled = true;
    }

    public void enableScrolling()
    {
        _scrollingEnabled = true;
    }

    /**
     * The shown bitmap, or null when it has been dropped.
     */
    public Bitmap getBitmap()
    {
        // A recycled bitmap also counts as dropped.
        Bitmap bitmap = _bitmap == null ? null : _bitmap.get();
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        // super.setImageBitmap is not called; onDraw draws the bitmap directly, without the
        // ImageView drawable.
        _bitmap = new SoftReference<>(bitmap);
        _checkingCache = false;
        _zoom = 1f;
        _panX = 0f;
        _panY = 0f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Reset before the detectors see the down event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            _scaled = false;

        // The scale detector goes first, so isInProgress is current when onScroll checks it.
        if (_pinchZoomEnabled)
            _scaleDetector.onTouchEvent(event);

        _gestureDetector.onTouchEvent(event);
        // The event is always consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Bitmap bitmap = getBitmap();

        if (bitmap == null)
        {
            // A bitmap was set but is gone: ask for it once, until a new one is set.
            if (_bitmap != null && _onCheckCache != null && !_checkingCache)
            {
                _checkingCache = true;
                _onCheckCache.onCheckCache(_mediaId, _imageSize);
            }
            return;
        }

        // Example: a 2000x1000 bitmap in a 1000x1000 view at zoom 1 gives scale 0.5, which draws a
        // 1000x500 image translated by (0, 250) plus the pan.
        float scale = fitScale(bitmap) * _zoom;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                (_viewDimension.getWidth() - bitmap.getWidth() * scale) / 2f + _panX,
                (_viewDimension.getHeight() - bitmap.getHeight() * scale) / 2f + _panY);

        canvas.drawBitmap(bitmap, matrix, _paint);
    }

    private float fitScale(Bitmap bitmap)
    {
        return Math.min(
                _viewDimension.getWidth() / (float) bitmap.getWidth(),
                _viewDimension.getHeight() / (float) bitmap.getHeight());
    }

    /**
     * How far the image may move from its centred place along one axis.
     */
    private static float maxPan(float imageSide, int viewSide)
    {
        // Example: a 1500px side in a 1000px view may move 250px each way, while an image no
        // larger than the view stays centred.
        return Math.max(0f, (imageSide - viewSide) / 2f);
    }

    private void clampPan()
    {
        Bitmap bitmap = getBitmap();
        if (bitmap == null)
            return;

        float scale = fitScale(bitmap) * _zoom;
        float maxPanX = maxPan(bitmap.getWidth() * scale, _viewDimension.getWidth());
        float maxPanY = maxPan(bitmap.getHeight() * scale, _viewDimension.getHeight());
        _panX = Math.max(-maxPanX, Math.min(maxPanX, _panX));
        _panY = Math.max(-maxPanY, Math.min(maxPanY, _panY));
    }

    public interface iOnImageTap
    {
        void onImageTap();
    }

    public interface iImageScrollEnd
    {
        /**
         * swipeFromLeft follows a rightward fling that began at the left edge, and swipeFromRight
         * follows a leftward one that began at the right edge.
         */
        void swipeFromLeft();
        void swipeFromRight();
    }

    public interface iOnCheckCache
    {
        void onCheckCache(String multimediaID, ImageSize size);
    }
}
