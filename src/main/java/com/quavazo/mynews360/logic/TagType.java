/*
 * Maps numeric tag-type codes to named constants and back: from scans the constants for a matching
 * code, and toInt returns a constant's code.
 */
package com.quavazo.mynews360.logic;

public enum TagType
{
    PortalImage(251),
    Image(250),
    MasterEvent(242),
    PortalEvent(241),
    ScheduleEvent(240),
    PortalNews(231),
    NewsItem(230),
    Roster(225),
    Team(210),
    League(190),
    Sport(180),
    School(170),
    Video(160),
    VideoPlaylist(151),
    PortalVideo(150),
    PlayByPlay(140),
    LiveBlog(130),
    Audio(120),
    PhotoAlbum(110),
    User(100),
    Subcategory(91),
    Category(90),
    Beacon(80),
    Publication(85),
    AccessType(86);

    private int _type;
    private static TagType[] _values = null;

    private TagType(int t)
    {
        _type = t;
    }

    /**
     * Caches values() on first call so each lookup skips a fresh array copy; e.g. from(230) gives
     * NewsItem, and a code with no constant, such as 0, throws RuntimeException.
     */
    public static TagType from(int t)
    {
        if(_values == null)
        {
            _values = TagType.values();
        }

        for (TagType tagType : _values)
        {
            if (tagType._type == t)
            {
                return tagType;
            }
        }

        throw new RuntimeException("Invalid TagType: " + t);
    }




    public int toInt() { return _type; }
}
