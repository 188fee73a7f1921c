/*
 * Turns touch gestures on a LinearLayout into swipe, scroll and tap callbacks. onTouchEvent passes
 * each event to a GestureDetector and keeps a copy of the latest down event. It consumes down and
 * up so the rest of the gesture keeps arriving. The detector calls back into this class; onFling
 * checks the EASY thresholds before reporting a left or right swipe, and onSingleTapUp hands the
 * stored down event together with the up event to the tap listener.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SwipeableLinearLayout extends LinearLayout implements GestureDetector.OnGestureListener 
{
    /**
     * Minimum fling speed 130 in the detector's velocity units, vertical travel at most 250 dp,
     * horizontal travel between 80 and 5000 dp, each converted to pixels once per instance.
     */
    private final SwipeSettings EASY = new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));

    /**
     * Created lazily by setOnSwipe or setOnTap. setOnScroll alone does not create it, so scroll
     * callbacks fire only after one of the other two listeners has been set.
     */
    private GestureDetector _gestureDetector = null;
    private iOnSwipe _onSwipe = null;
    private iOnScroll _onScroll = null;
    private iOnTap _onTap = null;
    private Context _context = null;
    private MotionEvent _downEvent = null; // need this for tap!

    public SwipeableLinearLayout(Context context) 
    {
        super(context);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        _context = context;
    }

    public void setOnSwipe(iOnSwipe onSwipe)
    {
        _onSwipe = onSwipe;

        if(_gestureDetector == null)
            _gestureDetector = new GestureDetector(_context, this);
    }
    
    public void setOnScroll(iOnScroll onScroll)
    {
        _onScroll = onScroll;
    }
    
    public void setOnTap(iOnTap onTap)
    {
        _onTap = onTap;
        
        if(_gestureDetector == null)
            _gestureDetector = new GestureDetector(_context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        if(_gestureDetector != null)
            _gestureDetector.onTouchEvent(event);

        // Down and up return true so this view stays the touch target for the whole gesture; other
        // actions go to LinearLayout's default handling.
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                _downEvent = MotionEvent.obtain(event); // This event is re-used! copy it!
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) 
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) 
    {
        float vel = Math.abs(velocityX);
        float extX = Math.abs(e1.getX() - e2.getX());
        float extY = Math.abs(e1.getY() - e2.getY());
        
        // Only horizontal speed counts; vertical speed is ignored.
        if (vel < EASY.MinVelocity) 
            return false; // velocity NOT reached, not swipe

        if (extX > EASY.MaxXDistance || extX < EASY.MinXDistance) 
            return false; // abs horizontal distance is too much or too little, not swipe

        if (extY > EASY.MaxYDistance) 
            return false; // vertical distance is too much, not swipe
        
        if(_onSwipe != null)
        {
            // A positive velocityX means the finger moved rightward, which is reported as a swipe
            // coming from the left.
            if(velocityX > 0) 
                _onSwipe.fromLeft();
             else 
                _onSwipe.fromRight();
        }
        
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY)
    {
        if(_onScroll != null)
            _onScroll.onScroll(e1, e2, distanceX, distanceY);
        
        // Returning false leaves the scroll unconsumed even when a listener was notified.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent up)
    {
        // _downEvent is the copy stored in onTouchEvent, so the tap listener sees where the press
        // began as well as where it ended.
        if(_onTap != null)
            _onTap.tap(_downEvent, up);
        
        return true;
    }

    public interface iOnSwipe 
    {
        void fromRight();
        void fromLeft();
    }
    
    public interface iOnScroll
    {
        void onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY);
    }
    
    public interface iOnTap
    {
        void tap(MotionEvent down, MotionEvent up);
    }
}
