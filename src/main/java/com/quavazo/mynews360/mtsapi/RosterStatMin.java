/*
 * Holds one player's identity and an insertion-ordered map of stat id to value, used to show and
 * filter roster statistics. The getters treat a missing stat as null, as a caller default, or as
 * "0". filterRoster checks each player against a StatCategoryMin's stats.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.mtslogic.RosterStat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RosterStatMin implements Serializable {

    public long Id;
    public String Name;
    public String FirstName;
    public String LastName;
    public long TeamId;
    public String TeamName;
    public long ImageId;
    public ArrayList<Stat> PlayerInfoFields;
    public LinkedHashMap<Long, RosterStat> PlayerInfo;
    public LinkedHashMap<Long, Float> Stats;

    public RosterStatMin() {
        Stats = new LinkedHashMap<>();
    }

    public RosterStatMin(long id) {
        Id = id;
        Stats = new LinkedHashMap<>();
    }

    public RosterStatMin(long id, long statId, Float value) {
        Id = id;
        Stats = new LinkedHashMap<>();
        addStat (statId, value);
    }

    public void addStat (long statId, Float value) {
        Stats.put(statId, value);
    }

    public boolean hasStat (long statId) {
        return Stats.containsKey(statId);
    }

    public Float getStat (long statId) {
        return Stats.get(statId);
    }

    /**
     * Falls back to defaultVal when the id is absent, and also when null was stored for it, since
     * get cannot tell the two apart.
     */
    public Float getStat (long statId, float defaultVal) {
        Float stat = Stats.get(statId);
        if (stat == null) {
            return defaultVal;
        }
        return stat;
    }

    public String getStatString (long statId) {
        Float stat = Stats.get(statId);
        return ((stat == null) ? "0" : stat.toString());
    }

    public String getFirstNameForStats()
    {
        return (TeamName != null) ? TeamName : "";
    }

    /**
     * Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee"; a null part
     * is dropped, both null give "", and empty strings are kept as they are.
     */
    public String getLastNameForStats()
    {
        return (FirstName == null && LastName == null) ? "" : FirstName == null ? LastName : LastName == null ? FirstName : FirstName + " " + LastName;
    }

    /**
     * Equality is by Id alone, and a Number argument is compared against Id too, so a player with
     * Id 42 equals Long 42.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof Number)
        {
            return (Id == ((Number) o).longValue());
        }
        if (o instanceof RosterStatMin) {
            return (Id == ((RosterStatMin) o).Id);
        }
        return false;
    }

    /**
     * A player is added at most once, on the first category stat with a non-zero value; missing
     * stats count as 0, so players with none of the category's stats are left out.
     */
    public static ArrayList<RosterStatMin> filterRoster (ArrayList<RosterStatMin> players, StatCategoryMin statCat)
    {
        ArrayList<RosterStatMin> filtered = new ArrayList<>();
        for (RosterStatMin player : players)
        {
            for (Stat stat : statCat.getStats())
            {
                Float v = player.getStat(stat.Id, 0f);
                if (v != 0f)
                {
                    // Stat has value for category:
                    filtered.add(player);
                    break;
                }
            }
        }
        return filtered;
    }
}
