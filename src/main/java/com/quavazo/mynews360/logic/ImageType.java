/*
 * Selects which key Image.download360Bitmap uses for the memory cache.
 */
package com.quavazo.mynews360.logic;

/**
 * Kind of 360 image. Media are cached in memory by id and size; logos by their URL, since team
 * and school ids share one number range.
 */
public enum ImageType
{
    IMAGE,
    TEAM_LOGO
}
