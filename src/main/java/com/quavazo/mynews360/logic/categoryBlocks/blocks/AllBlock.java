package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabImageItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabStoryItem;

import java.util.ArrayList;

/**
 * {@link StoryBlock}. The &quot;All&quot; block is for the category tabs. It builds a vertical block containing a
 * single {@link AllTabImageItem image story item} followed by up to four {@link AllTabStoryItem} items from the
 * same category.
 * 
 *
 */
public class AllBlock extends StoryBlock{
	/////////////////////
	// INSTANCE VARS
	/////////////////////
	protected Story[] _storiesWithMedia;
	protected Story[] _storiesWithoutMedia;

	/////////////////////
	// CONSTRUCTORS
	/////////////////////
	protected AllBlock(Dimensions layoutDims){
		super(layoutDims);
	}

	/////////////////////
	// PUBLIC METHODS
	/////////////////////
	protected boolean createNewI(ArrayList<Story> stories, Story[] stories_withouthMedia, Story[] stories_withoutMedia){
		// Takes the first story that has media from among the first five and stores it in the
		// first array. If none of them has media, it takes the top story instead. It then moves up
		// to four stories from the same category into the second array. Everything it picks is
		// removed from the list, and it returns false only on a null or empty list.
		if(stories != null && stories.size() >= 1){
			// Looking only at the first five keeps the lead story near the top of the feed order.
			int higherLimit = Math.min(5, stories.size());
			
			// Find a story with media
			for(int i = 0; i < higherLimit; i++){
				if(stories.get(i) == null)		// if no story item in list, continue through loop
					continue;
				
				if(stories.get(i) != null && stories.get(i).hasMedia()){
					stories_withouthMedia[0] = stories.remove(i);
					break;
				}
			}
			
			// If we didn't find a story with media, use the top one
			if(stories_withouthMedia[0] == null)
				stories_withouthMedia[0] = stories.remove(0);
			
			// Fill the non-media stories
			higherLimit = Math.min(4, stories.size());
			int matchingId;
			for(int i = 0; i < higherLimit; i++){
				// Each search starts again from index 0, because the previous match was removed
				// and the indices after it shifted down.
				matchingId = findMatchingCatId(stories, stories_withouthMedia[0].getCategoryId());
				if(matchingId > -1)
					stories_withoutMedia[i] = stories.remove(matchingId);
				else
					// Didn't find matching id. Exit
					break;
			}
			
			return true;
		}
		else return false;
	}
	
	/**
	 * Locates the <b>first</b> story with a matching category id.
	 * <b>Note</b>: Since the {@link #createNewI(ArrayList, Story[], Story[])} method removes the found
	 * stories from the {@link ArrayList} of possible <code>ArrayList<Story></code> stories,
	 * this method needs only to return the <u>first one found</u>.
	 * @param stories - possible matching stories
	 * @param matchingCatId - matching category id parameter
	 * @return - index of the first matching story in list, or <code>-1</code> if no items were found
	 */
	private int findMatchingCatId(ArrayList<Story> stories, long matchingCatId){
		for(int i = 0; i < stories.size(); i++){
			if(stories.get(i) != null && stories.get(i).getCategoryId() == matchingCatId)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Factory-esque method that creates a new instance based on the abstract class reference.
	 * @return - new <code>StoryBlock</code> extended instance
	 */
	public StoryBlock createNew(final Context context, final ArrayList<Story> stories, final boolean requireFullBlock, final boolean isBreaking){
		AllBlock output;
		
		if(stories == null || stories.size() == 0)
			return null;
		
		output = new AllBlock(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		output._context = context;
		output.isBreaking = isBreaking;
		output._storiesWithMedia = new Story[1];
		output._storiesWithoutMedia = new Story[4];
		
		if(createNewI(stories, output._storiesWithMedia, output._storiesWithoutMedia))
			return output;
		else
			return null;
	}
	
	/////////////////////
	// INHERITED METHODS 
	/////////////////////
	public int storiesConsumed(){
		// Counts only the slots that were actually filled.
		int count = 0;
		for(Story story : _storiesWithMedia)
			if(story != null)
				count++;
		for(Story story : _storiesWithoutMedia)
			if(story != null)
				count++;
		return count;
	}
	
	/**
	 * Under the hood workings of the View creation.
	 */
	public void inflate(){
		LinearLayout output = new LinearLayout(_context);
		
		// Set layout parameters
		output.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		output.setOrientation(LinearLayout.VERTICAL);
		output.setTag(this);
		
		// Big story
		StoryItem bigItem = AllTabImageItem.create(_context, _storiesWithMedia[0]);
		if (_useLayoutWeight)
			bigItem.setLayoutDims(_layoutDims, _layoutWeight);
		else
			bigItem.setLayoutDims(_layoutDims);
		
		bigItem.setOnClickListener(_onClickListener);
		bigItem.inflate();
		
		output.addView(bigItem.getView());
		
		output.addView(verticalDivider());
		
		// Up to four smaller story items
		_children = new ArrayList<StoryItem>();
		_children.add(bigItem);
		for(Story story : _storiesWithoutMedia){
			if(story == null)
				continue;
				
			LinearLayout subOutput = new LinearLayout(_context);
			StoryItem item = AllTabStoryItem.create(_context, story);
			
			item.setLayoutDims(_layoutDims);

		    if (_useLayoutWeight)
				item.setLayoutDims(_layoutDims, _layoutWeight);
		    else
		    	item.setLayoutDims(_layoutDims);

			item.setOnClickListener(_onClickListener);
			item.inflate();
			
			output.addView(item.getView());
			output.addView(verticalDivider());
			
			_children.add(item);
		}
		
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
	public ViewGroup getView(){
		if(_inflated == null)
			inflate();
		
		return _inflated;
	}
}
