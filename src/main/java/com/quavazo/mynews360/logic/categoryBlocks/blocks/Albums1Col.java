/*
 * Builds a one-column block that shows a single story as an AlbumOnImage item. createNew takes the
 * first story off the shared list and returns a new configured block, or null when the list is
 * null or empty. getView inflates on its first call, wrapping that item in a LinearLayout, and
 * update refreshes the item only after inflation.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AlbumOnImage;

import java.util.ArrayList;

/**
 * Album block 1 column.
 * 
 */
public class Albums1Col extends StoryBlock{

	/**
	 * Instance variables
	 */
	protected Story _story;
	
	/////////////////////
		// CONSTRUCTORS
		/////////////////////
	protected Albums1Col(Dimensions layoutDims){
		super(layoutDims);
	}
		/////////////////////
		// PUBLIC METHODS
	/////////////////////
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean requireFullBlock, boolean isBreaking){
		Albums1Col block;
		Story story;
		if (stories == null || stories.size() == 0){
			block = null;
		}
		else{
			// Removing from the caller's list means the next block built from the same list starts
			// at the following story.
			story = stories.remove(0);
			// The story and settings go on a new instance, so this instance's own fields stay
			// unchanged.
			block = new Albums1Col(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			block._context = context;
			block._story = story;
			block.isBreaking = isBreaking;
		}
		
		return block;
	}
	
	
		/////////////////////
		// INHERITED METHODS
		/////////////////////
	/**
	 * How many stories are used to create this block?
	 */
	public int storiesConsumed(){
		// Gives 1 once createNew has set a story, otherwise 0.
		return _story == null ? 0 : 1;
	}
	
	/**
	 * Builds the block's view: a single album item holding the block's story.
	 */
	public void inflate(){
		LinearLayout output = new LinearLayout(_context);
		StoryItem item = AlbumOnImage.create(_context, _story);
		
		item.setLayoutDims(_layoutDims);
		item.setOnClickListener(_onClickListener);
		item.inflate();
		output.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		// The tag lets code holding the view find this block.
		output.setTag(this);
		output.addView(item.getView());
		
		// update walks this list, so it stays empty of meaning until inflate runs.
		_children = new ArrayList<StoryItem>();
		_children.add(item);
		
		_inflated = output;
	}
	
	@Override
	public void update()
	{
		// Check if we've even been inflated yet!
		if( _inflated != null && _children != null )
			// Update each child
			for( StoryItem child : _children )
				child.update();
	}
	
	@Override
	public ViewGroup getView() {
		// Later calls return the same layout without rebuilding it.
		if (_inflated == null)
			inflate();
		
		return _inflated;
	}

}
