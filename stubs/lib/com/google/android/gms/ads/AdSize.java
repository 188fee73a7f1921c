// Stand-in for the Ad Manager ad size (play-services-ads): a width and a height in dp.
package com.google.android.gms.ads;

public final class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int _width;
    private final int _height;

    public AdSize(int width, int height)
    {
        _width = width;
        _height = height;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    @Override
    public String toString()
    {
        return _width + "x" + _height;
    }
}
