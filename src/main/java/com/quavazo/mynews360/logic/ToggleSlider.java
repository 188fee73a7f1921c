/*
 * Draws an on/off switch on an ImageView as a rounded channel with a circular handle, with
 * geometry and paints set up on the first draw from the view's size. A touch down records whether
 * it hit the handle, a move drags the handle to the finger's x, and an up flips the state,
 * notifies the listener and animates. Colors fade in HSV over 250 ms while a background task
 * slides the handle in ten steps, posting redraws to the UI thread.
 */
package com.quavazo.mynews360.logic;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.R;

public class ToggleSlider extends ImageView
{
    public interface OnStateChangedListener
    {
        void onStateChanged(View v, boolean state);
    }

    private boolean _isOn;
    /**
     * Set by the first drawChannel; until then _channelPaint is null and setOn only records the
     * state.
     */
    private boolean _channelSet;
    /**
     * Rebuilt on every handle draw and used by the touch-down hit test.
     */
    private RectF _handleBounds;
    private boolean _downOnHandle;
    private boolean _handleSet;

    private int _channelWidth;
    private int _channelHeight;
    private int _channelRadius;
    private int _channelOffColor = Color.parseColor("#cccccc");
    private int _channelColor;
    private int _channelLeft;
    private int _channelRight;
    private int _channelTop;
    private int _handleRadius;
    private int _channelBottom;
    private int _channelCenter;

    private int _handleCenterY;

    /**
     * Range of the handle's center x; drawHandle clamps _handleSlidePos into it.
     */
    private int _handleMinPos;
    private int _handleSlidePos;
    private int _handleMaxPos;

    private int _buttonColor;

    private int _handleOffColor = Color.parseColor("#eeeeee");

    private Paint _handlePaint;
    private Paint _channelPaint;

    private OnStateChangedListener _onStateChangedListener;

    private MotionEvent _downEvent;

    public ToggleSlider(Context context)
    {
        super(context);
        init();
    }

    public ToggleSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ToggleSlider(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ToggleSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Makes onDraw run even when no background or drawable is set.
        setWillNotDraw(false);
        // Gives the view its own offscreen layer, which the CLEAR and ADD transfer modes in
        // drawChannel draw into instead of the window behind.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        _buttonColor= ContextCompat.getColor(super.getContext(), R.color.app_button_color);
    }

    public boolean isOn()
    {
        return _isOn;
    }

    public void setOn(boolean state)
    {
        // Changes state without animating or notifying the listener; colors and handle position
        // follow _isOn once they have been set at first draw.
        _isOn = state;

        if(_channelSet)
        {
            _channelPaint.setColor((!_isOn)?_channelOffColor:_channelColor);
        }
        if(_handleSet)
        {
            _handleSlidePos = (!_isOn)?_handleMinPos:_handleMaxPos;
            _handlePaint.setColor((_isOn)?_buttonColor:_handleOffColor);
        }

        super.invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener)
    {
        _onStateChangedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                _downEvent = MotionEvent.obtain(event);

                if(_handleBounds.contains(event.getX(), event.getY()))
                {
                    _downOnHandle = true;
                }
                // Consuming the down event is what makes the later move and up events arrive here.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if(_downOnHandle)
                {
                    // The raw finger x becomes the handle center; drawHandle clamps it to the
                    // ends.
                    _handleSlidePos = (int) event.getX();
                    super.invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Any up toggles, whether or not the touch started on the handle.
                _downOnHandle = false;

                animateClick();
                break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Fades the paint by moving hue, saturation and value linearly with the animation fraction;
     * e.g. halfway from value 0.2 to 0.8 gives 0.5. The hsv array is reused for every frame.
     */
    private void animateColor(int duration, final Paint paint, int begin, int end)
    {
        final float[] from = new float[3],
                to = new float[3],
                    hsv  = new float[3];

        Color.colorToHSV(begin, from);
        Color.colorToHSV(end, to);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(duration);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                hsv[0] = from[0] + (to[0] - from[0])*animation.getAnimatedFraction();
                hsv[1] = from[1] + (to[1] - from[1])*animation.getAnimatedFraction();
                hsv[2] = from[2] + (to[2] - from[2])*animation.getAnimatedFraction();

                paint.setColor(Color.HSVToColor(hsv));
            }
        });
        anim.start();
    }

    private void animateClick()
    {
        // The context must be an Activity for runOnUiThread; any other context throws
        // ClassCastException here.
        final Activity activity = (Activity) super.getContext();

        // The old state picks the animation direction after _isOn flips; the listener gets the new
        // state before any animation starts.
        final boolean isOn = _isOn;
        _isOn = !_isOn;

        if(_onStateChangedListener != null)
        {
            _onStateChangedListener.onStateChanged(this, _isOn);
        }

        animateColor(250, _channelPaint, (isOn)?_channelColor:_channelOffColor, (isOn)?_channelOffColor:_channelColor);
        animateColor(250, _handlePaint, (isOn)?_buttonColor:_handleOffColor, (isOn)?_handleOffColor:_buttonColor);

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                int frames = 10;
                int start = _handleSlidePos;

                // Distance to the target end; e.g. switching on with the handle at min 20 and max
                // 80 gives 60, so each of the ten steps adds 6 and the handle ends at 80.
                int space = (isOn)?(_handleMinPos)-start:(_handleMaxPos)-start;

                float delta = space/frames;

                for(int f =0; f < frames; f++)
                {
                    _handleSlidePos += delta;

                    // The position is written on this worker thread, but the redraw is posted to
                    // the UI thread, where views must be invalidated.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToggleSlider.super.invalidate();
                        }
                    });

                    // Ten 25 ms steps last about 250 ms, matching the color fades.
                    try {Thread.sleep(25);} catch(Exception ex){}
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void drawChannel(Canvas canvas)
    {
        if(!_channelSet)
        {
            _channelSet = true;
            _channelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // E.g. a 100 x 40 px view with 10 dp as 10 px gives a 90 x 30 channel, radius 15, an
            // inset of 5 on every side and center y 20.
            _channelWidth = ((int) ((super.getWidth() - Device.getDIPInt(10))));
            _channelHeight = ((int) ((super.getHeight() - Device.getDIPInt(10))));
            _channelRadius = (int) ((float) _channelHeight / 2.0F);
            _channelTop = ((int) ((super.getHeight() - _channelHeight) / 2.0F));
            _channelLeft = ((int) ((super.getWidth() - _channelWidth) / 2.0F));
            _channelRight = (super.getWidth() - _channelLeft);
            _channelBottom = (super.getHeight() - _channelTop);
            _channelCenter = _channelTop + _channelRadius;

            int r = Color.red(_buttonColor);
            int g = Color.green(_buttonColor);
            int b = Color.blue(_buttonColor);
            // Same hue as the button color, at alpha 230 of 255.
            _channelColor = Color.argb(230, r, g, b);
            _channelPaint.setColor((!_isOn)?_channelOffColor:_channelColor);
        }

        _channelPaint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(_channelLeft + _channelRadius, _channelCenter, _channelRadius, _channelPaint);
        canvas.drawCircle(_channelRight - _channelRadius, _channelCenter, _channelRadius, _channelPaint);

        // Clearing the middle first removes the inner halves of the end circles, so the ADD pass
        // paints that area once and the translucent color stays even where shapes overlap.
        _channelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(_channelLeft + _channelRadius, _channelTop, _channelRight - _channelRadius, _channelBottom, _channelPaint);
        _channelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        canvas.drawRect(_channelLeft + _channelRadius, _channelTop, _channelRight - _channelRadius, _channelBottom, _channelPaint);
        animateColor(0, _channelPaint, _channelPaint.getColor(), _channelPaint.getColor());
    }

    private void drawHandle(Canvas canvas)
    {
        if(!_handleSet)
        {
            _handleSet = true;
            // The handle's diameter is the full view height, larger than the inset channel; a 100
            // x 40 view gives radius 20, min 20 and max 80, so at either end the handle touches
            // the view's edge.
            _handleCenterY = (int) ((float) (super.getHeight() / 2.0F));
            _handleRadius = _handleCenterY;
            _handleMinPos = _handleRadius;
            _handleMaxPos = (super.getWidth() - _handleRadius);
            _handleSlidePos = (!_isOn)?_handleMinPos:_handleMaxPos;

            _handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _handlePaint.setColor((_isOn)?_buttonColor:_handleOffColor);
        }

        // Clamping covers drags past either end and any overshoot from the step animation.
        if(_handleSlidePos < _handleMinPos)
        {
            _handleSlidePos = _handleMinPos;
        }

        if(_handleSlidePos > _handleMaxPos)
        {
            _handleSlidePos = _handleMaxPos;
        }

        _handleBounds = new RectF(_handleSlidePos - _handleRadius, _handleCenterY - _handleRadius, _handleSlidePos + _handleRadius, _handleCenterY + _handleRadius);

        _handlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(_handleSlidePos, _handleCenterY, _handleRadius, _handlePaint);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            // The channel goes first so the handle is painted over it; the ImageView's own content
            // is drawn last, on top.
            drawChannel(canvas);
            drawHandle(canvas);

            super.onDraw(canvas);
        }
        catch(Exception ex)
        {

        }
    }
}
