/*
 * Shows one story as an album tile, made of an image from the story's first media entry and the
 * story title, inflated from category_block_album_on_image. create builds an instance with
 * match-parent width and wrap-content height. setCustomSettings picks the crop mode and the height
 * rule, inflate sizes the root and fills it, and update runs fill again on the existing views.
 * Clicks are registered with BlockData.album rather than BlockData.story.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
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

public class AlbumOnImage extends StoryItem
{
	protected Story _story;

	/**
	 * When true the image uses useMtsCrop, otherwise useTopCrop; the value is read only in fill.
	 */
	protected boolean _useMtsCrop;

	/**
	 * Decides in fill whether the layout height is an exact height or only a maximum.
	 */
	protected boolean _useExactHeight;

	protected AlbumOnImage(Dimensions dims)
	{
		super(dims);
	}

	@Override
	public int storiesConsumed()
	{
		return _story == null ? 0 : 1;
	}

	public static AlbumOnImage create(Context context, Story story)
	{
		if (story == null)
		{
			return null;
		}

		AlbumOnImage instance = new AlbumOnImage(
			new Dimensions(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		instance._context = context;
		instance._story = story;

		return instance;
	}

	public void inflate()
	{
		ViewGroup group =
			(ViewGroup) LayoutInflater.from(_context).inflate(
				R.layout.category_block_album_on_image, null);

		// With a null parent passed to inflate, the root normally has no layout params, so the
		// first branch usually runs. The cast assumes the tile is placed in a LinearLayout.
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

		super.addOnClickToInflated(BlockData.album(_story));
	}
	
	/**
	 * Both flags are read in fill, so call this before inflate, or call update afterwards.
	 */
	public void setCustomSettings(boolean useMtsCrop, boolean useExactHeight)
	{
		_useMtsCrop = useMtsCrop;
		_useExactHeight = useExactHeight;
	}

	private void fill(ViewGroup group)
	{
		SmartImageViewDl img = (SmartImageViewDl) group.findViewById(R.id.image);

		if (_story.getMedia() != null && _story.getMedia().size() > 0)
		{
			Media m = _story.getMedia().get(0);
			// Only the first media entry is used, always at the SMALL_48 size.
			ImageSize size = ImageSize.SMALL_48;

			if (_useMtsCrop) img.useMtsCrop(true);
			else img.useTopCrop(true);

			img.setVisibility(ImageView.VISIBLE);
			
			if(_useExactHeight) img.setHeight(_layoutDims.getHeight());
			else img.setMaxHeight(_layoutDims.getHeight());

			img.setUrl(m.getBitmapPath(size), true);
		} else
		{
			// Without media the image is hidden, so the title fills the tile alone.
			img.setVisibility(ImageView.GONE);
		}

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
		// This repeats the addOnClickToInflated call from inflate, so a listener set after
		// inflation is wired the same way.
		super.setOnClickListener(onClickListener);

		super.addOnClickToInflated(BlockData.album(_story));
	}
}
