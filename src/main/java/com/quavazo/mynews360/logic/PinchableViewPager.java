/*
 * Swiping starts on, and disable() is one-way: nothing here turns it back on. While it is off,
 * both touch methods return false without calling the ViewPager code, because && stops at the
 * false flag. The pager then neither steals nor handles any gesture.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose own swiping can be turned off, so its pages (pinchable images) get every touch.
 * Pages are then changed in code through setCurrentItem.
 */
public class PinchableViewPager extends ViewPager
{
    private boolean _swipeEnabled = true;

    public PinchableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void disable()
    {
        _swipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return _swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return _swipeEnabled && super.onTouchEvent(ev);
    }
}
