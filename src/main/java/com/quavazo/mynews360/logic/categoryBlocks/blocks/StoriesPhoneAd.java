/*
 * Builds a block that shows an ad instead of a story. createNew never touches the story list, so
 * it works even with a null or empty list. inflate centres a StoryAd view in a LinearLayout sized
 * from the block's dimensions. The block keeps no children and its update is empty, so the ad view
 * is built only once, lazily, on the first getView call.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;

import java.util.ArrayList;

public class StoriesPhoneAd extends StoryBlock
{
	protected StoriesPhoneAd(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean usetsCrop, boolean breaking)
	{
		StoriesPhoneAd fitAd = new StoriesPhoneAd(new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		fitAd._context = context;
		fitAd.isBreaking = breaking;

		return fitAd;
	}

	// we consume no stories, just inflating an ad
	@Override
	public int storiesConsumed()
	{
		return 0;
	}

	@Override
	public void inflate() {
		LinearLayout group = new LinearLayout(_context);		

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

		StoryAd storyItem = new StoryAd(_context);

		// Centring keeps the ad in the middle of the match-parent row when the ad view is narrower
		// than the row.
		group.setGravity(Gravity.CENTER);
		group.setLayoutParams(params);

		group.addView(storyItem.getView());

		_inflated = group;
	}
	
	@Override
	public void update(){}

	@Override
	public ViewGroup getView()
	{
		if (_inflated == null) {
			this.inflate();
		}

		return _inflated;
	}
}
