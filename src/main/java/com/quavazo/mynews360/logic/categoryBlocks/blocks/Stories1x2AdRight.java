/*
 * Builds a block that shows one text-only story beside an ad in a single horizontal row.
 * createNew, or the static create that calls it through a throwaway instance, removes the first
 * story from the caller's list and keeps it. inflate builds the row, getView inflates lazily on
 * its first call, and update refreshes the story item and the ad only after inflation.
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
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryAd;
import com.quavazo.mynews360.logic.categoryBlocks.items.StoryNoImage;

import java.util.ArrayList;

/**
 * Block consisting of one story on the left and an ad on the right.
 */
public class Stories1x2AdRight extends StoryBlock {
  protected Story _story;

  protected Stories1x2AdRight(Dimensions layout) {super(layout);}

  public StoryBlock createNew(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    if (stories != null && stories.size() != 0) {
      // Width -1 is LayoutParams.MATCH_PARENT; the height comes from Device.getDIPInt(500) and is
      // halved in inflate.
      Stories1x2AdRight block = new Stories1x2AdRight(new Dimensions(-1, Device.getDIPInt(500)));
      block._context = applicationContext;
      // Removing the story shrinks the caller's list, so the next block built from it starts at
      // the following story.
      block._story = stories.remove(0);
      block.isBreaking = isBreaking;

      return block;
    } else {
      return null;
    }
  }

  /**
   * Initializes a new Stories1x2AdRight block with the given context and list of stories.
   *
   * @param applicationContext context
   * @param stories            list of stories
   * @return a new Stories1x2AdRight instance
   */
  public static Stories1x2AdRight create(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    // The zero-size instance only serves to call createNew. The result is null when the list is
    // null or empty, and the cast holds because createNew builds this class.
    Stories1x2AdRight block = new Stories1x2AdRight(new Dimensions(0, 0));

    return (Stories1x2AdRight) block.createNew(applicationContext, stories, horizontalPadding, isBreaking);
  }

  @Override
  public int storiesConsumed() {
    return _story == null ? 0 : 1;
  }

  @Override
  public void inflate() {
    LinearLayout outerContainer = new LinearLayout(_context);
    LinearLayout container = new LinearLayout(_context);
    StoryNoImage left = StoryNoImage.create(_context, _story, isBreaking);
    StoryAd ad = new StoryAd(_context);
    // Row height is half the block height but never below getDIPInt(250). With a block height of
    // 1000 it is max(500, getDIPInt(250)).
    Dimensions subLayout = new Dimensions(0, Math.max((int) Math.ceil(_layoutDims.getHeight() / 2), Device.getDIPInt(250)));


    // The tag lets code holding only the view get back to this block through getTag.
    outerContainer.setTag(this);
    _children = new ArrayList<StoryItem>();
    _children.add(left);
    _children.add(ad);

    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    container.setOrientation(LinearLayout.HORIZONTAL);

    left.setLayoutDims(subLayout, 1);
    // The ad gets a fixed width from getDIPInt(300) and the same height as the story item, which
    // itself gets ratio 1.
    ad.setLayoutDims(new Dimensions(Device.getDIPInt(300), subLayout.getHeight()));
    // Only the story gets the click listener; the ad is left without one.
    left.setOnClickListener(_onClickListener);

    container.addView(left.getView());
    container.addView(verticalDivider());
    container.addView(ad.getView());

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
