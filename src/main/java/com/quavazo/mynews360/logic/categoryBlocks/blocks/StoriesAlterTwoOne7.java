/*
 * Builds a block of up to three stories: a story on a full-width top row, shown with an image when
 * it has one, and up to two text-only stories side by side beneath it. createNew picks the stories
 * and removes them from the front of the caller's list, preferring an image story among the first
 * three. inflate then turns the chosen stories into views and records them as children. getView
 * inflates lazily on first use, and update refreshes the recorded children.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

/*
	This is a class the creates a string of story blocks.
*/
public class StoriesAlterTwoOne7 extends StoryBlock
{
	protected static final float WITH_IMAGE_RATIO = 0.67f;
	protected static final float WITHOUT_IMAGE_RATIO = 0.33f;

	/**
	 * Holds at most one story, the one placed on the top row; null when the short-list path puts
	 * every story into _storiesWithoutMedia.
	 */
	protected Story[] _storiesWithMedia;
	/**
	 * Holds up to two stories for the bottom row; null when a lone image story fills the block.
	 */
	protected Story[] _storiesWithoutMedia;

	protected StoriesAlterTwoOne7(Dimensions layoutDims)
	{
		super(layoutDims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean forceAll, boolean isBreaking)
	{
		// Stories are removed from this list as they are placed, so on success the caller's list
		// shrinks by storiesConsumed().
		if(stories == null || stories.size() == 0) return null;

		// With forceAll the block demands three stories; otherwise it accepts as many as exist, up
		// to three. The check below can therefore fail only when forceAll is set, e.g. forceAll
		// with 2 stories gives maxSize 3 and a null result.
		int maxSize = (forceAll) ? 3 : Math.min(stories.size(), 3);

		if (stories.size() < maxSize) return null;

		// The returned block is a new instance, separate from the one this method runs on, though
		// hasMN360Stories is written to both.
		StoriesAlterTwoOne7 block = new StoriesAlterTwoOne7(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));

		block._context = context;
		block.isBreaking = isBreaking;

		// The type of the first story alone decides the image test used for every story: a
		// MyNews360Story counts as having an image when its image id list is non-empty, any other
		// Story when hasMedia() is true.
		hasMN360Stories = stories.get(0) instanceof MyNews360Story;
		block.hasMN360Stories = hasMN360Stories;

		// Only reachable without forceAll. A single story with an image fills the media slot
		// alone; otherwise one or two stories go to the text-only slots, e.g. two stories give a
		// two-entry array and no media story.
		if(stories.size() < 3)
		{
			if(stories.size() == 1 && ((hasMN360Stories && !((MyNews360Story)stories.get(0)).getImageIds().isEmpty()) || (!hasMN360Stories && stories.get(0).hasMedia())))
			{
				//there is no nice way to fill out three when there are only one or two total
				block._storiesWithMedia = new Story[1];
				block._storiesWithMedia[0] = stories.remove(0);
			}
			else
			{
				// The array length matches the stories left (1 or 2), so the second guarded
				// removal fills index 1 only when a second story exists.
				block._storiesWithoutMedia = new Story[Math.min(stories.size(), 2)];

				//there is no nice way to fill out three when there are only one or two total

				if (stories.size() > 0)
					block._storiesWithoutMedia[0] = stories.remove(0);


				if (stories.size() > 0)
					block._storiesWithoutMedia[1] = stories.remove(0);
			}
		}
		else
		{
			block._storiesWithMedia = new Story[1];
			block._storiesWithoutMedia = new Story[2];

			// When the first story has an image, the first three stories are taken in list order.
			boolean breakingHasImage = ((hasMN360Stories && !((MyNews360Story) stories.get(0)).getImageIds().isEmpty()) || (!hasMN360Stories && stories.get(0).hasMedia()));

			if(breakingHasImage)
			{
				block._storiesWithMedia[0] = stories.remove(0);

				block._storiesWithoutMedia[0] = stories.remove(0);
				block._storiesWithoutMedia[1] = stories.remove(0);
			}
			else
			{
				// Scans the first three stories for the first one with an image and pulls it
				// forward. E.g. if only the third has one, it becomes the media story and the
				// first two fill the text-only slots in their original order.
				int index = 0;

				// Figure out which story in the list has an image
				while(index < maxSize)
				{
					if((hasMN360Stories && !((MyNews360Story) stories.get(index)).getImageIds().isEmpty()) || (!hasMN360Stories && stories.get(index).hasMedia()))
					{
						block._storiesWithMedia[0] = stories.remove(index);
						break;
					}
					index++;
				}

				// No story with images detected
				if(block._storiesWithMedia[0] == null)
					block._storiesWithMedia[0] = stories.remove(0);

				// If none of the three had an image, the first story was put in the media slot
				// just above, so these removals take the next two in order.
				block._storiesWithoutMedia[0] = stories.remove(0);
				block._storiesWithoutMedia[1] = stories.remove(0);
			}
		}

		return block;
	}

	/*
    	Methods
    */

	public static StoriesAlterTwoOne7 create(Context context, ArrayList<Story> stories, boolean forceAll, boolean isBreaking)
	{
		//we are calling an instance version of create, but making an
		//array of these, so we create an instance that will never be
		//given to a caller
		StoriesAlterTwoOne7 instance = new StoriesAlterTwoOne7(new Dimensions(0, 0));

		return (StoriesAlterTwoOne7) instance.createNew(context, stories, forceAll, isBreaking);
	}

	@Override
	public int storiesConsumed()
	{
		// Counts slots by array length rather than filled entries: 1 + 2 = 3 in the full case, 2
		// or 1 when only the text-only array exists, and 1 for a lone image story.
		int count = 0;

		// Only the media story can be null. Any null entry in _storiesWithoutMedia is due to there not being enough stories in the list
		if(_storiesWithMedia == null)
			count += 0;
		else
			count += _storiesWithMedia.length;

		if(_storiesWithoutMedia == null)
			count += 0;
		else
			count += _storiesWithoutMedia.length;

		return count;
	}

	@Override
	public void inflate()
	{
		// Create containers
		LinearLayout topRow = new LinearLayout(_context);
		LinearLayout cont = new LinearLayout(_context);
		LinearLayout bottomRow = new LinearLayout(_context);

		StoryItem sst;
		StoryItem ssb;
		StoryItem ssb2;

        // Half of the block's layout height, used for every item; an image story is raised to at
        // least 250 dip further down.
        Dimensions calcDims = new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight()/2));

        if(_storiesWithMedia != null && _storiesWithMedia.length > 0)
        {
            // A media story may lack an image when none of the first three had one; it then gets a
            // text-only item instead of a right-image one.
            boolean imageAvailable = (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty()) || (!hasMN360Stories && _storiesWithMedia[0].hasMedia());

            if (imageAvailable)
                sst = StoryRightImage.create(_context, _storiesWithMedia[0], isBreaking);
            else
                sst = StoryNoImage.create(_context, _storiesWithMedia[0], isBreaking);
        }
        else
        {
            sst = null;
        }

        if(_storiesWithoutMedia != null && _storiesWithoutMedia.length>0)
			ssb = StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking);
		else
			ssb = null;

        if(_storiesWithoutMedia != null && _storiesWithoutMedia.length>1)
			ssb2 = StoryNoImage.create(_context, _storiesWithoutMedia[1], isBreaking);
		else
			ssb2 = null;

		// Tagging the container with this block lets code that holds only the view get back to the
		// block.
		cont.setTag(this);

		// _children keeps only the items actually created, in top-to-bottom order, so update()
		// touches each one once.
		_children = new ArrayList<>();

		if(sst != null) _children.add(sst);
		if(ssb != null) _children.add(ssb);
		if(ssb2 != null) _children.add(ssb2);

		cont.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		cont.setOrientation(LinearLayout.VERTICAL);

		// Media
		if(sst != null)
		{
			topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			topRow.setOrientation(LinearLayout.HORIZONTAL);

			// Only sst is allowed to be null so it's ok to do that here
            boolean imageAvailable = (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty()) || (!hasMN360Stories && _storiesWithMedia[0].hasMedia());

            // An image story gets at least 250 dip of height; a text-only story gets just the half
            // height.
            if (imageAvailable)
				sst.setLayoutDims(new Dimensions(0, Math.max(calcDims.getHeight(), Device.getDIPInt(250))), 1f);
			else
				sst.setLayoutDims(calcDims, 1f);
            
            sst.setOnClickListener(_onClickListener);
			topRow.addView(sst.getView());

			cont.addView(topRow);
		}

		// The bottom row exists only when a first text-only story does. The horizontal divider is
		// added only when a top row sits above it, and each text item is given 0.5 of the row,
		// with a vertical divider before the second.
		if(ssb != null)
		{
			// Divider
			if(sst != null) cont.addView(horizontalDivider());

			bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			bottomRow.setOrientation(LinearLayout.HORIZONTAL);

			ssb.setLayoutDims(calcDims, 0.5f);
			ssb.setOnClickListener(_onClickListener);

			bottomRow.addView(ssb.getView());

			if(ssb2 != null)
			{
				bottomRow.addView(verticalDivider());
				ssb2.setLayoutDims(calcDims, 0.5f);
				ssb2.setOnClickListener(_onClickListener);

				bottomRow.addView(ssb2.getView());
			}

			cont.addView(bottomRow);
		}

		// Stored so getView() inflates only once and update() can tell that the views exist.
		_inflated = cont;
	}

	@Override
	public void update()
	{
		// Before inflate() there are no child items to refresh, so nothing happens.
		if(_inflated == null || _children == null)
			return;

		for(StoryItem item: _children) item.update();
	}

	@Override
	public ViewGroup getView()
	{
		// Inflation is deferred until the view is first requested.
		if(_inflated == null) inflate();

		return _inflated;
	}
}
