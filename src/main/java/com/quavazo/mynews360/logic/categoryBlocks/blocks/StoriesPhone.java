/*
 * Wraps a single story, taken off the front of a shared story list, in a full-width LinearLayout
 * that holds one StoryOnImage item. createNew works as a factory on an existing instance and
 * returns a fresh block. inflate builds the view tree and records the item as the only child, and
 * update later refreshes that child in place. The block hands its click listener to the item
 * during inflate, so the listener has to be set before the first getView or inflate call.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryOnImage;

import java.util.ArrayList;

public class StoriesPhone extends StoryBlock
{
	protected Story _story;

	protected StoriesPhone(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean usetsCrop, boolean breaking)
	{
		// A null or empty list gives no block, so callers must handle a null result.
		if (stories == null || stories.size() == 0)
		{
			return null;
		}

		StoriesPhone fitAd = new StoriesPhone(new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		fitAd._context = context;
		// The head is removed rather than read, which shortens the caller's list by one so the
		// next block starts on the next story.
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

		StoryOnImage storyItem = StoryOnImage.create(_context, _story, isBreaking);
		storyItem.setLayoutDims(_layoutDims);
		storyItem.setOnClickListener(_onClickListener);
		storyItem.inflate();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

		group.setLayoutParams(params);
		// The tag makes getTag() on this view return the block itself.
		group.setTag(this);
		group.addView(storyItem.getView());
		
		// A new list is made on each inflate, so update only ever reaches the item from the latest
		// inflation.
		_children = new ArrayList<StoryItem>();
		
		_children.add(storyItem);

		_inflated = group;
	}
	
	@Override
	public void update()
	{
		// There are no children before inflate, so update does nothing until then.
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
