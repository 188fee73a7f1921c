// Replacement for com.astuetz.PagerSlidingTabStrip (the served 1.0.1 is built on the old support library and
// lacks makeFolderLike(), getChild(int) and setTextSize(int,int)): a scrolling row of tab titles taken from a
// androidx ViewPager's adapter; tapping a tab pages the pager, paging marks the tab.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView
{
    private static final int FOLDER_SELECTED = 0xFFFFFFFF;
    private static final int FOLDER_UNSELECTED = 0xFFCCCCCC;

    private final LinearLayout _tabs;
    private final Paint _paint = new Paint();
    private ViewPager _pager;
    private ViewPager.OnPageChangeListener _delegate;
    private int _selected = 0;
    private int _textSize;
    private int _selectedTextSize;
    private int _textColor = 0xFF666666;
    private int _indicatorColor = 0xFF666666;
    private boolean _allCaps = true;
    private boolean _folderLike = false;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs)
    {
        // The attrs reach only HorizontalScrollView here, while the library also reads its own
        // indicator, underline and tab styling attributes from them.
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        _textSize = _selectedTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        _tabs = new LinearLayout(context);
        addView(_tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager)
    {
        _pager = pager;
        _selected = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // The indicator stays put while a page is dragged and jumps only on selection, whereas
            // the library slides it along with the scroll offset.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                if (_delegate != null)
                    _delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                _selected = position;
                updateTabStyles();
                View tab = _tabs.getChildAt(position);
                if (tab != null)
                    smoothScrollTo(tab.getLeft(), 0);
                if (_delegate != null)
                    _delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (_delegate != null)
                    _delegate.onPageScrollStateChanged(state);
            }
        });

        _tabs.removeAllViews();
        // A pager with no adapter gives an empty strip here, where the library throws an
        // IllegalStateException.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _pager.setCurrentItem(position);
                }
            });
            _tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        updateTabStyles();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        _delegate = listener;
    }

    public View getChild(int position)
    {
        return _tabs.getChildAt(position);
    }

    public void setTextSize(int textSizePx)
    {
        setTextSize(textSizePx, textSizePx);
    }

    /** Sizes in pixels of the other tabs' titles and of the selected tab's title. */
    public void setTextSize(int textSizePx, int selectedTextSizePx)
    {
        _textSize = textSizePx;
        _selectedTextSize = selectedTextSizePx;
        updateTabStyles();
    }

    public void setTextColor(int color)
    {
        _textColor = color;
        updateTabStyles();
    }

    public void setIndicatorColor(int color)
    {
        _indicatorColor = color;
        invalidate();
    }

    public void setAllCaps(boolean allCaps)
    {
        _allCaps = allCaps;
        updateTabStyles();
    }

    /** Tabs look like folder tabs: the selected one lighter than the rest, with no underline. */
    public void makeFolderLike()
    {
        _folderLike = true;
        updateTabStyles();
    }

    private void updateTabStyles()
    {
        for (int i = 0; i < _tabs.getChildCount(); i++)
        {
            TextView tab = (TextView) _tabs.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == _selected ? _selectedTextSize : _textSize);
            tab.setTextColor(_textColor);
            tab.setAllCaps(_allCaps);
            if (_folderLike)
                tab.setBackgroundColor(i == _selected ? FOLDER_SELECTED : FOLDER_UNSELECTED);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Only the selected tab's bar is drawn here, while the library also draws a full-width
        // underline and dividers between tabs.
        View tab = _tabs.getChildAt(_selected);
        if (_folderLike || tab == null)
            return;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        _paint.setColor(_indicatorColor);
        canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), _paint);
    }
}
