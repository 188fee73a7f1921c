/*
 * Holds the fields shared by portal events and turns them into display text. A subclass creates an
 * empty instance and passes it to parseFromJson, which fills only the keys present in the JSON
 * object; the subclass then reads its own keys. The display methods depend on mIsScore: true shows
 * the period and final scores, false shows the start time with blank finals, and null decides by
 * whether either final is above zero. Date and time text comes from the static formatters applied
 * to the start date's Calendar.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.EventType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventBase {
    private static final String TAG = ":EventBase:";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm aa");

    /**
     * Formats only the 24-hour time of day with seconds, so a start stored at exactly midnight
     * reads as 00:00:00, which timeIsTba treats as a time not yet announced.
     */
    public static final SimpleDateFormat DATE_TBA_CHECK_FORMAT = new SimpleDateFormat("HH:mm:ss");
    protected long              mId;
    protected int               mSportId;
    protected String            mPeriod;
    protected String            mTime;
    protected boolean           mStarted;
    protected boolean           mHalftime;
    protected boolean           mFinished;
    protected boolean           mExcludeStanding;
    protected int               mHomeFinal;
    protected int               mAwayFinal;
    /**
     * These start empty so parseFromJson can append to them; a parsed object with no score arrays
     * keeps empty lists rather than null.
     */
    protected ArrayList<Integer> mHomeScores = new ArrayList<Integer>();
    protected ArrayList<Integer> mAwayScores = new ArrayList<Integer>();
    protected MtsDate           mStartDate;
    protected int mWinCondition;
    /**
     * Three states steer display: true for a score view, false for a schedule view, and null when
     * the caller does not say, in which case the final values decide.
     */
    protected Boolean mIsScore = false;

    // urls
    protected static final String MTS_TEAM_SCORES_FEED_PATH = "user/teams/scores/?";
    protected static final String MTS_PORTAL_SCORES_FEED_PATH = "portal/events/page/?";
    protected static final String MTS_PORTAL_SCORES_LOGGED_FEED_PATH = "portal/scores/get/?";
    protected static final String MTS_PORTAL_EVENTSCOVERAGELIST = "portal/events/device/?";
    protected static final String MTS_PORTAL_EVENTCOVERAGEPIN = "portal/schools/code";

    protected EventBase() {

    }

    protected EventBase(long id, int sportId, String period, String time, boolean started, boolean halftime,
                        boolean finished, boolean excludeStanding, int homeFinal, int awayFinal,
                        ArrayList<Integer> homeScores, ArrayList<Integer> awayScores, MtsDate startDate, int winCondition, Boolean isScore) {
        mId = id;
        mSportId = sportId;
        mPeriod = period;
        mTime = time;
        mStarted = started;
        mHalftime = halftime;
        mFinished = finished;
        mExcludeStanding = excludeStanding;
        mHomeFinal = homeFinal;
        mAwayFinal = awayFinal;
        mHomeScores = homeScores;
        mAwayScores = awayScores;
        mStartDate = startDate;
        mWinCondition = winCondition;
        mIsScore = isScore;
    }

    /**
     * Fills e in place and returns it, or returns null when jo is null or when a present key holds
     * a value of the wrong type, since the typed getters then throw JSONException. Keys absent
     * from jo leave the current field value untouched, so a subclass can call this first and read
     * its own keys afterwards.
     */
    protected static EventBase parseFromJson(EventBase e, JSONObject jo, Boolean isScore) {
        if (jo == null) return null;

        try {
            JSONArray ja;
            e.mIsScore = isScore;

            if (jo.has("Id")) e.mId = jo.getLong("Id");
            if (jo.has("SportId")) e.mSportId = jo.getInt("SportId");
            if (jo.has("Period")) {
                e.mPeriod = jo.getString("Period");
                // A period of final in any letter case is stored as F, so getDisplayTime shows F
                // plus its cardinal text instead of the full word.
                if (e.mPeriod.equalsIgnoreCase("final")) e.mPeriod = "F";
            }
            if (jo.has("Time")) e.mTime = jo.getString("Time");
            if (jo.has("Started")) e.mStarted = jo.getBoolean("Started");
            if (jo.has("Halftime")) e.mHalftime = jo.getBoolean("Halftime");
            if (jo.has("Finished")) e.mFinished = jo.getBoolean("Finished");
            if (jo.has("ExcludeStanding")) e.mExcludeStanding = jo.getBoolean("ExcludeStanding");
            if (jo.has("HomeFinal")) e.mHomeFinal = jo.getInt("HomeFinal");
            if (jo.has("AwayFinal")) e.mAwayFinal = jo.getInt("AwayFinal");
            if (jo.has("HomeScores")) {
                ja = jo.getJSONArray("HomeScores");

                // Values are appended to whatever the list already holds; parsing into a fresh
                // object starts from the empty lists set at construction.
                for (int i = 0; i < ja.length(); ++i) {
                    e.mHomeScores.add(ja.getInt(i));
                }
            }
            if (jo.has("AwayScores")) {
                ja = jo.getJSONArray("AwayScores");

                for (int i = 0; i < ja.length(); ++i) {
                    e.mAwayScores.add(ja.getInt(i));
                }
            }

            if (jo.has("StartDate")) {
                JSONObject jo2 = jo.getJSONObject("StartDate");

                // The Calendar starts at the current moment and keeps it when Date is absent or
                // fails to parse with MyNewsApp.DATE_FORMAT, so the event then shows today's date
                // and the current time.
                Calendar cal = Calendar.getInstance();
                String dateString = "";

                if(jo2.has("Date")){
                    dateString = jo2.getString("Date");
                    try {
                        cal.setTime(MyNewsApp.DATE_FORMAT.parse(dateString));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }

                String timeZone = "";

                if(jo2.has("ZoneId")){
                    timeZone = jo2.getString("ZoneId");
                }

                e.mStartDate = new MtsDate(dateString, timeZone, cal);
            } else {
                e.mStartDate = new MtsDate("","", null);
            }

            if(jo.has("WinCondition")){
                e.mWinCondition = jo.getInt("WinCondition");
            }
        } catch (JSONException ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), false);
            return null;
        }

        return e;
    }

    public long getId() {
        return mId;
    }
    public int getSportId() {
        return mSportId;
    }
    public String getPeriod() {
        return mPeriod;
    }
    public String getTime() {
        return mTime;
    }
    public boolean hasStarted() {
        return mStarted;
    }
    public boolean isHalftime() {
        return mHalftime;
    }
    public boolean hasFinished() {
        return mFinished;
    }
    public boolean excludeStanding() {
        return mExcludeStanding;
    }

    /**
     * With mIsScore null, a final is hidden only when both sides are zero, matching when
     * getDisplayTime shows the period.
     */
    public String getHomeFinal() {
        // Example: mIsScore true with finals 0 and 0 gives 0, mIsScore false with 3 and 1 gives an
        // empty string, and mIsScore null with 0 and 2 gives 0.
        if(mIsScore == null && (mHomeFinal == 0 && mAwayFinal == 0))
            return "";

        if(mIsScore != null && mIsScore == false)
            return "";

        return mHomeFinal+"";
    }

    public String getAwayFinal() {
        if(mIsScore == null && (mHomeFinal == 0 && mAwayFinal == 0))
            return "";

        if(mIsScore != null && mIsScore == false)
            return "";

        return mAwayFinal+"";
    }
    public ArrayList<Integer> getHomeScores() {
        return mHomeScores;
    }
    public ArrayList<Integer> getAwayScores() {
        return mAwayScores;
    }
    public MtsDate getStartDate() {
        return mStartDate;
    }

    /**
     * Reports an unannounced time by convention, when the start Calendar's time of day formats to
     * 00:00:00; a real start at midnight is therefore also shown as TBA.
     */
    public boolean timeIsTba(){
        return DATE_TBA_CHECK_FORMAT.format(getStartDate().getCalendar().getTime()).equals("00:00:00");
    }

    public String getDisplayDateTime() {
        return getDisplayDate() + " " + getDisplayTime();
    }
    public String getDisplayDate() {
        return DATE_FORMAT.format(getStartDate().getCalendar().getTime());
    }
    public String getDisplayTime() {
        String time;

        // show the period when this is a score, or when unknown but a final score exists
        if ((mIsScore == null && ((mAwayFinal > 0) || (mHomeFinal > 0))) || (mIsScore != null && mIsScore)) {
            // The period text is shown instead of a clock time, and a half time label in either
            // spelling is shortened to Half.
            time = mPeriod;

            if (time.toLowerCase().equals("half time") || time.toLowerCase().equals("halftime")) {
                time = "Half";
            }

            // The suffix is computed from the unmodified mPeriod, so for a half time period it
            // depends on the original spelling rather than on Half.
            time += Utils.getCardinal(mPeriod);
        } else {
            // Schedule view: a midnight start shows TBA, and any other start shows its clock time
            // from TIME_FORMAT, for example 7:30 PM.
            if(timeIsTba()) {
                time = "TBA";
            }else{
                time = TIME_FORMAT.format(getStartDate().getCalendar().getTime());
            }
        }

        return time;
    }

    public boolean isScore(){
        return mIsScore;
    }

    public int getWinCondition() { return mWinCondition; }

    public abstract EventType getType();
}
