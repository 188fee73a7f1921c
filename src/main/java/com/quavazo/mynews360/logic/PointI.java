/*
 * An immutable int point; only its x coordinate can be read back.
 */
package com.quavazo.mynews360.logic;

/**
 * A point with int coordinates.
 */
public class PointI
{
    private final int _x;
    private final int _y;

    public PointI(int x, int y)
    {
        _x = x;
        _y = y;
    }

    public int getX() { return _x; }
}
