/*
 * Sets out the contract for a block of stories that the factory clones from a template with
 * createNew and places in the feed.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.categoryBlocks.settings.BlockSettings;

import java.util.ArrayList;

public abstract class StoryBlock extends StoryItem
{
    /**
     * Returning null tells the factory that no block can be made from these stories.
     */
    public abstract StoryBlock createNew(Context context, ArrayList<Story> stories, boolean isRollover, boolean firstRound);
    protected Class<? extends BlockSettings> _blockSettings;

    protected ArrayList<StoryItem> _children;
    protected boolean isBreaking;
    protected boolean hasMN360Stories;

    protected StoryBlock(Dimensions frameDims) {
        super(frameDims);
    }

    public void useBlockSettings(Class<? extends BlockSettings> settings)
    {
        _blockSettings = settings;
    }
}
