/*
 * A plain holder filled by three factories. story sets only Story; album sets Story plus IsAlbum;
 * realTime sets only IsRealTimeClick and leaves Story null. BlockType and ClickedItem are left for
 * the caller to set.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import com.quavazo.mynews360.api.Story;

/**
 * What a tap on a category block item carries to its click listener.
 */
public class BlockData
{
    public Story Story;
    public boolean IsAlbum;
    public boolean IsRealTimeClick;
    // The item class that was tapped, when it tells its parts apart.
    public Class<?> BlockType;
    // The part of that item that was tapped, e.g. "title".
    public String ClickedItem;

    public static BlockData story(Story story)
    {
        BlockData data = new BlockData();
        data.Story = story;
        return data;
    }

    public static BlockData album(Story story)
    {
        BlockData data = new BlockData();
        data.Story = story;
        data.IsAlbum = true;
        return data;
    }

    public static BlockData realTime()
    {
        BlockData data = new BlockData();
        data.IsRealTimeClick = true;
        return data;
    }
}
