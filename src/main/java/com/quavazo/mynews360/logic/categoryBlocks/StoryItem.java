/*
 * Holds what all feed items share, namely layout size and weight, divider views and tap handling.
 * Subclasses do the inflating. A click listener set before inflating is wired onto the inflated
 * view by addOnClickToInflated, which turns a short, still touch into either opening the story's
 * source link or a call to the listener.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;

public abstract class StoryItem
{
    /**
     * Divider thickness and the margin on each side of it, both converted once with
     * Device.getDIPInt when the class loads.
     */
    public static final int DIVIDER_WIDTH = Device.getDIPInt(1);
    public static final int DIVIDER_MARGARINE = Device.getDIPInt(5);

    protected Context _context;
    protected ViewGroup _inflated;
    protected Dimensions _layoutDims;
    protected float _layoutWeight;
    protected boolean _useLayoutWeight;
    public abstract void update();
    public abstract void inflate();
    public abstract ViewGroup getView();
    public abstract int storiesConsumed();

    protected StoryItem(Dimensions dims)
    {
        _layoutDims = dims;
    }

    /**
     * Stores a new Dimensions built from the given width and height instead of the passed object,
     * so later changes to the argument do not reach this item.
     */
    public void setLayoutDims(Dimensions dims)
    {
        _layoutDims = new Dimensions(dims.getWidth(), dims.getHeight());
    }

    /**
     * Also switches on use of the weight, which the one-argument overload leaves unchanged.
     */
    public void setLayoutDims(Dimensions dims, float layoutWeight)
    {
        _layoutDims = new Dimensions(dims.getWidth(), dims.getHeight());
        _layoutWeight = layoutWeight;
        _useLayoutWeight = true;
    }

    protected View verticalDivider()
    {
        return verticalDivider(_context, DIVIDER_MARGARINE, DIVIDER_MARGARINE);
    }

    protected View verticalDivider(int margin)
    {
        return verticalDivider(_context, margin, margin);
    }

    /**
     * A divider of width 0 with only a left margin, so it only adds space.
     */
    protected View verticalMargin(int margin)
    {
        return verticalDivider(_context, margin, 0, 0);
    }

    public static View verticalDivider(Context context, int leftMargin, int rightMargin)
    {
        return verticalDivider(context, leftMargin, rightMargin, DIVIDER_WIDTH);
    }

    public static View verticalDivider(Context context, int leftMargin, int rightMargin, int dividerWidth)
    {
        LinearLayout divider = new LinearLayout(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        dividerParams.leftMargin = leftMargin;
        dividerParams.rightMargin = rightMargin;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundResource(R.color.main_menu_divider_color);
        return divider;
    }

    /**
     * Space taken by one divider with its margins on both sides, used when working out sizes.
     */
    public static int getVerticalDividerMeasure()
    {
        return DIVIDER_WIDTH + DIVIDER_MARGARINE + DIVIDER_MARGARINE;
    }

    public View horizontalDivider()
    {
        return horizontalDivider(_context);
    }

    public static View horizontalDivider(Context context)
    {
        LinearLayout divider = new LinearLayout(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIVIDER_WIDTH);
        dividerParams.topMargin = DIVIDER_MARGARINE;
        dividerParams.bottomMargin = DIVIDER_MARGARINE;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundResource(R.color.main_menu_divider_color);
        return divider;
    }

    public static int getHorizontalDividerMeasure()
    {
        return DIVIDER_WIDTH + DIVIDER_MARGARINE + DIVIDER_MARGARINE;
    }

    protected OnClickListener _onClickListener;

    /**
     * Does nothing unless a listener was set and the view is inflated. The listener keeps its own
     * copy of the down event and its time, and it compares the up event with them.
     */
    protected void addOnClickToInflated(final BlockData data)
    {
        if(_onClickListener == null || _inflated == null)
            return;

        _inflated.setOnTouchListener(new View.OnTouchListener() {

            private long _downTime;
            private MotionEvent _downEvent;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        _downEvent = MotionEvent.obtain(event);
                        _downTime = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // An up with no recorded down is stored as the starting point, and the
                        // event is not consumed.
                        if(_downEvent == null)
                        {
                            _downEvent = MotionEvent.obtain(event);
                            _downTime = System.currentTimeMillis();
                            return false;
                        }

                        long timeDelta = Math.abs(_downTime - System.currentTimeMillis());
                        float absDeltaX = Math.abs(_downEvent.getX() - event.getX());
                        float absDeltaY = Math.abs(_downEvent.getY() - event.getY());

                        // A tap means under 150 ms between down and up and under 10 DIP of
                        // movement on each axis. Longer or larger gestures fall through, and the
                        // event is still consumed.
                        if(timeDelta < 150 && absDeltaX < Device.getDIP(10) && absDeltaY < Device.getDIP(10))
                        {
                            if (_onClickListener != null)
                            {
                                // A story with a source link opens it through an ACTION_VIEW
                                // intent and the listener is not called. Only stories without one
                                // reach the listener.
                                if(data != null && data.Story != null && data.Story.hasSourceLink())
                                {
                                    final Intent intentOpenBrowser = new Intent(Intent.ACTION_VIEW);
                                    intentOpenBrowser.setData(Uri.parse(data.Story.getSourceLink()));
                                    _context.startActivity(intentOpenBrowser);
                                }
                                else
                                {
                                    _onClickListener.onClick(data);
                                }
                            }
                            return true;
                        }
                    }
                }
                // Every other event, including down and move, is consumed.
                return true;
            }
        });
    }

    /**
     * The listener is read only when addOnClickToInflated runs, so it must be set before
     * inflating. BlockFactory keeps to this by setting it before calling inflate.
     */
    public void setOnClickListener(OnClickListener listener)
    {
        if(_inflated != null)
            throw new RuntimeException("You must call setOnClickListener before the view is inflated!");

        _onClickListener = listener;
    }

    public static interface OnClickListener
    {
        void onClick(BlockData data);
    }
}
