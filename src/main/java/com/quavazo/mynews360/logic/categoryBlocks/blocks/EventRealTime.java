/*
 * Builds a block that wraps a single EventRealTimeItem in a LinearLayout. createNew only checks
 * that the story list is non-empty and takes nothing from it. inflate builds the view, getView
 * inflates on its first call, and update refreshes the item only once inflation has happened.
 */
package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.StoryBlock;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.categoryBlocks.items.EventRealTimeItem;

import java.util.ArrayList;

/**
 * Block for a story
 */
public class EventRealTime extends StoryBlock {
  protected EventRealTime(Dimensions layout) {super(layout);}

  public StoryBlock createNew(Context applicationContext, ArrayList<Story> stories, boolean horizontalPadding, boolean isBreaking) {
    if (stories != null && stories.size() != 0) {
      // -1 and -2 are the values of LayoutParams.MATCH_PARENT and WRAP_CONTENT, and inflate hands
      // this width and height straight to the container's layout params.
      EventRealTime newBlock = new EventRealTime(new Dimensions(-1, -2));
      newBlock._context = applicationContext;
      newBlock.isBreaking = isBreaking;
      return newBlock;
    } else {
      return null;
    }
  }

  @Override
  public void inflate() {
    LinearLayout outerContainer = new LinearLayout(_context);
    EventRealTimeItem item = EventRealTimeItem.create(_context);

    item.setLayoutDims(_layoutDims);
    item.setOnClickListener(_onClickListener);

    item.inflate();

    outerContainer.setLayoutParams(new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight()));
    outerContainer.setTag(this);
    outerContainer.addView(item.getView());

    _children = new ArrayList<StoryItem>();
    _children.add(item);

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

  @Override
  public int storiesConsumed() {
    // createNew removes no story from the list, so the block reports zero consumed.
    return 0;
  }
}
