/*
 * Renders the lead story of an all-tab listing from category_alltab_first, with a 4:3 image from
 * the first media entry, the category title and the story title. inflate sizes the root, fills it
 * and registers a story click. fill also installs two click handlers: one on the category-title
 * wrapper, which reports a BlockData marked with this class and "title", and one on the item
 * wrapper, which either opens the story's source link or reports the story. update runs fill
 * again, and that replaces both handlers with new ones bound to the current story.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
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

public class AllTabImageItem extends StoryItem
{
	protected Story _story;
	/**
	 * Reassigned on every fill to the title wrapper found in the current view.
	 */
	protected ViewGroup _naveTitleWrapper; 
	protected ViewGroup _itemWrapper;
	
	protected AllTabImageItem(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public int storiesConsumed()
	{
		return _story == null ? 0 : 1;
	}

	public static AllTabImageItem create(Context context, Story story)
	{
		AllTabImageItem instance = new AllTabImageItem(
			new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		instance._context = context;

		// A null story makes create return null.
		if (story == null)
		{
			return null;
		}

		instance._story = story;

		return instance;
	}

	public void inflate()
	{
		ViewGroup group =
			(ViewGroup) LayoutInflater.from(_context).inflate(
				R.layout.category_alltab_first, null);

		// The cast assumes a LinearLayout parent. With a null parent in inflate the root normally
		// has no params, so new ones are built.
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

	private void fill(ViewGroup group)
	{
		SmartImageViewDl img = (SmartImageViewDl) group.findViewById(R.id.image);

		// The image is hidden when there is no story or the story has no media.
		if (_story == null || _story.getMedia() == null || _story.getMedia().size() == 0)
		{
			img.setVisibility(ImageView.GONE);
		} else
		{
			Media m = _story.getMedia().get(0);
			ImageSize size = ImageSize.SMALL_48;

			img.useMtsCrop(true);
			img.setVisibility(ImageView.VISIBLE);
			// The height is the width times three quarters, so a width of 400 px gives 300 px.
			// This needs a concrete pixel width in _layoutDims: the match-parent constant from
			// create, -1, gives -0.75, which truncates to 0.
			img.setHeight((int) (_layoutDims.getWidth() / (4f / 3f))); // 4:3 Aspect ratio
			img.setUrl(m.getBitmapPath(size), true);
		}

		((TextView) group.findViewById(R.id.navTitle)).setText(_story.getCategoryTitle());
		((TextView) group.findViewById(R.id.storyTitle)).setText(_story.getTitle());
		
		_naveTitleWrapper = (ViewGroup) group.findViewById(R.id.navTitleWrapper);
		_naveTitleWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockData data = BlockData.story(_story);
				// Setting BlockType and ClickedItem marks this data as a tap on the category title
				// of this item type, not on the story.
				data.BlockType = AllTabImageItem.class;
				data.ClickedItem = "title";
				
				if (_onClickListener != null) _onClickListener.onClick(data);
			}
		});
		
		_itemWrapper = (ViewGroup) group.findViewById(R.id.itemWrapper);
		_itemWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens unless a listener is set, even when the story has a source link.
				if (_onClickListener != null) {
					if (_story != null && _story.hasSourceLink()) {
						// A source link opens through an ACTION_VIEW intent started from the
						// item's context, and in that case the listener is not called.
						Intent intent = new Intent(Intent.ACTION_VIEW);

						intent.setData(Uri.parse(_story.getSourceLink()));
						_context.startActivity(intent);
					} else {
						_onClickListener.onClick(BlockData.story(_story));
					}
				}
			}
		});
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
	}
}
