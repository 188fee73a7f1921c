/*
 * Abstract view of a photo or album cover that subclasses supply: its id, title, credit and share
 * tracking, a URL for each ImageSize, and a download into a Bitmap with the given options.
 */
package com.quavazo.mynews360.api;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.ImageSize;

/**
 * A photo (or an album cover) attached to a story.
 */
public abstract class Media {
    public abstract String getId();

    public abstract String getTitle();

    public abstract String getCredit();

    public abstract void trackShare();

    /**
     * The image URL for the given size, or null when there is none.
     */
    public abstract String getBitmapPath(ImageSize imageSize);

    public abstract Bitmap downloadAsBitmap(int size, DownloadOptions dlOptions);
}
