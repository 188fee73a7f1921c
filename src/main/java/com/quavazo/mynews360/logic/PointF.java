/*
 * A mutable float point; offset moves it in place, so (1, 2) offset by (3, -1) becomes (4, 1).
 */
package com.quavazo.mynews360.logic;

/**
 * A point with float coordinates.
 */
public class PointF
{
    private float _x;
    private float _y;

    public PointF(float x, float y)
    {
        _x = x;
        _y = y;
    }

    public float getX() { return _x; }
    public float getY() { return _y; }

    public void offset(float dx, float dy)
    {
        _x += dx;
        _y += dy;
    }
}
