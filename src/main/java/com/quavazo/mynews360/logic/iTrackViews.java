/*
 * The tracker comes back as a GTracker object, not as a plain name string.
 */
package com.quavazo.mynews360.logic;

/**
 * A screen that reports itself to analytics under the tracker it returns.
 */
public interface iTrackViews
{
    GTracker getTrackingName();
}
