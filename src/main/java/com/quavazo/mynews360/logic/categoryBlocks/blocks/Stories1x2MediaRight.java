/*
 * Builds a block of two stories side by side. A text-only item sits on the left, and on the right
 * is an image item for the second story, which must carry media. createNew or the static create
 * removes both stories from the front of the caller's list. inflate builds the row, getView
 * inflates on its first call, and update refreshes both items after that.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryRightImage;

import java.util.ArrayList;

/**
 * Block consisting of one story without media on the left and one story with media on the right.
 */
public class Stories1x2MediaRight extends StoryBlock {
  protected static final float WITH_IMAGE_RATIO = 0.67f;
  protected static final float WITHOUT_IMAGE_RATIO = 0.33f;
  protected Story                 _storyWithMedia;
  protected Story                 _storyWithoutMedia;

  protected Stories1x2MediaRight(Dimensions layout) {super(layout);}

  public StoryBlock createNew(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    // Checks the second story for a non-empty media list, after size >= 2 guarantees it exists.
    // Otherwise null is returned and the list is untouched.
    if (stories != null && stories.size() >= 2 && stories.get(1).getMedia() != null && stories.get(1).getMedia().size() != 0) {
      Stories1x2MediaRight block = new Stories1x2MediaRight(new Dimensions(-1, Device.getDIPInt(500)));
      block._context = applicationContext;
      block.isBreaking = isBreaking;
      // Index 1 is removed before index 0 so the first story is still at the front afterwards.
      // From [A, B, C] this takes B as the media story and A as the text story, leaving [C].
      // Reversing the order would take C instead of B.
      block._storyWithMedia = stories.remove(1);
      block._storyWithoutMedia = stories.remove(0);

      return block;
    } else {
      return null;
    }
  }

  /**
   * Initializes a new Stories1x2MediaRight block with the given context and list of stories.
   *
   * @param applicationContext context
   * @param stories            list of stories
   * @return a new Stories1x2MediaRight instance
   */
  public static Stories1x2MediaRight create(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    // Returns null when createNew declines the list.
    Stories1x2MediaRight block = new Stories1x2MediaRight(new Dimensions(0, 0));

    return (Stories1x2MediaRight) block.createNew(applicationContext, stories, horizontalPadding, isBreaking);
  }

  @Override
  public int storiesConsumed() {
    // Two for any block built by createNew.
    return (_storyWithMedia == null ? 0 : 1) + (_storyWithoutMedia == null ? 0 : 1);
  }

  @Override
  public void inflate() {
    LinearLayout outerContainer = new LinearLayout(_context);
    LinearLayout container = new LinearLayout(_context);
    StoryRightImage left = StoryRightImage.create(_context, _storyWithMedia, isBreaking);
    StoryNoImage right = StoryNoImage.create(_context, _storyWithoutMedia, isBreaking);
    // Both items share a zero-width layout of half the block height.
    Dimensions subLayout = new Dimensions(0, (int) Math.ceil(_layoutDims.getHeight() / 2));

    outerContainer.setTag(this);
    _children = new ArrayList<StoryItem>();
    _children.add(left);
    _children.add(right);

    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    container.setOrientation(LinearLayout.HORIZONTAL);

    // The variable named left holds the media story and is sized with the larger ratio.
    left.setLayoutDims(subLayout, WITH_IMAGE_RATIO);
    right.setLayoutDims(subLayout, WITHOUT_IMAGE_RATIO);
    left.setOnClickListener(_onClickListener);
    right.setOnClickListener(_onClickListener);

    // Adding the text item first puts it on the left and the media item on the right of the
    // horizontal row.
    container.addView(right.getView());
    container.addView(verticalDivider());
    container.addView(left.getView());

    outerContainer.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
    outerContainer.setOrientation(LinearLayout.VERTICAL);
    outerContainer.addView(container);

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
