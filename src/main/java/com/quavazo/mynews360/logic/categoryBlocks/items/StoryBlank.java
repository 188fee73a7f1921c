/*
 * Produces a filler cell for a block row. It inflates the no-image story layout at a fixed square
 * size of Device.getDIPInt(250) on each side, but never fills any text. It consumes no stories and
 * attaches no click handler, so it only takes up space.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryBlank extends StoryItem {
	
	protected StoryBlank(Dimensions layoutDims) {
		super(layoutDims);
	}

	public static StoryBlank create(Context context) {
		StoryBlank retVal = new StoryBlank(new Dimensions(Device.getDIPInt(250), Device.getDIPInt(250)));
		retVal._context = context;
		return retVal;
	}

	@Override
	public void inflate() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.category_block_story_no_image, null);
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		// The inflate with a null parent leaves no params, so they are built from the fixed size;
		// params that already exist are resized instead.
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
			view.setLayoutParams(layoutParams);
		}
		else {
			layoutParams.width  = _layoutDims.getWidth();
			layoutParams.height = _layoutDims.getHeight();
		}

		if (_useLayoutWeight)
			layoutParams.weight = _layoutWeight;

		_inflated = view;
	}

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	/**
	 * Nothing is bound to the view, so there is nothing to refresh.
	 */
	@Override
	public void update() {
		
	}

    @Override
    public int storiesConsumed() {
        return 0;
    }

}
