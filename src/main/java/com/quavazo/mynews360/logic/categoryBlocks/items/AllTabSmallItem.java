/*
 * Shows one story as a small all-tab row from category_alltab_small, with an optional image from
 * the first media entry, the title and, on request, the category title. create returns null for a
 * null story and otherwise sizes the instance to match-parent width and wrap-content height.
 * inflate sizes the root, fills it and registers a story click. update refills the existing view.
 * displayCategoryTitle switches on the category-title wrapper and its separate click handler, and
 * it only takes effect in the next fill.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class AllTabSmallItem extends StoryItem
{
	protected Story _story;
	/**
	 * Set by displayCategoryTitle and never cleared, so once the category title is shown it stays
	 * shown on later fills.
	 */
	protected boolean _displayCategoryTitle;
	
	protected AllTabSmallItem(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public int storiesConsumed()
	{
		return _story == null ? 0 : 1;
	}

	public static AllTabSmallItem create(Context context, Story story)
	{
		if (story == null)
		{
			return null;
		}

		AllTabSmallItem instance = new AllTabSmallItem(
			new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		instance._context = context;
		instance._story = story;

		return instance;
	}
	
	@Override
	public void inflate(){
		ViewGroup group =
			(ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_alltab_small, null);

		// The cast assumes a LinearLayout parent. With a null parent passed to inflate the params
		// are normally absent, so new ones are created.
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

		if (_useLayoutWeight)
		{
			params.weight = _layoutWeight;
		}

		fill(group);

		_inflated = group;
		
		if (_story != null)
		{
			super.addOnClickToInflated(BlockData.story(_story));
		}
	}
	
	/**
	 * This takes effect in the next fill, so call it before inflate, or call update afterwards.
	 */
	public void displayCategoryTitle(){
		_displayCategoryTitle = true;
	}
	
	private void fill(ViewGroup group){
		// With no story nothing is filled and the layout keeps its defaults.
		if(_story == null) return;
				
		SmartImageViewDl img = (SmartImageViewDl) group.findViewById(R.id.image);

		// Without media the image view is not touched, so it keeps whatever the layout or an
		// earlier fill gave it.
		if (_story.hasMedia())
		{
			Media m = _story.getMedia().get(0);
			ImageSize size = ImageSize.SMALL_48;

			img.useMtsCrop(true);
			img.setUrl(m.getBitmapPath(size), true);
		}

		((TextView) group.findViewById(R.id.storyTitle)).setText(_story.getTitle());
		
		if(_displayCategoryTitle){
			View navWrapper = group.findViewById(R.id.navTitleWrapper);
			
			((TextView)group.findViewById(R.id.navTitle)).setText(_story.getCategoryTitle());
			// The wrapper is made visible only here. When the flag is off, the layout's own
			// visibility applies.
			navWrapper.setVisibility(View.VISIBLE);
			navWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BlockData data = BlockData.story(_story);
					data.BlockType = AllTabSmallItem.class;
					// Marks the data as a tap on the category title of this item type, separate
					// from the story click registered in inflate.
					data.ClickedItem = "title";
					
					if (_onClickListener != null) _onClickListener.onClick(data);
				}
			});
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

	@Override
	public void update()
	{
		if (_inflated == null) return;

		fill(_inflated);
	}
	
	@Override
	public void setOnClickListener(OnClickListener onClickListener){
		super.setOnClickListener(onClickListener);
	}
}
