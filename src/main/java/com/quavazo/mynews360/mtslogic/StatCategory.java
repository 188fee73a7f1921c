/*
 * Holds one stat category: its id, name, display position and the stat descriptions in it, stored
 * as handed over. Categories sort by display order through compareTo.
 */
package com.quavazo.mynews360.mtslogic;

import java.util.ArrayList;

public class StatCategory implements Comparable<StatCategory>
{
    private long mId = 0;
    private String mName = "";
    private Integer mDisplayOrder;
    private ArrayList<StatDescription> mStatDescriptions = null;

    public StatCategory(long statCategoryId, String statCategory, int displayOrder,
            ArrayList<StatDescription> statDescription)
    {
        mId = statCategoryId;
        mName = statCategory;
        mDisplayOrder = displayOrder;
        mStatDescriptions = statDescription;
    }

    public long getStatCategoryId()
    {
        return mId;
    }

    public String getCategoryName()
    {
        return mName;
    }

    public Integer getDisplayOrder()
    {
        return mDisplayOrder;
    }

    public ArrayList<StatDescription> GetStatDescriptions()
    {
        return mStatDescriptions;
    }

    @Override
    public int compareTo(StatCategory statCategory)
    {
        // Sorts ascending by display order, so orders 3, 1, 2 sort to 1, 2, 3; equal orders
        // compare as 0 and tie.
        return this.mDisplayOrder.compareTo(statCategory.mDisplayOrder);
    }
}
