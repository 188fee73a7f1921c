/*
 * Extends ScrollView with two listeners. A GestureDetector sees every touch in dispatchTouchEvent
 * and reports horizontal flings within fixed distance and speed limits as swipes. onScrollChanged
 * reports when a downward scroll brings the end of the first child into view. Either listener may
 * be unset, and then its check is skipped.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that also reports horizontal swipes and reaching the bottom of its content.
 */
public class HiderScrollView extends ScrollView
{
    /**
     * Like SwipeableLinearLayout's settings, but with less vertical travel allowed, since vertical
     * movement here scrolls the list.
     */
    private final SwipeSettings SWIPE = new SwipeSettings(130, Device.getDIPInt(100), Device.getDIPInt(5000), Device.getDIPInt(80));

    private final GestureDetector _gestureDetector;
    private iOnSwipeListener _onSwipe = null;
    private iOnReachedBottomListener _onReachedBottom = null;

    public HiderScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // e1 can be null when the gesture's down event was not seen. Returning false
                // leaves the event unhandled, and no swipe is reported.
                if (e1 == null || _onSwipe == null)
                    return false;

                float extX = Math.abs(e1.getX() - e2.getX());
                float extY = Math.abs(e1.getY() - e2.getY());

                // The limits are checked in turn: speed, then horizontal travel within its range,
                // then vertical travel. Failing any one of them rejects the fling.
                if (Math.abs(velocityX) < SWIPE.MinVelocity)
                    return false;

                if (extX > SWIPE.MaxXDistance || extX < SWIPE.MinXDistance)
                    return false;

                if (extY > SWIPE.MaxYDistance)
                    return false;

                // Positive X velocity means the finger moved rightward, so the swipe came from the left.
                if (velocityX > 0)
                    _onSwipe.fromLeft();
                else
                    _onSwipe.fromRight();

                // Returning true makes dispatchTouchEvent turn this up event into a cancel.
                return true;
            }
        });
    }

    public void setOnSwipe(iOnSwipeListener onSwipe)
    {
        _onSwipe = onSwipe;
    }

    public void setOnReachedBottomListener(iOnReachedBottomListener onReachedBottom)
    {
        _onReachedBottom = onReachedBottom;
    }

    /**
     * Every touch passes the swipe detector first, also those the list items take. The up event of
     * a swipe reaches the items as a cancel, so a swipe over an item does not click it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (_gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP)
            ev.setAction(MotionEvent.ACTION_CANCEL);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        View content = getChildAt(0);
        // Fires only while scrolling down, once the child's bottom edge is at or above the bottom
        // of the visible area. For example, with a content bottom of 2000, a height of 800 and t
        // moving from 1150 to 1200, 2000 ≤ 2000 holds. Without a child nothing fires.
        if (_onReachedBottom != null && content != null && t > oldt && content.getBottom() <= getHeight() + t)
            _onReachedBottom.onReachedBottom();
    }

    public interface iOnSwipeListener
    {
        void fromRight();
        void fromLeft();
    }

    public interface iOnReachedBottomListener
    {
        void onReachedBottom();
    }
}
