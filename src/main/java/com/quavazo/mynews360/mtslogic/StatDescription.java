/*
 * Describes one stat within a category: id, full name, abbreviation, display position and the
 * roster values attached to it. When built with the longer constructor, it also records whether it
 * is a team stat and its category id. Descriptions sort by display order, as categories do.
 */
package com.quavazo.mynews360.mtslogic;

import java.util.ArrayList;

public class StatDescription implements Comparable<StatDescription>
{
    private long mId = 0;
    /**
     * Left at 0 when the five-argument constructor is used.
     */
    private long mCategoryid;
    private String mName = "";
    private String mAbbrev = "";
    private Integer mDisplayOrder;
    private ArrayList<RosterStat> mRosterStats = null;
    /**
     * Boxed, so it stays null when the five-argument constructor is used; callers of getIsTeam
     * must allow for null.
     */
    private Boolean misTeam;

    public StatDescription(long statDescriptionId, String descriptionName, String descriptionAbbrev,
            int displayOrder, ArrayList<RosterStat> rosterStat)
    {
        mId = statDescriptionId;
        mName = descriptionName;
        mAbbrev = descriptionAbbrev;
        mDisplayOrder = displayOrder;
        mRosterStats = rosterStat;
    }

    // also records whether this is a team stat and which category it belongs to
    public StatDescription(long statDescriptionId, String descriptionName, String descriptionAbbrev,
            int displayOrder, boolean isteam, long categoryId, ArrayList<RosterStat> rosterStat)
    {
        mId = statDescriptionId;
        mName = descriptionName;
        mAbbrev = descriptionAbbrev;
        misTeam = isteam;
        mDisplayOrder = displayOrder;
        mRosterStats = rosterStat;
        mCategoryid = categoryId;
    }

    public long getStatDescriptionId()
    {
        return mId;
    }

    public long getCategoryId()
    {
        return mCategoryid;
    }

    public String getDescriptionName()
    {
        return mName;
    }

    public String getDescriptionAbbrev()
    {
        return mAbbrev;
    }

    public Integer mDisplayOrder()
    {
        return mDisplayOrder;
    }

    public Boolean getIsTeam()
    {
        return misTeam;
    }

    public ArrayList<RosterStat> GetRosterStats()
    {
        return mRosterStats;
    }

    @Override
    public int compareTo(StatDescription statDescriptionCompare)
    {
        // Lower display order comes first; for example, 2 sorts before 5.
        return this.mDisplayOrder.compareTo(statDescriptionCompare.mDisplayOrder);
    }
}
