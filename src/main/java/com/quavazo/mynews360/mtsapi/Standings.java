package com.quavazo.mynews360.mtsapi;

import androidx.collection.LongSparseArray;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.CoherentStanding;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.TeamStanding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Standings response combining portal standings, team standings and the id-to-team and
 * id-to-league lookup tables.
 */
public class Standings {
    private static final String TAG = "===Standings===";

    // api path parts:
    private static final String STANDING_PATH = "portal/standings/list/";

    // lists and maps consumed from service:
    private ArrayList<TeamStanding> mTeamStandings;
    private ArrayList<PortalStanding> mPortalStandings;
    private LongSparseArray<TeamSearchItem> mTeamLookup;
    private LongSparseArray<String> mLeagueNameLookup;

    public Standings() {
        mTeamStandings = new ArrayList<>();
        mPortalStandings = new ArrayList<>();
        mTeamLookup = new LongSparseArray<>();
        mLeagueNameLookup = new LongSparseArray<>();
    }

    public static Standings parse(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        Standings result = new Standings();

        ArrayList<TeamStanding> teamStandings = new ArrayList<>();
        ArrayList<PortalStanding> portalStandings = new ArrayList<>();
        LongSparseArray<TeamSearchItem> teams = new LongSparseArray<>();
        LongSparseArray<String> leagues = new LongSparseArray<>();

        try {
            // Any missing array or object, or a key that is not a number, makes the whole response
            // parse to null.
            teamStandings = TeamStanding.parse(obj.getJSONArray("Standings"));
            portalStandings = PortalStanding.parse(obj.getJSONArray("PortalStandings"));
            JSONObject jTeams = obj.getJSONObject("IdToTeam");
            {

                Iterator<String> iter = jTeams.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Keys are JSON object keys, so team and league ids arrive as strings and are
                    // parsed to longs.
                    teams.append(Long.parseLong(key), TeamSearchItem.fromJson(jTeams.getJSONObject(key)));
                }
            }
            JSONObject jLeagues = obj.getJSONObject("IdToLeague");
            {
                Iterator<String> iter = jLeagues.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    leagues.append(Long.parseLong(key), jLeagues.getString(key));
                }
            }
        } catch (Exception e) {
            return null;
        }

        result.mTeamStandings = teamStandings;
        result.mPortalStandings = portalStandings;
        result.mTeamLookup = teams;
        result.mLeagueNameLookup = leagues;

        return result;
    }

    /**
     *
     * @return ArrayList of coherent standings. If null is returned it might be an error.
     */
    public static ArrayList<CoherentStanding> getStandings(FilterGender gender, int level, long sportId) {
        // Response object:
        ArrayList<CoherentStanding> standings = null;

        // get standings object and convert to a coherent standings list:
        // (might be null on error but will not be when empty)
        Api api = new ApiMts(STANDING_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("gender", gender.getIntValue());
        api.addParam("level", level);
        api.addParam("sport", sportId);

        try {
            JSONObject portalList = api.downloadAsJsonObject();
            // A failed download or parse makes s null; the resulting exception is caught below and
            // null is returned.
            Standings s = Standings.parse(portalList);

            standings = new ArrayList<>();

            ArrayList<Long> portalStandingIds = new ArrayList<>();

            // Portal standings are added first, and their team ids are recorded so that team
            // standings for the same teams are not added twice.
            for (PortalStanding t : s.mPortalStandings) {
                // skip standings without any played games
                if ((t.getAllWin() != 0) || (t.getAllLoss() != 0) || (t.getAllTie() != 0)) {
                    // League name comes from the lookup table; a league id missing from it yields
                    // null.
                    standings.add(new CoherentStanding(t, s.mLeagueNameLookup.get(t.getLeagueId())));
                    portalStandingIds.add(t.getTeamId());
                }
            }

            // Add Standing via teams only when there are no Standing tag on current list:
            for (TeamStanding t : s.mTeamStandings) {
                if (((t.getAllWin() != 0) || (t.getAllLoss() != 0) || (t.getAllTie() != 0)) &&
                        !portalStandingIds.contains(t.getTeamId())) {
                    standings.add(new CoherentStanding(t, s.mTeamLookup.get(t.getTeamId())));
                }
            }

            // Now sort standings
            // return -1 means that firstObject should come before secondObject
            Collections.sort(standings, new Comparator<CoherentStanding>() {
                @Override
                public int compare(CoherentStanding left, CoherentStanding right) {
                    // first compare the league names
                    int compareResult = left.getLeagueName().compareTo(right.getLeagueName());
                    if (compareResult != 0) return compareResult;

                    // second compare the total standing numbers
                    // we want descending order (which is why i switched up left & right)
                    return right.getOverAllScore().compareTo(left.getOverAllScore());
                }
            });
        } catch (Exception e) {
            Utils.log_e(TAG, e.getMessage() + "", false);
            return null;
        }
        return standings;
    }
}
