package com.quavazo.mynews360.logic.categoryBlocks.blocks;

import com.quavazo.mynews360.logic.Dimensions;

/**
 * Block like StoriesNoImages3x2, but fills to 3 stories
 */
public class Stories1x3NoMedia extends StoriesNoImages3x2 {
  protected Stories1x3NoMedia(Dimensions layout) {
    super(layout);

    // Set after the super constructor, which must run first, so this value replaces whatever the
    // parent assigned.
    _fillTo = 3;
  }
}
