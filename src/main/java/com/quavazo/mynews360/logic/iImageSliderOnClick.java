package com.quavazo.mynews360.logic;

/**
 * Click listener of the image slider.
 */
public interface iImageSliderOnClick
{
}
