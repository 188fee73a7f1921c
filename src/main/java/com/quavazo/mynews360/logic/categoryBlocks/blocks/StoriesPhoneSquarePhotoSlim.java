/*
 * Shows one story, removed from the head of the given list, as a StorySquarePhotoSlim item in a
 * row of fixed height with a divider view after it. createNew returns a configured new block,
 * inflate builds the row and keeps the item as the only child, and update refills that child once
 * the row exists. The item takes the block's click listener and dimensions when inflate runs, so
 * both must be set before the first getView.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StorySquarePhotoSlim;

import java.util.ArrayList;

public class StoriesPhoneSquarePhotoSlim extends StoryBlock
{
	protected Story _story;

	protected StoriesPhoneSquarePhotoSlim(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean usetsCrop, boolean breaking)
	{
		if (stories == null || stories.size() == 0)
		{
			return null;
		}

		// Unlike the wrap-content phone blocks, the height here is fixed at Device.getDIPInt(100).
		// The same Dimensions object is later handed to the item through setLayoutDims, so the
		// item and the row share that height.
		StoriesPhoneSquarePhotoSlim fitAd = new StoriesPhoneSquarePhotoSlim(new Dimensions(LayoutParams.MATCH_PARENT, Device.getDIPInt(100)));
		fitAd._context = context;
		// Removing the head shortens the caller's list by one, which is the count storiesConsumed
		// reports.
		fitAd._story = stories.remove(0);
		fitAd.isBreaking = breaking;

		return fitAd;
	}

	@Override
	public int storiesConsumed()
	{
		return _story == null ? 0 : 1;
	}

	@Override
	public void inflate()
	{
		LinearLayout group = new LinearLayout(_context);

		StorySquarePhotoSlim storyItem = StorySquarePhotoSlim.create(_context, _story, isBreaking);
		storyItem.setLayoutDims(_layoutDims);
		storyItem.setOnClickListener(_onClickListener);
		storyItem.inflate();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

		group.setLayoutParams(params);
		group.setTag(this);
		group.addView(storyItem.getView());
		// The divider comes after the item, so it lies to the right in the default horizontal
		// orientation.
		group.addView(verticalDivider());
		
		_children = new ArrayList<StoryItem>();
		
		_children.add(storyItem);

		_inflated = group;
	}

	@Override
	public void update()
	{
		// Before inflate there is no child list, so update returns early.
		if (_inflated == null || _children == null)
		{
			return;
		}

		for (StoryItem item : _children)
		{
			item.update();
		}
	}

	@Override
	public ViewGroup getView()
	{
		if (_inflated == null)
		{
			this.inflate();
		}

		return _inflated;
	}
}
