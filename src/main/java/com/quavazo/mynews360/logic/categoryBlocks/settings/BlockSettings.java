package com.quavazo.mynews360.logic.categoryBlocks.settings;

/**
 * Base of the per-block layout settings a StoryBlock can be told to use.
 */
public abstract class BlockSettings
{
}
