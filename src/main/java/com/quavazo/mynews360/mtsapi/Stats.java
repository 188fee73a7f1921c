/*
 * Downloads team, sport and player statistics from the portal API and turns the JSON into two
 * shapes. The full path, parseFromJson, fills static fields that the whole class shares: the
 * categories, the roster-id-to-name map and a cached table layout. It returns a Stats object with
 * no data of its own, so callers read results through the static getters, and each parse replaces
 * what the previous one left. The lighter path, parse and parsePlayer, builds a fresh StatsMin on
 * each call and finalizes it before returning. Each download method returns null when no response
 * arrives; parse and parsePlayer also return null on any exception during parsing.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.mtslogic.RosterStat;
import com.quavazo.mynews360.mtslogic.StatCategory;
import com.quavazo.mynews360.mtslogic.StatDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
    /**
     * Relative endpoint paths handed to ApiMts; the team and list paths end with a slash, the
     * player path does not.
     */
    private final static String MTS_GET_TEAM_STATS_PATH = "portal/teams/stats/";
    private final static String MTS_GET_STATS_LIST_PATH = "portal/stats/list/";
    private final static String PLAYER_STATS = "player/stats/list";

    /**
     * Maps roster id to display name. It is replaced by a new map at the start of each
     * parseFromJson call and is null until the first call, so getPlayerName and getPlayers need a
     * prior parse.
     */
    private static HashMap<Long, String> players;
    /**
     * Categories from the most recent parseFromJson, sorted by their natural ordering; null until
     * the first parse.
     */
    private static ArrayList<StatCategory> _stat_cat = null;
    /**
     * Built lazily from _stat_cat on a table request, and rebuilt after a new parse or for a
     * different maxColumns.
     */
    private static ArrayList<StatCategory> _stat_table = null;
    /**
     * The maxColumns value that _stat_table was built for; a request with any other value rebuilds
     * the table.
     */
    private static int _stat_table_cols = 0;

    public static ArrayList<StatCategory> getStatCategories()
    {
        return _stat_cat;
    }

    /**
     * Splits every category with more than maxColumns descriptions into consecutive chunks of at
     * most maxColumns. Each chunk becomes a new StatCategory with the same id, name and display
     * order, while smaller categories are added as the same objects. Example with maxColumns 3: 7
     * descriptions become chunks of 3, 3 and 1, 6 become 3 and 3, and 3 stay whole. Needs a prior
     * parseFromJson, and maxColumns must be at least 1 because it is used as a modulus.
     */
    public static ArrayList<StatCategory> getStatCategoriesForTable(int maxColumns)
    {
        // The cached list is reused until a new parse nulls it or a different column count is
        // asked for, so repeat calls return the same list object.
        if ( _stat_table == null || _stat_table_cols != maxColumns )
        {
            _stat_table = new ArrayList<StatCategory>();
            _stat_table_cols = maxColumns;
            for ( StatCategory s : getStatCategories() )
            {
                if ( s.GetStatDescriptions().size() > maxColumns ) {
                    int cnt = 0;
                    ArrayList<StatDescription> new_stats = new ArrayList<StatDescription>();
                    while (cnt < s.GetStatDescriptions().size()) {

                        new_stats.add(s.GetStatDescriptions().get(cnt));
                        // The chunk is closed each time it fills, and a fresh list is started so
                        // later chunks don't share storage with the one just handed to
                        // StatCategory.
                        if ( new_stats.size()%maxColumns == 0) {
                            StatCategory newStatCat = new StatCategory(s.getStatCategoryId(),s.getCategoryName(),s.getDisplayOrder(),new_stats);
                            _stat_table.add(newStatCat);
                            new_stats = new ArrayList<StatDescription>();
                        }

                        cnt++;
                    }
                    // When the count isn't a multiple of maxColumns, the leftover descriptions
                    // form a last, shorter chunk.
                    if ( new_stats.size() > 0 ) {
                        StatCategory newStatCat = new StatCategory(s.getStatCategoryId(),s.getCategoryName(),s.getDisplayOrder(),new_stats);
                        _stat_table.add(newStatCat);
                    }
                }
                else
                {
                    _stat_table.add(s);
                }

            }
            return _stat_table;
        }

        return _stat_table;
    }

    /**
     * Returns null for a roster id that was not in the last parsed rosterIdToName map.
     */
    public static String getPlayerName(long rosterId)
    {
        return players.get(rosterId);
    }

    public static HashMap<Long, String> getPlayers() {
        return players;
    }

    /**
     * Requests stats for one team within the current portal and parses them into the shared static
     * state.
     */
    public static Stats getTeamStats(long teamId)
    {
        Api api = new ApiMts(MTS_GET_TEAM_STATS_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("team_id", Long.toString(teamId));

        JsonObject jsonResp = (JsonObject) api.downloadAsJsonObject();
        if ( jsonResp == null ) return null;

        return parseFromJson(jsonResp);
    }

    /**
     * Builds the stats-list request shared by getSportStats and getSportStatsMin. Both send
     * identical portal, gender, level and sport parameters and differ only in how the reply is
     * parsed.
     */
    private static JsonObject getSportStatsJson(long sportId, int gender, int level)
    {
        Api api = new ApiMts(MTS_GET_STATS_LIST_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("gender", Integer.toString(gender));
        api.addParam("level", Integer.toString(level));
        api.addParam("sport", Long.toString(sportId));

        return (JsonObject) api.downloadAsJsonObject();
    }

    public static Stats getSportStats(long sportId, int gender, int level)
    {
        JsonObject jsonResp = getSportStatsJson(sportId,gender,level);
        if (jsonResp == null ) return null;

        return parseFromJson(jsonResp);
    }

    /**
     * Sends the same request as getSportStats, but builds an independent StatsMin and leaves the
     * static fields untouched.
     */
    public static StatsMin getSportStatsMin(long sportId, int gender, int level)
    {
        JsonObject jsonResp = getSportStatsJson(sportId,gender,level);
        if (jsonResp == null ) return null;

        return parse(jsonResp);
    }



    /**
     * Fetches one player's season and per-event stats; unlike the other requests it sends no
     * portal id.
     */
    public static StatsMin getPlayerStatsMin(long playerId)
    {
        Api api = new ApiMts(PLAYER_STATS, false);
        api.addParam("player_id", playerId);

        JsonObject jsonResp = (JsonObject) api.downloadAsJsonObject();
        if (jsonResp == null ) return null;

        return parsePlayer(jsonResp);
    }

    /**
     * Reads the player reply into a StatsMin whose roster entries are the season total plus one
     * entry per event. Any exception, including a missing key, gives null. FinalizeStructure runs
     * only after every section is read, because it freezes the roster entries.
     */
    private static StatsMin parsePlayer(JsonObject json)
    {
        StatsMin resp = new StatsMin();

        try {
            // Categories here carry only stat definitions; the values come from the separate
            // rosterStats and eventStats arrays.
            for (JsonObject jo_cat : json.getJsonArray("categories")) {
                StatCategoryMin cat = new StatCategoryMin(jo_cat.getLong("id"), jo_cat.getString("name"), jo_cat.getInt("order"));

                for (JsonObject jo_stat : jo_cat.getJsonArray("statList")) {
                    cat.addStat(new Stat(jo_stat.getLong("id"), jo_stat.getString("name"), jo_stat.getString("abbrev"), jo_stat.getInt("order")));
                }

                cat.SortStats();
                resp.addCat(cat);
            }

            // all season totals belong to the player's single roster entry
            long rosterId = 0;
            for (JsonObject jo_rosterStat : json.getJsonArray("rosterStats")) {
                rosterId = jo_rosterStat.getLong("RosterId");
                resp.addRosterStat(rosterId, jo_rosterStat.getLong("StatId"), jo_rosterStat.getFloat("Value"));
            }
            // Only the last RosterId read is named. With an empty rosterStats array the id stays 0
            // and no entry exists, so addPlayerName drops the name.
            resp.addPlayerName(rosterId, "Overall");

            // per-event stats are keyed by event id
            for (JsonObject jo_eventStat : json.getJsonArray("eventStats")) {
                // Event ids go into the same roster map as the season roster id, giving one entry
                // per event beside the Overall entry.
                resp.addRosterStat(jo_eventStat.getLong("EventId"), jo_eventStat.getLong("StatId"), jo_eventStat.getFloat("Value"));
            }

            // Event names are applied only after all event stats exist, because addPlayerName
            // ignores ids that have no stats.
            JsonObject jo_idToEvent = json.getJsonObject("idToEvent");
            Iterator<String> iter = jo_idToEvent.keys();
            while (iter.hasNext()) {
                String eventId = iter.next();
                String value = jo_idToEvent.getString(eventId);

                resp.addPlayerName(Long.parseLong(eventId), value);
            }

            // rosterData and teamName are optional; the other sections throw when missing, which
            // makes the method return null.
            if ( json.has("rosterData") ) {
                JsonObject jo_rosterData = json.getJsonObject("rosterData");

                for (JsonObject jo_field : jo_rosterData.getJsonArray("Fields")) {
                    resp.addField(new PlayerField(jo_field.getLong("Id"), jo_field.getString("Label"), jo_field.getInt("ValueNumber"), jo_field.getInt("DisplayOrder")));
                }
                resp.sortFields();

                for (JsonObject jo_roster : jo_rosterData.getJsonArray("Roster")) {
                    // With several Roster entries the last image id wins, and a later value for
                    // the same ValueNumber overwrites an earlier one.
                    resp.setImageId(jo_roster.getLong("ImageId"));
                    for (JsonObject jo_value : jo_roster.getJsonArray("Values")) {
                        resp.addPlayerInfo(jo_value.getInt("ValueNumber"), jo_value.getString("Value"));
                    }
                }
            }

            if ( json.has("teamName") ) {
                resp.setTeamName(json.getString("teamName"));
            }
        }
        catch (Exception e) {
            return null;
        }

        resp.FinalizeStructure();
        return resp;
    }

    /**
     * Reads the sport stats-list reply into a StatsMin with one entry per roster id. Roster values
     * are nested under each stat inside allStats, unlike the flat arrays of the player reply.
     */
    private static StatsMin parse(JsonObject json)
    {
        StatsMin resp = new StatsMin();

        try {
            for (JsonObject jo_cat : json.getJsonArray("allStats")) {
                StatCategoryMin cat = new StatCategoryMin(jo_cat.getLong("id"), jo_cat.getString("name"), jo_cat.getInt("order"));

                for (JsonObject jo_stat : jo_cat.getJsonArray("statList")) {
                    cat.addStat(new Stat(jo_stat.getLong("id"), jo_stat.getString("name"), jo_stat.getString("abbrev"), jo_stat.getInt("order")));

                    // Values go into one roster map regardless of category, so a roster id's stats
                    // from every category merge into a single entry.
                    for (JsonObject jo_rosterStat : jo_stat.getJsonArray("rosterStats")) {
                        resp.addRosterStat(jo_rosterStat.getLong("RosterId"), jo_rosterStat.getLong("StatId"), jo_rosterStat.getFloat("Value"));
                    }
                }

                cat.SortStats();
                resp.addCat(cat);
            }

            // Names and then player details are applied only after every value is loaded, since
            // both updates skip roster ids that have no entry yet.
            JsonObject jo_rosterIdToName = json.getJsonObject("rosterIdToName");
            Iterator<String> iter = jo_rosterIdToName.keys();
            while (iter.hasNext()) {
                String rosterId = iter.next();
                String value = jo_rosterIdToName.getString(rosterId);

                resp.addPlayerName(Long.parseLong(rosterId), value);
            }

            JsonObject jo_rosterIdToPlayer = json.getJsonObject("rosterIdToPlayer");
            Iterator<String> iterPlayer = jo_rosterIdToPlayer.keys();
            while (iterPlayer.hasNext()) {
                String rosterId = iterPlayer.next();
                JsonObject jo_player = jo_rosterIdToPlayer.getJsonObject(rosterId);

                resp.updatePlayer(Long.parseLong(rosterId), jo_player.getLong("imageId"), jo_player.getLong("teamId"), jo_player.getString("teamName"));
            }
        }
        catch (Exception e) {
            // Any exception discards the partly built result.
            return null;
        }

        resp.FinalizeStructure();
        return resp;
    }

    /**
     * Rebuilds the shared static state from either of two reply shapes. In the nested shape,
     * allStats lists categories that contain stats, which contain roster values. In the flat
     * shape, rosterStats, statDescList and catList are separate arrays joined by stat id and
     * category id. The returned Stats holds no data; on a JSONException null is returned.
     */
    public static Stats parseFromJson(JSONObject json) {
        if (json == null) return null;
        // State is reset before parsing and the table cache is dropped, so a failed parse leaves
        // new, partly filled fields rather than the previous result.
        _stat_cat = new ArrayList<StatCategory>();
        players = new HashMap<Long, String>();
        _stat_table = null;

        Stats resp = null;

        try {
            if ( json.has("allStats") ) {
                JSONArray ja_main = json.getJSONArray("allStats");

                resp = new Stats();
                for (int i = 0; i < ja_main.length(); i++) {
                    JSONObject jo_cat = ja_main.getJSONObject(i);

                    long catId = jo_cat.getLong("id");
                    String catName = jo_cat.getString("name");
                    int catOrder = jo_cat.getInt("order");

                    JSONArray ja_statList = jo_cat.getJSONArray("statList");
                    ArrayList<StatDescription> alsd = new ArrayList<StatDescription>();

                    for (int s = 0; s < ja_statList.length(); s++) {
                        JSONObject jo_stat = ja_statList.getJSONObject(s);

                        long statId = jo_stat.getLong("id");
                        String statName = jo_stat.getString("name");
                        String abbrevName = jo_stat.getString("abbrev");
                        int statOrder = jo_stat.getInt("order");

                        JSONArray ja_rosterStats = jo_stat.getJSONArray("rosterStats");
                        ArrayList<RosterStat> rsList = new ArrayList<RosterStat>();

                        for (int r = 0; r < ja_rosterStats.length(); r++) {
                            JSONObject jo_rosterStat = ja_rosterStats.getJSONObject(r);

                            long id = jo_rosterStat.getLong("Id");
                            long rosterId = jo_rosterStat.getLong("RosterId");
                            long statId2 = jo_rosterStat.getLong("StatId");
                            // Read with getDouble, so any fractional part of Value is kept when it
                            // is stored as a float.
                            float value = (float) jo_rosterStat.getDouble("Value");

                            RosterStat rosterStat = new RosterStat(id, rosterId, statId2, value);
                            rsList.add(rosterStat);
                        }

                        Collections.sort(rsList); // sort roster_stats high to low
                        Collections.reverse(rsList);

                        StatDescription statDesc = new StatDescription(statId, statName, abbrevName, statOrder, rsList);
                        alsd.add(statDesc);
                    }

                    // Descriptions within each category, and then the categories themselves, are
                    // sorted by their natural ordering.
                    Collections.sort(alsd);

                    StatCategory statCat = new StatCategory(catId, catName, catOrder, alsd);
                    _stat_cat.add(statCat);
                }

                Collections.sort(_stat_cat); // sort the cat's by order
            }
            else {
                // Flat shape: roster values are first grouped by StatId, so each description can
                // pick up its list with one lookup.
                JSONArray ja_rosterStats = json.getJSONArray("rosterStats");

                HashMap<Long, ArrayList<RosterStat>> rsMap = new HashMap<Long, ArrayList<RosterStat>>();

                for (int i = 0; i < ja_rosterStats.length(); i++) {
                    JSONObject jo_rosterStat = ja_rosterStats.getJSONObject(i);

                    long id = jo_rosterStat.getLong("Id");
                    long rosterId = jo_rosterStat.getLong("RosterId");
                    long statId = jo_rosterStat.getLong("StatId");
                    float value = (float) jo_rosterStat.getDouble("Value");

                    RosterStat rosterStat = new RosterStat(id, rosterId, statId, value);

                    if (rsMap.containsKey(statId) == false) {
                        rsMap.put(statId, new ArrayList<RosterStat>());
                    }

                    ArrayList<RosterStat> rsList = rsMap.get(statId);
                    rsList.add(rosterStat);
                }

                JSONArray ja_statDescList = json.getJSONArray("statDescList");

                HashMap<Long, ArrayList<StatDescription>> sdMap = new HashMap<Long, ArrayList<StatDescription>>();

                for (int i = 0; i < ja_statDescList.length(); i++) {
                    JSONObject jo_statDesc = ja_statDescList.getJSONObject(i);

                    long id = jo_statDesc.getLong("Id");
                    String displayName = jo_statDesc.getString("DisplayName");
                    String abbrevName = jo_statDesc.getString("AbbrevName");
                    Boolean isTeam = jo_statDesc.getBoolean("IsTeam");
                    int displayOrder = jo_statDesc.getInt("DisplayOrder");
                    long categoryId = jo_statDesc.getLong("CategoryId");

                    // A description with no values gets a null list, not an empty one.
                    ArrayList<RosterStat> rsList = null;
                    if (rsMap.containsKey(id)) {
                        rsList = rsMap.get(id);
                    }

                    // Unlike the nested shape, the flat shape keeps IsTeam and CategoryId on each
                    // description and does not sort the roster values.
                    StatDescription statDesc = new StatDescription(id, displayName, abbrevName, displayOrder, isTeam, categoryId, rsList);

                    if (sdMap.containsKey(categoryId) == false) {
                        ArrayList<StatDescription> sdList = new ArrayList<StatDescription>();
                        sdMap.put(categoryId, sdList);
                    }

                    ArrayList<StatDescription> sdList = sdMap.get(categoryId);
                    sdList.add(statDesc);
                }

                // Each catList entry picks up the descriptions grouped under its Id. Descriptions
                // whose CategoryId matches no category are left out, and a category with no
                // descriptions gets a null list.
                JSONArray ja_catList = json.getJSONArray("catList");

                if (ja_catList != null) {
                    resp = new Stats();
                    for (int i = 0; i < ja_catList.length(); i++) {
                        JSONObject jo_cat = ja_catList.getJSONObject(i);

                        long id = jo_cat.getLong("Id");
                        String displayName = jo_cat.getString("DisplayName");
                        int displayOrder = jo_cat.getInt("DisplayOrder");

                        ArrayList<StatDescription> sdList = null;

                        if (sdMap.containsKey(id)) {
                            sdList = sdMap.get(id);
                            Collections.sort(sdList); // sort stat desc's low to high
                        }

                        StatCategory statCat = new StatCategory(id, displayName, displayOrder, sdList);
                        _stat_cat.add(statCat);
                    }

                    Collections.sort(_stat_cat); // sort the cat's by order
                }
            }

            // rosterIdToName is read for both shapes; its keys are roster ids written as decimal
            // strings.
            JSONObject jo_rosterIdToName = json.getJSONObject("rosterIdToName");

            if ( jo_rosterIdToName == null ) return null;

            Iterator<String> iter = jo_rosterIdToName.keys();
            while (iter.hasNext()) {
                String rosterId = iter.next();
                String value = jo_rosterIdToName.getString(rosterId);

                // A non-numeric key throws NumberFormatException, which the JSONException handler
                // does not catch, so it propagates out of this method.
                players.put(Long.parseLong(rosterId), value);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return resp;
    }
}
