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

public class AllBlockSmall2Col extends StoryBlock{
	/////////////////////
	// INSTANCE VARS
	/////////////////////
	protected StoryBlock _leftBlock;
	protected StoryBlock _rightBlock;
		
		
	/////////////////////
		// CONSTRUCTORS
	/////////////////////
	protected AllBlockSmall2Col(final Dimensions layoutDims){
		super(layoutDims);
	}
	
	/////////////////////
		// PUBLIC METHODS
	/////////////////////
	public StoryBlock createNew(final Context context, final ArrayList<Story> stories, final boolean requireFullBlock, final boolean isBreaking){
		// Like AllBlock2Col, this consumes stories in order: the left block takes them first, and
		// the right block may end up null.
		if(stories == null || stories.size() < 1)
			return null;
		
		// Create parent
		final AllBlockSmall2Col output = new AllBlockSmall2Col(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
		// Create generator
		final AllBlockSmall parent = new AllBlockSmall(new Dimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// General inits
		output._context = context;
		output.isBreaking = isBreaking;
		
		// Create children
		output._leftBlock = parent.createNew(context, stories, requireFullBlock, isBreaking);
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
	public void inflate(){
		
		// Setup layout
		final LinearLayout layout = new LinearLayout(_context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
		layout.setOrientation(LinearLayout.HORIZONTAL);	//inline
		
		layout.setTag(this);
		
		// We need to set the sizes of the two columns
		// because they only receive the width of their column
		// rather than the width of the parent 
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			
			// Runs once, after the first layout, when the measured width is known. It then sizes
			// each column to half that width minus the divider and adds the column views.
			public void onGlobalLayout(){
				// Remove this listener so it is only run once
				Utils.removeGlobalListener(layout, this);
				
				Device.getDIPInt(1);
				
				// Layout half the instance variable width. We need to set it here
				// or the layouts will be set to the entire width of the parent!
				int dividerSize = StoryItem.getVerticalDividerMeasure();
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
