/*
 * Turns one portal standings JSON record, or an array of them, into a Standing subclass that adds
 * team name, league, level, sport and gender. The base Standing.parse fills the shared win, loss
 * and tie fields first, then this class reads its own keys. The sport comes from Sport's static
 * list, so Sport.initialize must have filled that list or mSport stays null.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStanding extends Standing {

    private String mTeamName;
    private long mLeagueId;
    private Sport mSport;
    private short mLevelId;
    private FilterGender mGender;


    public PortalStanding() {
        mTeamName = "";
        mLeagueId = 0;
        mSport = null;
        mLevelId = 0;
        mGender = FilterGender.NOT_FILTERED;
    }

    /**
     * An empty array yields an empty list; any exception while reading elements discards the
     * partial list and returns null.
     */
    public static ArrayList<PortalStanding> parse(JSONArray standings) {
        if (standings == null) {
            return null;
        }

        ArrayList<PortalStanding> results = new ArrayList<>();
        try {
            for (int i = 0; i < standings.length(); ++i) {
                results.add(/* maybe null */ parse(standings.getJSONObject(i)));
            }
        } catch (Exception e) {
            return null;
        }
        return results;
    }

    public static PortalStanding parse(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        // Base counts are read first; if any of the eight base keys is missing, the record is
        // rejected before its own keys are looked at.
        PortalStanding result = parse(obj, new PortalStanding());
        if (result == null) {
            return null;
        }

        String teamName;
        long leagueId;
        short levelId;
        Sport sport;
        boolean men, women;
        FilterGender gender;
        int sportId;
        // All six keys are read into locals before any field is set, so a missing or mistyped key
        // returns null instead of a half-filled object.
        try {
            teamName = obj.getString("Name");
            leagueId = obj.getLong("LeagueId");
            sportId = obj.getInt("SportId");
            levelId = (short)obj.getInt("LevelId");
            men = obj.getBoolean("Men");
            women = obj.getBoolean("Women");
        } catch (Exception e) {
            return null;
        }

        result.mTeamName = teamName;
        result.mLeagueId = leagueId;
        result.mLevelId = levelId;

        gender = FilterGender.from(women, men);
        // The lookup needs both id and gender to match a loaded sport; with no match mSport is
        // null while mGender still holds the derived gender.
        sport = Sport.getSportById(sportId, gender);
        result.mSport = sport;
        result.mGender = gender;

        return result;
    }

    public String getTeamName() {
        return mTeamName;
    }
    public long getLeagueId() {
        return mLeagueId;
    }
    public Sport getSport() {
        return mSport;
    }
    public short getLevelId() {
        return mLevelId;
    }
    public FilterGender getGender() {
        return mGender;
    }
}
