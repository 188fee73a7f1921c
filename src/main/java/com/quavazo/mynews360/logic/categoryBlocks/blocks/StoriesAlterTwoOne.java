/*
 * Builds a block of four stories in two rows. The top row shows a media slot then a text slot, and
 * the bottom row a text slot then a media slot, so the wider media item alternates sides.
 * createNew removes exactly the first four stories of the caller's list and sorts them into two
 * media slots and two text slots, preferring stories that really have media. inflate builds both
 * rows and joins them with a horizontal divider, getView inflates on its first call, and update
 * refreshes all four items afterwards.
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

/**
 * Block returning 4 stories, alternating between a 2:1 (media) and 1:2 (non-media) layout.
 */
public class StoriesAlterTwoOne extends StoryBlock {

  /**
   * The two ratios sum to 1.0; in each row the media item gets 0.67 and the text item 0.33.
   */
  protected static final float WITH_IMAGE_RATIO = 0.67f;
  protected static final float WITHOUT_IMAGE_RATIO = 0.33f;
  protected Story[]     _storiesWithMedia;
  protected Story[]     _storiesWithoutMedia;

  protected StoriesAlterTwoOne(Dimensions layout) {super(layout);}

  public StoryBlock createNew(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    // Fewer than four stories yields null and leaves the list as it is.
    if (stories.size() < 4) {
      return null;
    } else {
      StoriesAlterTwoOne block = new StoriesAlterTwoOne(new Dimensions(-1, Device.getDIPInt(500)));
      block._context = applicationContext;
      block.isBreaking = isBreaking;
      block._storiesWithMedia = new Story[2];
      block._storiesWithoutMedia = new Story[2];

      int itemsLeft = 4;
      int itemsFound = 0;

	    // Whether the stories are MyNews360Story is judged from the first one alone and stored on
	    // both this instance and the new block. For those stories, media means non-empty image
	    // ids; otherwise it means hasMedia().
	    hasMN360Stories = stories.get(0) instanceof MyNews360Story;

	    block.hasMN360Stories = hasMN360Stories;

	    // check for media in the first and fourth stories
	    if (hasMN360Stories && !((MyNews360Story)stories.get(0)).getImageIds().isEmpty() &&
			    !((MyNews360Story)stories.get(3)).getImageIds().isEmpty() || !hasMN360Stories && stories.get(0).hasMedia() && stories.get(3).hasMedia()) {
		    // When the first and fourth stories have media, they fill the media slots and the two
		    // between them fill the text slots, keeping their order.
		    block._storiesWithMedia[0] = stories.remove(0);
		    block._storiesWithoutMedia[0] = stories.remove(0);
		    block._storiesWithoutMedia[1] = stories.remove(0);
		    block._storiesWithMedia[1] = stories.remove(0);
	    }
	    else {
		    // Scans only the original first four stories. After each removal i steps back and
		    // itemsLeft drops, so the same index is checked again against a shorter bound. The
		    // loop ends once two media stories are found.
		    for (int i = 0; i < itemsLeft; i++) {
			    if (hasMN360Stories && !((MyNews360Story)stories.get(i)).getImageIds().isEmpty() || !hasMN360Stories && stories.get(i).hasMedia()) {
				    block._storiesWithMedia[itemsFound] = stories.remove(i);

				    i--;
				    itemsLeft--;
				    itemsFound++;
			    }

			    if (itemsFound > 1) {
				    break;
			    }
		    }

		    // at this point we may or may not have any with media, if false, grab one or both
		    if (block._storiesWithMedia[0] == null) {
			    // The top media slot falls back to the next story even if it has no media; inflate
			    // checks again and uses a text item in that case.
			    block._storiesWithMedia[0] = stories.remove(0);
		    }

		    // Whatever the scan found, the slots end up holding the original first four stories.
		    // Example: [A, B(media), C, D, E] fails the fast path and the scan takes B. A and C
		    // then fill the text slots and D the second media slot, leaving [E].
		    block._storiesWithoutMedia[0] = stories.remove(0);
		    block._storiesWithoutMedia[1] = stories.remove(0);

		    if (block._storiesWithMedia[1] == null) {
			    block._storiesWithMedia[1] = stories.remove(0);
		    }

	    }

      return block;
    }
  }

  /**
   * Initializes a new StoriesAlterTwoOne block with the given context and list of stories.
   *
   * @param applicationContext context
   * @param stories            list of stories
   * @return a new StoriesAlterTwoOne instance
   */
  public static StoriesAlterTwoOne create(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    StoriesAlterTwoOne block = new StoriesAlterTwoOne(new Dimensions(0, 0));

    return (StoriesAlterTwoOne) block.createNew(applicationContext, stories, horizontalPadding, isBreaking);
  }

  @Override
  public int storiesConsumed() {
    // Four for a block from createNew, since both arrays have length two.
    return (_storiesWithMedia == null ? 0 : _storiesWithMedia.length) + (_storiesWithoutMedia == null ? 0 : _storiesWithoutMedia.length);
  }

  @Override
  public void inflate() {
    LinearLayout outerContainer = new LinearLayout(_context);
    LinearLayout top = new LinearLayout(_context);
    LinearLayout bottom = new LinearLayout(_context);
    // A slot gets an image item only if its story really has media, tested the same way as in
    // createNew; otherwise a text item is used.
    StoryItem topLeft = _storiesWithMedia != null && _storiesWithMedia.length > 0 && ((hasMN360Stories && !((MyNews360Story)_storiesWithMedia[0]).getImageIds().isEmpty() || !hasMN360Stories && _storiesWithMedia[0].hasMedia()) ) ? StoryRightImage.create(_context, _storiesWithMedia[0], isBreaking) : StoryNoImage.create(_context, _storiesWithMedia[0], isBreaking);
    StoryItem topRight = StoryNoImage.create(_context, _storiesWithoutMedia[0], isBreaking);
    StoryItem bottomRight = _storiesWithMedia != null && _storiesWithMedia.length > 0 && ((hasMN360Stories && !((MyNews360Story)_storiesWithMedia[1]).getImageIds().isEmpty() || !hasMN360Stories && _storiesWithMedia[1].hasMedia()) )? StoryRightImage.create(_context, _storiesWithMedia[1], isBreaking) : StoryNoImage.create(_context, _storiesWithMedia[1], isBreaking);
    StoryItem bottomLeft = StoryNoImage.create(_context, _storiesWithoutMedia[1], isBreaking);
    Dimensions subLayout = new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight() / 2));

    outerContainer.setTag(this);
    // Children are kept in top-left, top-right, bottom-right, bottom-left order, which is the
    // order update visits them.
    _children = new ArrayList<StoryItem>();
    _children.add(topLeft);
    _children.add(topRight);
    _children.add(bottomRight);
    _children.add(bottomLeft);

    // generate top
    top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    top.setOrientation(LinearLayout.HORIZONTAL);

    topLeft.setLayoutDims(subLayout, WITH_IMAGE_RATIO);
    topRight.setLayoutDims(subLayout, WITHOUT_IMAGE_RATIO);
    topLeft.setOnClickListener(_onClickListener);
    topRight.setOnClickListener(_onClickListener);

    top.addView(topLeft.getView());
    top.addView(verticalDivider());
    top.addView(topRight.getView());

    // generate bottom
    bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    bottom.setOrientation(LinearLayout.HORIZONTAL);

    // The bottom row swaps the ratios so the media item sits on the right.
    bottomLeft.setLayoutDims(subLayout, WITHOUT_IMAGE_RATIO);
    bottomRight.setLayoutDims(subLayout, WITH_IMAGE_RATIO);
    bottomLeft.setOnClickListener(_onClickListener);
    bottomRight.setOnClickListener(_onClickListener);

    bottom.addView(bottomLeft.getView());
    bottom.addView(verticalDivider());
    bottom.addView(bottomRight.getView());

    // combine top and bottom
    outerContainer.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
    outerContainer.setOrientation(LinearLayout.VERTICAL);
    outerContainer.addView(top);
    outerContainer.addView(horizontalDivider());
    outerContainer.addView(bottom);

    _inflated = outerContainer;
  }

  @Override
  public void update() {
    if (_inflated != null && _children != null) {
      for (StoryItem item : _children) {
        item.update();
      }
    }
  }

  @Override
  public ViewGroup getView() {
    if (_inflated == null) {
      inflate();
    }

    return _inflated;
  }
}
