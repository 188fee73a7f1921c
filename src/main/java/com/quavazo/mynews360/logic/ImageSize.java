/*
 * Maps server image size codes to constants and back.
 */
package com.quavazo.mynews360.logic;

/**
 * Image size codes sent to the media and e-edition servers; the code is the number in the name.
 */
public enum ImageSize
{
    THUMB_10(10),
    THUMB_16(16),
    SMALL_48(48),
    MEDIUM_96(96),
    LARGE_144(144);

    public final int type;

    private ImageSize(int type)
    {
        this.type = type;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static ImageSize from(int type)
    {
        // A linear scan over the constants: from(48) gives SMALL_48, and from(50) gives null.
        for (ImageSize imageSize : ImageSize.values())
        {
            if (imageSize.type == type)
                return imageSize;
        }
        return null;
    }

    /**
     * Same value as the public type field.
     */
    public int toInt() { return type; }
}
