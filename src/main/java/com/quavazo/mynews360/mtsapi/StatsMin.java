/*
 * Holds the light stats result built by Stats.parse and Stats.parsePlayer. During parsing, values,
 * names and player details go into a map keyed by roster id, so repeated ids merge into one
 * RosterStatMin. FinalizeStructure then sorts the categories, copies the map's entries into the
 * public RosterStats list and discards the map. All add and update calls must therefore come
 * before FinalizeStructure, and getRosterStat works only after it.
 */
package com.quavazo.mynews360.mtsapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class StatsMin {
    public ArrayList<StatCategoryMin> StatCats=new ArrayList<StatCategoryMin>();
    /**
     * Null until FinalizeStructure; its order follows the hash map's iteration order, not any
     * sort.
     */
    public ArrayList<RosterStatMin> RosterStats;
    /**
     * Working index by roster id; null after FinalizeStructure.
     */
    private HashMap<Long,RosterStatMin> _rosterHash = new HashMap<Long,RosterStatMin>();
    public ArrayList<PlayerField> PlayerFields = new ArrayList<PlayerField>();
    public HashMap<Integer,String> PlayerInfo = new HashMap<Integer, String>();
    private String _teamName;
    private Long _imageId;

    public void setImageId(Long imageId) { _imageId = imageId; }
    public void setTeamName(String teamName) { _teamName = teamName; }
    public String  getTeamName() { return _teamName; }

    public Long getPlayerImageId() {
        return _imageId;
    }

    public void addCat(StatCategoryMin cat) {
        StatCats.add(cat);
    }

    /**
     * The first value for a roster id creates its entry; later values are added to that entry.
     */
    public void addRosterStat(long rostId, long statId, float val) {
        if ( _rosterHash.containsKey(rostId) ) {
            _rosterHash.get(rostId).addStat(statId,val);
        }
        else
        {
            _rosterHash.put(rostId,new RosterStatMin(rostId,statId,val));
        }
    }

    /**
     * Linear search by Id; returns null when no entry matches.
     */
    public RosterStatMin getRosterStat(long playerId) {
        for ( RosterStatMin r : RosterStats )
        {
            if ( r.Id == playerId ) return r;
        }

        return null;
    }

    public void updatePlayer(long rosterId, long imageId, long teamId, String teamName) {
        if ( _rosterHash.containsKey(rosterId) == false ) return;
        _rosterHash.get(rosterId).ImageId = imageId;
        _rosterHash.get(rosterId).TeamId = teamId;
        _rosterHash.get(rosterId).TeamName = teamName;
    }

    /**
     * Example: "A B C" gives FirstName "A" and LastName "B C", while a single word sets only
     * LastName. Ids with no stats are ignored.
     */
    public void addPlayerName(long rosterId, String playerName) {
        if ( _rosterHash.containsKey(rosterId) == false ) return;
        _rosterHash.get(rosterId).Name = playerName;

        String[] name = playerName.split(" ");

        // If first/last is present use that, otherwise use the whole string.
        if ( name.length > 1 ) {
            _rosterHash.get(rosterId).FirstName = name[0];
            _rosterHash.get(rosterId).LastName = name[1];
            if ( name.length > 2 ) {
                for (int i = 2; i < name.length; i++) {
                    _rosterHash.get(rosterId).LastName += " " + name[i];
                }
            }
        }
        else
        {
            _rosterHash.get(rosterId).LastName = playerName;
        }
    }

    public void addField(PlayerField field) {
        PlayerFields.add(field);
    }

    public void addPlayerInfo(Integer field, String value) {
        PlayerInfo.put(field,value);
    }

    public void sortFields() {
        Collections.sort(PlayerFields);
    }

    public String getPlayerInfobyField(Integer field) {
        if ( PlayerInfo.containsKey(field) ) return PlayerInfo.get(field);
        return null;
    }

    public void FinalizeStructure()
    {
        Collections.sort(StatCats);
        RosterStats = new ArrayList<RosterStatMin>(_rosterHash.values());
        _rosterHash.clear();
        _rosterHash = null;
    }
}
