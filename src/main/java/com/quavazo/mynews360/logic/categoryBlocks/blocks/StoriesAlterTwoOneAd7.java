/*
 * Builds a block of two stories and an ad: one story fills the top row, shown with its image when
 * it has one, and a text-only story sits beside an ad on the row below. createNew removes the two
 * stories from the front of the caller's list, moving the second story to the top slot when it has
 * an image and the first does not. inflate builds the views when getView is first called, and
 * update refreshes the three children.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

/*
	This is a class the creates a string of story blocks.
*/
public class StoriesAlterTwoOneAd7 extends StoryBlock
{
	protected static final float WITH_IMAGE_RATIO = 0.67f;
	protected static final float WITHOUT_IMAGE_RATIO = 0.33f;

	protected Story[] _storiesWithMedia;
	protected Story[] _storiesWithoutMedia;

	protected StoriesAlterTwoOneAd7(Dimensions layoutDims)
	{
		super(layoutDims);
	}

	@Override
	public StoryBlock createNew(Context context, ArrayList<Story> stories, boolean forceAll, boolean isBreaking)
	{
		// Two stories are required and forceAll is ignored; with fewer, null is returned and the
		// list is left as it was.
		if (stories.size() < 2) return null;

		StoriesAlterTwoOneAd7 block;
		// The block's height is WRAP_CONTENT rather than a fixed size; inflate derives its row
		// heights from this value, with a 250 dip floor.
		block = new StoriesAlterTwoOneAd7(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));

		block._context = context;
		block.isBreaking = isBreaking;

		block._storiesWithMedia = new Story[1];
		block._storiesWithoutMedia = new Story[1];

		// The first story's type picks the image test for both stories: non-empty image ids for a
		// MyNews360Story, hasMedia() otherwise.
		hasMN360Stories =  stories.get(0) instanceof MyNews360Story;
		block.hasMN360Stories = hasMN360Stories;

		boolean breakingHasImage = ((hasMN360Stories && !((MyNews360Story) stories.get(0)).getImageIds().isEmpty()) || (!hasMN360Stories && stories.get(0).hasMedia()));

		// A head story with an image stays first. Otherwise the loop checks the first two, and
		// e.g. if only the second has an image the two swap so it takes the top slot.
		if(breakingHasImage)
		{
			block._storiesWithMedia[0] = stories.remove(0);

			block._storiesWithoutMedia[0] = stories.remove(0);
		}
		else
		{
			int index = 0;

			// Figure out which story in the list has an image
			while(index < 2)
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

			// Whatever is first once the media story has been taken becomes the text-only story.
			block._storiesWithoutMedia[0] = stories.remove(0);
		}

		return block;
	}

	/*
    	Methods
    */

	public static StoriesAlterTwoOneAd7 create(Context context, ArrayList<Story> stories, boolean forceAll, boolean isBreaking)
	{
		//we are calling an instance version of create, but making an
		//array of these, so we create an instance that will never be
		//given to a caller
		StoriesAlterTwoOneAd7 instance = new StoriesAlterTwoOneAd7(new Dimensions(0, 0));

		return (StoriesAlterTwoOneAd7) instance.createNew(context, stories, forceAll, isBreaking);
	}

	@Override
	public int storiesConsumed()
	{
		// Always 1 + 1 = 2 for a block built by createNew.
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

		// A null right-image item is replaced with a text-only one just below, so sst is non-null
		// after that check.
		StoryItem sst = StoryRightImage.create(_context, _storiesWithMedia[0], isBreaking);
		StoryItem ssb = StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking);
		StoryAd ad = new StoryAd(_context);

		// Half the block height, raised to at least 250 dip.
		Dimensions calcDims = new Dimensions(0, Math.max((int) Math.ceil(_layoutDims.getHeight()/2), Device.getDIPInt(250)));

		// Only sst is allowed to be null so it's ok to do that here by reversing the logic
		if(sst == null)
			sst = StoryNoImage.create(_context, _storiesWithMedia[0], isBreaking);

		cont.setTag(this);

		_children = new ArrayList<>();

		_children.add(sst);
		_children.add(ssb);
		// The ad is kept with the stories so update() refreshes it too.
		_children.add(ad);

		// Media
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);

        // The top story alone fills its row. With an image it gets the 250 dip floor; without one
        // it gets only the plain half height.
        boolean imageAvailable = (hasMN360Stories && !((MyNews360Story) _storiesWithMedia[0]).getImageIds().isEmpty()) || (!hasMN360Stories && _storiesWithMedia[0].hasMedia());

        if (imageAvailable)
            sst.setLayoutDims(calcDims, 1f);
        else
            sst.setLayoutDims(new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight()/2)), 1f);

        sst.setOnClickListener(_onClickListener);

		topRow.addView(sst.getView());

		// Single NoImage + Ad
		bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);

		ssb.setLayoutDims(calcDims, 1f);
		// The text-only story shares the bottom row with a 300 dip wide ad, with a vertical
		// divider between them.
		ad.setLayoutDims(new Dimensions(Device.getDIPInt(300), calcDims.getHeight()));
		ssb.setOnClickListener(_onClickListener);

		bottomRow.addView(ssb.getView());
		bottomRow.addView(verticalDivider());
		bottomRow.addView(ad.getView());

		cont.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		cont.setOrientation(LinearLayout.VERTICAL);
		// Both rows always have content, so the horizontal divider always separates them.
		cont.addView(topRow);
		cont.addView(horizontalDivider());
		cont.addView(bottomRow);

		_inflated = cont;
	}

	@Override
	public void update()
	{
		if(_inflated == null || _children == null)
			return;

		for(StoryItem item: _children) item.update();
	}

	@Override
	public ViewGroup getView()
	{
		if(_inflated == null) inflate();

		return _inflated;
	}
}
