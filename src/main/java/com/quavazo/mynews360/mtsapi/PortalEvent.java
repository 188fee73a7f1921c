/*
 * Fetches portal events through ApiMts, turns the JSON arrays into PortalEvent objects and filters
 * them into score and schedule lists. Each public fetch builds a request with addParam, downloads
 * a JSON array and hands it to the array parser. That parser runs EventBase.parseFromJson and then
 * the portal-key parser on a new object for each element. The isScore argument passed down these
 * calls sets the display mode on every parsed event. filterScores and filterSchedules then prune
 * the list against the current time, and FilteredResults carries the pruned list with the count
 * before pruning.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.EventType;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalEvent extends EventBase implements Comparable<PortalEvent> {
    private static final String     TAG = ":PortEvent:";

    private String 	            mName;
    private long 	            mPortalId;
    private long 	            mHomeTeamId;
    private long 	            mAwayTeamId;
    private long 	            mHomeEventId;
    private long 	            mAwayEventId;
    private String  	        mHomeTeam;
    private String              mAwayTeam;
    private long 	            mLeagueId;
    private int 	            mLevelId;
    private FilterGender        mGender;
    private String  	        mRecap;
    private int 	            mTotalRows;
    private boolean             mIsMasterEvent;
    private boolean             mHasLiveCoverage;

    /**
     * Used only by the array parser, which fills the new object through parseFromJson.
     */
    private PortalEvent() {
    }

    /**
     * Pairs a filtered list with UnfilteredSize, the number of events downloaded before filtering,
     * so an empty server answer can be told apart from one the filter emptied.
     */
    public static class FilteredResults {
        public ArrayList<PortalEvent> Results;
        public int UnfilteredSize;
    }

    public PortalEvent(String mName, long mPortalId, long mHomeTeamId, long mAwayTeamId, long mHomeEventId, long mAwayEventId, String mHomeTeam, String mAwayTeam, long mLeagueId, int mLevelId, int gender, String mRecap, int mTotalRows, boolean mIsMasterEvent, boolean mHasLiveCoverage, long id, int sportId, String period, String time, boolean started, boolean halftime, boolean finished, boolean excludeStanding, int homeFinal, int awayFinal, ArrayList<Integer> homeScores, ArrayList<Integer> awayScores, MtsDate startDate, int winCondition, boolean isScore) {
        super(id, sportId, period, time, started, halftime, finished, excludeStanding, homeFinal, awayFinal, homeScores, awayScores, startDate, winCondition, isScore);

        this.mName = mName;
        this.mPortalId = mPortalId;
        this.mHomeTeamId = mHomeTeamId;
        this.mAwayTeamId = mAwayTeamId;
        this.mHomeEventId = mHomeEventId;
        this.mAwayEventId = mAwayEventId;
        this.mHomeTeam = mHomeTeam;
        this.mAwayTeam = mAwayTeam;
        this.mLeagueId = mLeagueId;
        this.mLevelId = mLevelId;

        // gender is read as an ordinal of FilterGender; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        this.mGender = FilterGender.values()[gender];

        this.mRecap = mRecap;
        this.mTotalRows = mTotalRows;
        this.mIsMasterEvent = mIsMasterEvent;
        this.mHasLiveCoverage = mHasLiveCoverage;
    }

    /**
     * Runs the shared base parse first and then reads the portal keys into the same object; the
     * base returns the object it was given, so the cast holds for non-null results.
     */
    private static PortalEvent parseFromJson(PortalEvent e, JSONObject jo, Boolean isScore) {
        if (e == null || jo == null)  return null;
        // The base parser may return null on bad JSON, and so does this one then.
        e = (PortalEvent)EventBase.parseFromJson(e, jo, isScore);
        if (e == null) return null;

        try {
            if (jo.has("Name")) e.mName = jo.getString("Name");
            if (jo.has("PortalId")) e.mPortalId = jo.getLong("PortalId");
            if (jo.has("HomeTeamId")) e.mHomeTeamId = jo.getLong("HomeTeamId");
            if (jo.has("AwayTeamId")) e.mAwayTeamId = jo.getLong("AwayTeamId");
            if (jo.has("HomeEventId")) e.mHomeEventId = jo.getLong("HomeEventId");
            if (jo.has("AwayEventId")) e.mAwayEventId = jo.getLong("AwayEventId");
            if (jo.has("HomeTeam")) e.mHomeTeam = jo.getString("HomeTeam");
            if (jo.has("AwayTeam")) e.mAwayTeam = jo.getString("AwayTeam");
            if (jo.has("LeagueId")) e.mLeagueId = jo.getLong("LeagueId");
            if (jo.has("Level")) e.mLevelId = jo.getInt("Level");
            // Same ordinal lookup as the constructor; ArrayIndexOutOfBoundsException is not a
            // JSONException, so an out-of-range Gender escapes this method instead of producing
            // null.
            if (jo.has("Gender")) e.mGender = FilterGender.values()[jo.getInt("Gender")];
            if (jo.has("Recap")) e.mRecap = jo.getString("Recap");
            if (jo.has("TotalRows")) e.mTotalRows = jo.getInt("TotalRows");
            if (jo.has("IsMasterEvent")) e.mIsMasterEvent = jo.getBoolean("IsMasterEvent");
            if (jo.has("HasLiveCoverage")) e.mHasLiveCoverage = jo.getBoolean("HasLiveCoverage");
        } catch(JSONException ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), false);
            return null;
        }

        return e;
    }

    /**
     * Elements whose own parse fails are skipped, but a non-object element makes getJSONObject
     * throw, and the whole call then returns null.
     */
    private static ArrayList<PortalEvent> parseFromJson(JSONArray ja, boolean isSorted, Boolean isScore) {
        if (ja == null) return null;
        ArrayList<PortalEvent> es = new ArrayList<PortalEvent>();

        try {
            for (int i = 0; i < ja.length(); ++i) {
                JSONObject jo  = ja.getJSONObject(i);
                // A null from the single-object parser is skipped, so the list holds no null
                // entries.
                PortalEvent e = parseFromJson(new PortalEvent(), jo, isScore);
                if (e != null) es.add(e);
            }
        } catch (JSONException ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), false);
            return null;
        }

        return es;

    }

    /**
     * Passes a null isScore, so each event's display falls back to whether either final score is
     * above zero.
     */
    public static ArrayList<PortalEvent> getEventsCoverageList(Calendar start, Calendar end) {
        Api api = new ApiMts(MTS_PORTAL_EVENTSCOVERAGELIST, false);
        // Dates are sent as two-digit month, day and year separated by hyphens.
        SimpleDateFormat sf = new SimpleDateFormat("MM-dd-yy");

        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("device", Device.getDeviceId());
        api.addParam("start", sf.format(start.getTime()));
        api.addParam("end", sf.format(end.getTime()));
        JsonArray ja = api.downloadAsJsonArray();
        if (ja == null) return null;

        return parseFromJson(ja, true, null);
    }


    /**
     * Returns true only when downloadAsJsonObject gives a non-null result; the contents of the
     * response are not inspected.
     */
    public static boolean checkPin(String pin) {
        Api api = new ApiMts(MTS_PORTAL_EVENTCOVERAGEPIN, true);

        api.addParam("device", Device.getDeviceId());
        api.addParam("type", "Android");

        if(User.getUserId() == -1){
            api.addParam("user_id", 0);
        }else{
            api.addParam("user_id", User.getUserId());
        }

        api.addParam("code", pin);
        return api.downloadAsJsonObject() != null;
    }

    /**
     * Returns null without any request when no user is signed in, and null when the download
     * fails; a returned list can be empty.
     */
    public static ArrayList<PortalEvent> getMyTeamEvents(Calendar start, Calendar end, boolean isScore) {
        if (!User.isSignedIn()) return null;

        Api api = new ApiMts(MTS_TEAM_SCORES_FEED_PATH, false);

        SimpleDateFormat sf = new SimpleDateFormat("MM-dd-yy");

        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("user_id", User.getUserId());
        api.addParam("start", sf.format(start.getTime()));
        api.addParam("end", sf.format(end.getTime()));
        JsonArray ja = api.downloadAsJsonArray();
        if (ja == null) return null;

        return parseFromJson(ja, true, isScore);
    }

    /**
     * Unlike the schedule list, the score list is sorted latest first before filtering, and the
     * filter keeps that order; UnfilteredSize is dropped because only the list is returned.
     */
    public static ArrayList<PortalEvent> getMyTeamScores() {
        FilteredResults fr = new FilteredResults();
        ArrayList<PortalEvent> es = getMyTeamEvents(PortalSettings.getScoresStart(), PortalSettings.getScoresEnd(), true);

        if (es == null) return null;

        fr.Results = es;
        fr.UnfilteredSize = es.size();

        Collections.sort(fr.Results);

        return filterScores(fr).Results;
    }

    /**
     * Keeps the server's order, and the events are requested with isScore false so they display
     * start times.
     */
    public static ArrayList<PortalEvent> getMyTeamSchedules() {
        FilteredResults fr = new FilteredResults();
        ArrayList<PortalEvent> es = getMyTeamEvents(PortalSettings.getSchedulesStart(), PortalSettings.getSchedulesEnd(), false);

        if (es == null) return null;

        fr.Results = es;
        fr.UnfilteredSize = es.size();
        return filterSchedules(fr).Results;
    }

    public static FilteredResults getPortalSchedules(int from, int to, long sportId, int gender) {
        FilteredResults fr = new FilteredResults();
        ArrayList<PortalEvent> es = getPortalEvents(PortalSettings.getSchedulesStart(), PortalSettings.getSchedulesEnd(), from, to, sportId, gender, false, false);

        if (es == null) return null;

        fr.Results = es;
        fr.UnfilteredSize = es.size();

        return filterSchedules(fr);
    }

    /**
     * Keeps an event only when MtsDate.getCalendarDate of its start is not before that of now, and
     * its start is either not earlier than now or has a TBA time. Example: at 3 PM a same-day
     * event at 7 PM stays, one at 1 PM is dropped, and a TBA event stays.
     */
    private static FilteredResults filterSchedules(FilteredResults fr) {
        ArrayList<PortalEvent> temp = new ArrayList<PortalEvent>();
        ArrayList<PortalEvent> es = fr.Results;

        Calendar now = Calendar.getInstance();
        Calendar cal = MtsDate.getCalendarDate(now);

        for (int i=0;i<es.size();++i) {
            Calendar nextEventDate = es.get(i).getStartDate().getCalendar();
            Calendar curEventDate = MtsDate.getCalendarDate(nextEventDate);

            if(curEventDate.compareTo(cal) >= 0){
                // The TBA check is needed because a TBA start is stored at midnight, which is
                // earlier than now on the same day and would otherwise drop the event.
                if(es.get(i).timeIsTba() || nextEventDate.compareTo(now) >= 0) {
                    temp.add(es.get(i));
                }
            }
        }

        fr.Results = temp;
        return fr;
    }

    /**
     * Requests the events in descending order and with isScore true, so each event shows its
     * period and final numbers.
     */
    public static FilteredResults getPortalScores(int from, int to, long sportId, int gender) {
        FilteredResults fr = new FilteredResults();
        ArrayList<PortalEvent> es = getPortalEvents(PortalSettings.getScoresStart(), PortalSettings.getScoresEnd(), from, to, sportId, gender, true, true);

        if (es == null) return null;

        fr.Results = es;
        fr.UnfilteredSize = es.size();

        return filterScores(fr);
    }

    /**
     * Keeps an event when any one of these holds, checked in order: its start is not after now, it
     * has started, its period is non-empty, or a score on either side is above zero. Example: a
     * future event, not started, with an empty period, home [0, 0] and away [0, 2] is kept at the
     * away check; with all scores 0 it is dropped.
     */
    private static FilteredResults filterScores(FilteredResults fr) {
        ArrayList<PortalEvent> temp = new ArrayList<PortalEvent>();
        ArrayList<PortalEvent> es = fr.Results;
        Calendar cal= Calendar.getInstance();

        for (int i=0;i<es.size();++i) {
            if (es.get(i).getStartDate().getCalendar().compareTo(cal) <= 0) {
                temp.add(es.get(i));
                continue;
            }

            if (es.get(i).hasStarted()) {
                temp.add(es.get(i));
                continue;
            }

            if (es.get(i).getPeriod().length() > 0) {
                temp.add(es.get(i));
                continue;
            }

            // score tracks the largest value seen, starting at 0, so only positive entries count;
            // it is still 0 when the away loop begins, since any positive home value has already
            // kept the event.
            int score = 0;

            for (int hs=0;hs<es.get(i).getHomeScores().size();++hs) {
                if (es.get(i).getHomeScores().get(hs) > score)
                    score = es.get(i).getHomeScores().get(hs);
            }

            if (score != 0) {
                temp.add(es.get(i));
                continue;
            }

            for (int as=0;as<es.get(i).getAwayScores().size();++as) {
                if (es.get(i).getAwayScores().get(as) > score)
                    score = es.get(i).getAwayScores().get(as);
            }

            if (score != 0) {
                temp.add(es.get(i));
                continue;
            }
        }

        fr.Results = temp;
        return fr;
    }

    /**
     * Builds one request from the date range, the from and to bounds, sport, default team level
     * and gender; returns null on a failed download, otherwise the parsed list, which may be
     * empty.
     */
    public static ArrayList<PortalEvent> getPortalEvents(Calendar start, Calendar end, int from, int to, long sportId, int gender, boolean isSorted, boolean isScore) {
        Api api = new ApiMts(MTS_PORTAL_SCORES_FEED_PATH, false);
        TeamLevel level = TeamLevel.getDefault();
        long levelId = level == null ? 1 : level.getId();


        // The bounds are normalised so from is at least 1 and to exceeds from. Examples: 0 and 0
        // become 1 and 50; 5 and 3 become 5 and 50; 5 and 5 become 5 and 6; 3 and 10 are sent
        // unchanged.
        if (from < 1) from = 1;
        if (to < from) to = 50;
        if (to == from) ++to;

        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("start_date", Utils.formatDate(start, "MM-dd-yy"));
        api.addParam("end_date", Utils.formatDate(end, "MM-dd-yy"));
        api.addParam("sport_id", sportId);
        api.addParam("school_id", -1);
        api.addParam("league_id", -1);
        api.addParam("level_id", levelId);
        api.addParam("from", from);
        api.addParam("to", to);
        api.addParam("home_team", "");
        api.addParam("away_team", "");
        // The list is not re-sorted locally; its order is the order the server returns.
        api.addParam("desc", isSorted ? "True" : "False");
        api.addParam("show_uncovered", "True");
        api.addParam("search_type", "All");
        api.addParam("gender", gender);
        JsonArray ja = api.downloadAsJsonArray();
        if (ja == null) return null;

        return parseFromJson(ja, true, isScore);
    }

    /**
     * Puts later start dates first because the other event's getCalendarDate is compared against
     * this one's; ties compare as 0, so Collections.sort keeps their relative order.
     */
    public int compareTo(PortalEvent obj) {
        return  obj.getStartDate().getCalendarDate().compareTo(getStartDate().getCalendarDate());
    }

    public EventType getType() {
        return EventType.PORTAL;
    }


    public String getName() {
        return mName;
    }
    public long getPortalId() {
        return mPortalId;
    }
    public long getHomeTeamId() {
        return mHomeTeamId;
    }
    public long getAwayTeamId() {
        return mAwayTeamId;
    }
    public long getHomeEventId() {
        return mHomeEventId;
    }
    public long getAwayEventId() {
        return mAwayEventId;
    }
    public String getHomeTeam() {
        return mHomeTeam;
    }
    public String getAwayTeam() {
        return mAwayTeam;
    }
    public long getLeagueId() {
        return mLeagueId;
    }
    public int getLevel() {
        return mLevelId;
    }
    public FilterGender getGender() {
        return mGender;
    }
    public String getRecap() {
        return mRecap;
    }
    public Sport getSport() {
        return Sport.getSportById(getSportId(), getGender());
    }
    public int getTotalRows() {
        return mTotalRows;
    }
    public boolean isMasterEvent() {
        return mIsMasterEvent;
    }

    public boolean hasLiveCoverage() {
        return mHasLiveCoverage;
    }

    /**
     * Refreshes only the live fields from a newer copy of the same event: finals, period, clock
     * text, status flags, start date, coverage and display mode. Name, teams, league, ids and the
     * per-period score lists keep their current values, and the start date object becomes shared
     * with newData.
     */
    public void update(PortalEvent newData){
        mHomeFinal = newData.mHomeFinal;
        mAwayFinal = newData.mAwayFinal;
        mPeriod = newData.mPeriod;
        mStartDate = newData.mStartDate;
        mHasLiveCoverage = newData.mHasLiveCoverage;
        mTime = newData.mTime;
        mStarted = newData.mStarted;
        mHalftime = newData.mHalftime;
        mFinished = newData.mFinished;
        mWinCondition = newData.mWinCondition;
        mIsScore = newData.mIsScore;
    }
}
