package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabSmallItem;

import java.util.ArrayList;

/**
 * {@link StoryBlock}. Small variant of the &quot;All&quot; block for the category tabs. It builds a vertical block
 * of {@link AllTabSmallItem} items: the first one shows the category title, followed by up to four more from the
 * same category and a bottom margin.
 * 
 *
 */
public class AllBlockSmall extends AllBlock{
	/////////////////////
	// CONSTRUCTORS
	/////////////////////
	protected AllBlockSmall(Dimensions layoutDims){
		super(layoutDims);
	}

	/////////////////////
	// PUBLIC METHODS
	/////////////////////
	
	/**
	 * Factory-esque method that creates a new instance based on the abstract class reference.
	 * @return - new <code>StoryBlock</code> extended instance
	 */
	public StoryBlock createNew(final Context context, final ArrayList<Story> stories, final boolean requireFullBlock, final boolean isBreaking){
		// Works like AllBlock.createNew and uses the same story selection, but produces the small
		// variant.
		AllBlockSmall output;
		
		if(stories == null || stories.size() < 1)
			return null;
		
		output = new AllBlockSmall(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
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
	/**
	 * Under the hood workings of the View creation.
	 */
	public void inflate(){
		LinearLayout output = new LinearLayout(_context);
		
		// Set layout parameters
		output.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		output.setOrientation(LinearLayout.VERTICAL);
		output.setTag(this);
		
		// Create bottom margin
		LinearLayout bottomMargin = new LinearLayout(_context);
		// The bottom margin is a fixed 15 pixels and is not converted from dip.
		bottomMargin.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), 15));
		
		// Big story
		AllTabSmallItem bigItem = AllTabSmallItem.create(_context, _storiesWithMedia[0]);
		if (_useLayoutWeight)
			bigItem.setLayoutDims(_layoutDims, _layoutWeight);
		else
			bigItem.setLayoutDims(_layoutDims);
		
		// Only the first item shows the category title; the items below it share that category,
		// because they were chosen by matching category id.
		bigItem.displayCategoryTitle();
		
		bigItem.setOnClickListener(_onClickListener);
		bigItem.inflate();
		
		output.addView(bigItem.getView());
		
		output.addView(verticalDivider());
		
		// Up to four smaller story items
		_children = new ArrayList<>();
		_children.add(bigItem);
		for(Story story : _storiesWithoutMedia){	
			if(story == null)
				continue;
				
			LinearLayout subOutput = new LinearLayout(_context);
			AllTabSmallItem item = AllTabSmallItem.create(_context, story);
			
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
		
		output.addView(bottomMargin);
		_inflated = output;
	}	
}
