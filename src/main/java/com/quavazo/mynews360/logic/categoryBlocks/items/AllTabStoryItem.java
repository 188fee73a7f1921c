/*
 * Shows a single story as a title-only row from category_alltab_item, with no image. create
 * returns null for a null story and otherwise an instance with match-parent width and wrap-content
 * height. inflate sizes the root, sets the title and registers a story click. update sets the
 * title again on the existing view.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class AllTabStoryItem extends StoryItem
{
	protected Story _story;

	protected AllTabStoryItem(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public int storiesConsumed()
	{
		return _story == null ? 0 : 1;
	}

	public static AllTabStoryItem create(Context context, Story story)
	{
		if (story == null)
		{
			// Returning null here means fill can assume _story is set.
			return null;
		}

		AllTabStoryItem instance = new AllTabStoryItem(
			new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		instance._context = context;
		instance._story = story;

		return instance;
	}

	public void inflate()
	{
		ViewGroup group =
			(ViewGroup) LayoutInflater.from(_context).inflate(
				R.layout.category_alltab_item, null);

		// The cast assumes a LinearLayout parent. A null parent in inflate normally leaves no
		// params, so new ones are made from _layoutDims.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) group.getLayoutParams();

		if (params == null)
		{
			params = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());

			group.setLayoutParams(params);
		} else
		{
			params.width = _layoutDims.getWidth();
			params.height = _layoutDims.getHeight();
		}

		// Weight is applied only when the base class has been told to use it.
		if (_useLayoutWeight)
		{
			params.weight = _layoutWeight;
		}

		fill(group);

		_inflated = group;

		super.addOnClickToInflated(BlockData.story(_story));
	}

	private void fill(ViewGroup group)
	{
		((TextView) group.findViewById(R.id.storyTitle)).setText(_story.getTitle());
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

	@Override
	public void update()
	{
		if (_inflated == null) return;

		fill(_inflated);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener)
	{
		super.setOnClickListener(onClickListener);

		// This repeats the click registration from inflate, so a listener set after inflation is
		// wired the same way.
		super.addOnClickToInflated(BlockData.story(_story));
	}
}
