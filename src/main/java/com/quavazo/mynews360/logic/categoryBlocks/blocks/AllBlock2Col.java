package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

import java.util.ArrayList;

/**
 * Two-column {@link AllBlock}.
 * 
 *
 */
public class AllBlock2Col extends StoryBlock{
	/////////////////////
	// INSTANCE VARS
	/////////////////////
	protected StoryBlock _leftBlock;
	protected StoryBlock _rightBlock;
		
	/////////////////////
		// CONSTRUCTORS
	/////////////////////
	protected AllBlock2Col(final Dimensions layoutDims)
	{
		super(layoutDims);
	}
	
	/////////////////////
		// PUBLIC METHODS
	/////////////////////
	public StoryBlock createNew(final Context context, final ArrayList<Story> stories, final boolean requireFullBlock, final boolean isBreaking)
	{			
		// Makes two AllBlocks one after the other from the same list. The left block consumes
		// stories first, and the right block draws on whatever remains.
		if(stories == null || stories.size() < 1)
			return null;
		
		// Create parent
		final AllBlock2Col output = new AllBlock2Col(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Create generator
		final AllBlock parent = new AllBlock(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// General inits
		output._context = context;
		output.isBreaking = isBreaking;
		
		// Create children
		output._leftBlock = parent.createNew(context, stories, requireFullBlock, isBreaking);
		// This is null once the left block has used up the list; inflate and update check for
		// that.
		output._rightBlock = parent.createNew(context, stories, requireFullBlock, isBreaking);					
		
		return output;
	}
	
	////////////////////////////
		// INHERITED METHODS
	////////////////////////////
	public int storiesConsumed(){
		if(_leftBlock == null && _rightBlock == null)
			return 0;
		else if(_leftBlock != null && _rightBlock == null)
			return _leftBlock.storiesConsumed();
		else if(_leftBlock == null && _rightBlock != null)
			return _rightBlock.storiesConsumed();
		else
			return _leftBlock.storiesConsumed() + _rightBlock.storiesConsumed();
	}
	
	/**
	 * Under the hood workings for View inflation.
	 * @see {@link #getView()} for the publicly-exposed methods that calls this one.
	 */
	public void inflate()
	{

		// Setup layout
		final LinearLayout layout = new LinearLayout(_context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		layout.setOrientation(LinearLayout.HORIZONTAL);	//inline
		
		layout.setTag(this);

		// We need to set the sizes of the two columns
		// because they only receive the width of their column
		// rather than the width of the parent 
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			
			public void onGlobalLayout(){
				// Remove this listener so it is only run once
				Utils.removeGlobalListener(layout, this);
				
				int dividerSize = StoryItem.getVerticalDividerMeasure();
				
				// Layout half the instance variable width. We need to set it here
				// or the layouts will be set to the entire width of the parent!
				int layoutWidth = (layout.getMeasuredWidth()-dividerSize) / 2;
				
				// Set layout parameters for both column cells
				_leftBlock.setLayoutDims(new Dimensions(layoutWidth, _layoutDims.getHeight()));
				
				// If we have a right block, set its dimensions
				if(_rightBlock != null){
					_rightBlock.setLayoutDims(new Dimensions(layoutWidth, _layoutDims.getHeight()));
				}
				
				// Create both columns
				final ViewGroup leftView = _leftBlock.getView();
				final ViewGroup rightView = _rightBlock == null ? null : _rightBlock.getView();
				
				// Add both views to the layout
				layout.addView(leftView);
				
				if(_rightBlock != null){
					layout.addView(verticalMargin(Device.getDIPInt(10)));
					layout.addView(rightView);
				}
			}
		});
		
		_inflated = layout;
	}
	
	@Override
	public void update()
	{
		if( _leftBlock != null )
			_leftBlock.update();
		
		if( _rightBlock != null )
			_rightBlock.update();
	}
	
	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();
		
		return _inflated;
	}
	
	/**
	 * The listener is passed on to both child blocks, because they build the item views that
	 * receive the clicks.
	 */
	@Override
	public void setOnClickListener(final StoryItem.OnClickListener onClickListener)
	{
		super.setOnClickListener(onClickListener);
		
		if( _leftBlock != null )
			_leftBlock.setOnClickListener(onClickListener);
		if( _rightBlock != null )
			_rightBlock.setOnClickListener(onClickListener);
			
	}
}
