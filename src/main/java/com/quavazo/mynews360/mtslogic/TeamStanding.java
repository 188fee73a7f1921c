/*
 * Parses standings from JSON. Each object first goes through the base Standing parse into a new
 * TeamStanding, which then gets its ScheduleId. The array form keeps only the objects that parse.
 * It returns null for a null array, or if any exception occurs while reading the array.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Standing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamStanding extends Standing
{
    private long mScheduleId = 0;

    // parses the base standing fields into a TeamStanding, then adds the schedule id
    protected static TeamStanding parse(JSONObject me)
    {
        if (me == null)
            return null;

        TeamStanding result = Standing.parse(me, new TeamStanding());
        if (result == null)
            return null;

        try {
            // A missing ScheduleId, or one that cannot be read as a long, drops the whole standing
            // rather than just this field.
            result.mScheduleId = me.getLong("ScheduleId");
        }
        catch (Exception e) {
            return null;
        }

        return result;
    }

    public static ArrayList<TeamStanding> parse(JSONArray array)
    {
        if (array == null)
            return null;

        ArrayList<TeamStanding> json = new ArrayList<TeamStanding>();
        try {
            for (int i = 0; i < array.length(); i++) {
                TeamStanding standing = parse(array.getJSONObject(i));
                if (standing != null) json.add(standing);
            }
        }
        catch (Exception e) {
            return null;
        }

        return json;
    }

    public long getScheduleId() {
        return mScheduleId;
    }
}
