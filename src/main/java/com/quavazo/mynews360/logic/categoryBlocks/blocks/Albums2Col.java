package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AlbumOnImage;

import java.util.ArrayList;

/**
 * Two-column {@link StoryBlock} of album items, one story per column.
 * 
 */
public class Albums2Col extends StoryBlock {
	/**
	 * Instance variables
	 */
	protected Story[] _stories;

	/////////////////////
	// CONSTRUCTORS
	/////////////////////
	protected Albums2Col(Dimensions layoutDims) {
		super(layoutDims);
	}

	/////////////////////
	// PUBLIC METHODS
	/////////////////////
	/**
	 * Factory-esque method that creates a new instance of the instance's
	 * implementing class.
	 * 
	 * @param context
	 *            - activity context required for a view
	 * @param stories
	 *            - possible stories to attach to block
	 * @param requireFullBlock
	 *            - require full block? (mainly used for <code>Story</code>
	 *            blocks)
	 * @param isBreaking
	 *            - Is block used for displaying a breaking top story?
	 * @return - new <code>StoryBlock</code> extended instance (or,
	 *         <code>null</code> if stories don't fit requirement)
	 */
	public StoryBlock createNew(Context context, ArrayList<Story> stories,
			boolean requireFullBlock, boolean isBreaking) {
		// Removes one or two stories from the front of the caller's list. With requireFullBlock
		// set, fewer than two stories yields null and leaves the list untouched.
		Albums2Col block;
		int blockSize = 2;
		if (stories == null || stories.size() == 0)
			block = null;

		else if (requireFullBlock && stories.size() < 2)
			block = null;

		else {
			// The fixed height is split between the album cells in inflate, so each image gets
			// half of it.
			block = new Albums2Col(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT,
					Device.getDIPInt(500)));
			block._context = context;
			block.isBreaking = isBreaking;

			// The array length records how many stories were taken: 1 when only one was left, 2
			// otherwise. storiesConsumed and inflate both rely on that length.
			if (stories.size() <= 1) {
				blockSize = 1;
			}

			block._stories = new Story[blockSize];
			block._stories[0] = stories.remove(0);

			if (stories.size() > 0) {
				block._stories[1] = stories.remove(0);
			}
		}

		return block;
	}

	// Simple factory method
	public static Albums2Col create(Context context, ArrayList<Story> stories,
			boolean requireFullBlock, boolean isBreaking) {
		Albums2Col impl;
		StoryBlock clone;

		// The throwaway instance exists only to reach createNew, and its zero dimensions are never
		// used for layout.
		clone = new Albums2Col(new Dimensions(0, 0));
		impl = (Albums2Col) clone.createNew(context, stories, requireFullBlock,
				isBreaking);

		return impl;
	}

	/////////////////////
	// INHERITED METHODS
	/////////////////////
	/**
	 * How many stories are used to create this block?
	 */
	public int storiesConsumed() {
		return _stories == null ? 0 : _stories.length;
	}

	/**
	 * Inflates a two-column <code>Albums2Col</code> block item based on the
	 * content of the Story objects.<br>
	 * <br>
	 * 
	 */
	public void inflate() {
		// Output row
		LinearLayout output = new LinearLayout(_context);

		// Rows
		LinearLayout row = new LinearLayout(_context);

		// Cells for the first and second story
		AlbumOnImage photoCell = AlbumOnImage.create(_context, _stories[0]);
		// Stays null when the block holds one story; a blank tile then takes the second column's
		// place.
		AlbumOnImage bullets = null;

		// is there enough story items to fill the column
		if (_stories.length == 2) {
			bullets = AlbumOnImage.create(_context, _stories[1]);
		}

		// the images will be at half the total height
		Dimensions colDims = new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight() / 2.0));

		// Setup output view
		output.setTag(this);

		// Children
		_children = new ArrayList<StoryItem>();
		_children.add(photoCell);
		if (bullets != null) {
			_children.add(bullets);
		}

		// Setup row layout
		row.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);

		// Each cell has weight 0.5 on a zero-width base, so the two columns share the row width
		// equally.
		photoCell.setLayoutDims(colDims, 0.5f);
		photoCell.setOnClickListener(_onClickListener);
		photoCell.setCustomSettings(true, true);
		row.addView(photoCell.getView());

		// Make second component
		if (bullets != null) {
			
			bullets.setLayoutDims(colDims, 0.5f);
			bullets.setOnClickListener(_onClickListener);
			bullets.setCustomSettings(true, true);
			
			row.addView(verticalDivider());
			row.addView(bullets.getView());
		}
		else{
			// The blank tile uses the same weight and height as a real cell, so a lone story keeps
			// a half-width column instead of stretching across the row.
			LinearLayout blankTile = new LinearLayout(_context);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(colDims.getWidth(), colDims.getHeight());
			params.weight = 0.5f;			
			
			blankTile.setLayoutParams(params);
			
			row.addView(verticalDivider());
			row.addView(blankTile);
		}

		// Make the block inflate
		output.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		output.setOrientation(LinearLayout.VERTICAL);
		output.addView(row);

		_inflated = output;
	}

	@Override
	public void update() {
		// Check if we've even been inflated yet!
		if (_inflated != null && _children != null)
			// Update each child
			for (StoryItem child : _children)
				child.update();
	}

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

}
