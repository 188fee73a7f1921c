package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.EventItem;

import java.util.ArrayList;

public class Event extends StoryBlock{
	/**
	 * Instance vars
	 */
	protected MyNewsStoryEvent _story;
	
	/////////////////////
	// CONSTRUCTORS
	////////////////////
		protected Event(Dimensions layoutDims){
			super(layoutDims);
		}
	
	////////////////////
	// PUBLIC METHODS
	////////////////////
	/**
	 * Creates a block for the first story in the list.
	 * @return - new block, or <code>null</code> if the list is empty or its first object is not an instance of
	 *           {@link MyNewsStoryEvent}
	 */
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean requireFullBlock, boolean isBreaking){
		// Returns null without removing anything when the list is empty or when its first element
		// is not an event, so the caller can try another block type on the same list.
		Event block;
		MyNewsStoryEvent story;
		
		if(stories == null || stories.size() == 0)
			block = null;
		
		else{
			// Check first object
			if(!(stories.get(0) instanceof MyNewsStoryEvent))
				return null;
			
			story = (MyNewsStoryEvent) stories.remove(0);
			block = new Event(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			block._context = context;
			block._story = story;
			block.isBreaking = isBreaking;
		}
		
		return block;
	}
	
	
	////////////////////
	// INHERITED METHODS
	////////////////////
	
	public int storiesConsumed(){
		return _story == null ? 0 : 1;
	}
	
	public void inflate(){
		LinearLayout output = new LinearLayout(_context);
		// One event item fills the block; its dimensions match the wrapper layout.
		StoryItem item = EventItem.create(_context, _story);
		
		// Set layout parameters
		item.setLayoutDims(_layoutDims);
		
		item.setOnClickListener(_onClickListener);
		item.inflate();
		output.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		output.setTag(this);
		output.addView(item.getView());
		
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
		if (_inflated == null)
			inflate();
		
		return _inflated;
	}
}
