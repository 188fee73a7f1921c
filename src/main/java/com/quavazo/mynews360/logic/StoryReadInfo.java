/*
 * Holds a story id and a date string, set once in the constructor and exposed only through
 * getters.
 */
package com.quavazo.mynews360.logic;

public class StoryReadInfo {

    private long _storyId;
    private String _readDate;

    public StoryReadInfo(long storyId, String readDate) {
        _storyId  = storyId;
        _readDate = readDate;
    }

    public long   getStoryId  () { return  _storyId;  }
    public String getDateRead () { return  _readDate; }
}
