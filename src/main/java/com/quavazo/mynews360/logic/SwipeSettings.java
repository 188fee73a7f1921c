/*
 * Holds the four thresholds a fling must pass to count as a horizontal swipe;
 * SwipeableLinearLayout.onFling reads them.
 */
package com.quavazo.mynews360.logic;

public class SwipeSettings
{
    public int MinVelocity = 0;
    public int MaxYDistance = 0;
    public int MaxXDistance = 0;
    public int MinXDistance = 0;

    public SwipeSettings(int minVelocity, int maxYDistance, int maxXDistance, int minXDistance)
    {
        MinVelocity = minVelocity;
        MaxYDistance = maxYDistance;
        MaxXDistance = maxXDistance;
        MinXDistance = minXDistance;
    }
}
