/*
 * Builds a grid of text-only stories, three per row on up to two rows, padding empty cells with
 * blank items. createNew removes up to six stories (or three) from the front of the caller's list
 * and records how many real stories were taken. inflate later fills the top row with addStories,
 * and adds a divider and a bottom row when more than three entries exist. getView inflates lazily,
 * and update refreshes every item, blanks included.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryBlank;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;

import java.util.ArrayList;
import java.util.List;

/*
	This is a class the creates a string of story blocks.
*/
public class StoriesNoImages3x2 extends StoryBlock
{
	/**
	 * Upper limit on the stories taken from the list; createNew may lower it to 3 on the instance
	 * it runs on, not on the block it returns.
	 */
	protected int _fillTo = 6;

	protected List<Story> _stories;
	/**
	 * Count of real stories taken, before null padding is added.
	 */
	protected int _storiesConsumed;

	protected StoriesNoImages3x2(Dimensions layoutDims)
	{
		super(layoutDims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean readPriority, boolean isBreaking)
	{
		List<Story> s = new ArrayList<>();
		StoriesNoImages3x2 block;

		// With readPriority at least three stories are needed, and fewer than six means only three
		// are taken, e.g. 5 ready stories give one row of three and leave two in the list.
		if(readPriority)
		{
			int ready = stories.size();

			if (ready < 3) return null;

			if (ready < 6)
				_fillTo = 3;
		}

		// Without readPriority up to six are taken, however few remain; an empty list yields null
		// below.
		while(s.size() < _fillTo && stories.size() != 0)
			s.add(stories.remove(0));

		// The loop stops at _fillTo, so in practice only the empty case returns null.
		if(s.size() > _fillTo || s.size() == 0)
			return null;

		// Fixed 500 dip height; each row's items get half of it.
		block = new StoriesNoImages3x2(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(500)));

		block._context = context;
		block._storiesConsumed = s.size();
		block.isBreaking = isBreaking;

		// Makes it easier to create the blocks and puts it in the proper container
		if(s.size() < 3)
		{
			while(s.size() < 3) s.add(null);
		}
		else if(s.size() > 3 && s.size() < 6)
		{
			while(s.size() <= 6) s.add(null);
		}

		// Nulls were padded in above so each row has three cells: 1 or 2 stories become 3 entries,
		// 4 or 5 become 7 (of which the bottom row reads indices 3 to 5), and 3 or 6 stay as they
		// are.
		block._stories = s;

		return block;
	}

	/*
    	Methods
    */

	public static StoriesNoImages3x2 create(Context context, ArrayList<Story> stories, boolean readPriority, boolean isBreaking)
	{
		//we are calling an instance version of create, but making an
		//array of these, so we create an instance that will never be
		//given to a caller
		StoriesNoImages3x2 instance = new StoriesNoImages3x2(new Dimensions(0, 0));

		return (StoriesNoImages3x2) instance.createNew(context, stories, readPriority, isBreaking);
	}

	@Override
	public int storiesConsumed()
	{
		return _storiesConsumed;
	}

	@Override
	public void inflate()
	{
		LinearLayout cont = new LinearLayout(_context);
		LinearLayout topRow = new LinearLayout(_context);
		LinearLayout bottomRow = new LinearLayout(_context);

		// Create containers
		int index;

		_children = new ArrayList<>();
		cont.setTag(this);
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		// addStories returns the index after the last cell it placed, so the bottom row starts
		// where the top row ended.
		index = addStories(0, topRow);

		bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		addStories(index, bottomRow);

		cont.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		cont.setOrientation(LinearLayout.VERTICAL);
		cont.addView(topRow);

		// There's no divider and second line when stories are only two or three
		if(_stories.size() > 3)
		{
			// The divider and bottom row are attached only when the padded list has more than
			// three entries.
			cont.addView(horizontalDivider());
			cont.addView(bottomRow);
		}

		_inflated = cont;
	}

	/**
	 * Adds up to three cells starting at start, stops at the end of the list, and returns that
	 * stop index.
	 */
	public int addStories(int start, ViewGroup l)
	{
		StoryItem st;
		int max = start + 3;

		Dimensions calcDims = new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight()/2));

		max = max > _stories.size() ? _stories.size() : max;

		for(int i = start; i < max; i++)
		{
			// A divider goes before each cell except the first, and is skipped after a blank, so a
			// divider precedes the first blank but none sits between blanks.
			if(i != start && _stories.get(i - 1) != null) l.addView(verticalDivider());

			// Stories will be null because it's easier to handle this way
			if(_stories.get(i) == null)
				st = StoryBlank.create(_context);
			else
				st = StoryNoImage.create(_context, _stories.get(i), isBreaking);

			// Each cell gets a 0.33 share of the row and half the block height.
			st.setLayoutDims(calcDims, 0.33f);
			st.setOnClickListener(_onClickListener);
			// Items are inflated here, before their views are added to the row.
			st.inflate();

			l.addView(st.getView());
			_children.add(st);
		}

		return max;
	}

	@Override
	public void update()
	{
		if(_inflated == null || _children == null)
			return;

		// Blank items are in _children too, so they are updated alongside the stories.
		for(StoryItem item: _children) item.update();
	}

	@Override
	public ViewGroup getView()
	{
		if(_inflated == null) inflate();

		return _inflated;
	}
}
