/*
 * BlockFragment loads nav item icons only for CATEGORY and CUSTOM, and fixed drawables for PERKS
 * and PUZZLE.
 */
package com.quavazo.mynews360;

/**
 * The kind of tile a BlockFragment draws on the home screen.
 */
public enum BlockType
{
    CATEGORY,
    PERKS,
    PUZZLE,
    CUSTOM,
    LIST_HEADER,
    SPORT
}
