/*
 * Groups stat definitions under a named category with its own display order; categories sort by
 * that order and the stats inside by theirs. RosterStatMin.filterRoster reads getStats to decide
 * which players to list. createTracker builds an analytics tracker from the category name, its
 * stat names and the current sport filter's name.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class StatCategoryMin implements
        Comparable<StatCategoryMin>,
        Serializable {

    private long _id;
    private String _name;
    private Integer _displayOrder;
    private ArrayList<Stat> _stats;

    public StatCategoryMin(long id, String name, int displayOrder) {
        _id = id;
        _name = name;
        _displayOrder = displayOrder;
        _stats = new ArrayList<>();
    }

    public void addStat(Stat stat) {
        _stats.add(stat);
    }


    public long getId() { return _id; }

    public String getName() {
        return _name;
    }

    public int getDisplayOrder() { return _displayOrder; }

    public Stat getStat(long statId) {
        for (Stat s : _stats) {
            if (s.Id == statId) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the category's own list, so changes made by callers change the category.
     */
    public ArrayList<Stat> getStats() { return _stats; }

    public void SortStats() {
        Collections.sort(_stats);
    }

    @Override
    public int compareTo(StatCategoryMin otherCat) {
        return this._displayOrder.compareTo(otherCat._displayOrder);
    }

    public GTracker createTracker() {
        // comma-separated list of the category's stat names
        String stats = "";
        for (Stat stat : getStats()) {
            stats += stat.Name + ", ";
        }
        // Drops the trailing ", " so "Points" and "Rebounds" give "Points, Rebounds"; with no
        // stats the string stays empty.
        if (stats.length() > 2) { stats = stats.substring(0, stats.length() - 2); }

        ArrayList<String> trackDims = new ArrayList<>();
        // String.valueOf turns a null name into the text "null" rather than failing.
        trackDims.add(String.valueOf(getName()));
        trackDims.add(String.valueOf(stats));
        trackDims.add(String.valueOf(MyNewsApp.getSportFilter().getName()));

        GTracker gTracker = GTracker.for360(Tracking.Name360.STATS_CATEGORY);
        gTracker.addDims(trackDims);
        return gTracker;
    }

}
