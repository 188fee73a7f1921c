/*
 * Base for standings records: a standing id, a team id, and league and overall win, loss and tie
 * counts, plus the W-L-T strings built from them. Subclasses create an empty instance and pass it
 * to the generic parse, which fills these fields and returns the same object typed as the
 * subclass.
 */
package com.quavazo.mynews360.mtsapi;

import org.json.JSONObject;

public abstract class Standing {
    protected long mId;
    protected long mTeamId;
    protected byte mLeagueWin;
    protected byte mLeagueLoss;
    protected byte mLeagueTie;
    protected byte mAllWin;
    protected byte mAllLoss;
    protected byte mAllTie;

    public Standing() {
        mId = 0;
        mTeamId = 0;
        mLeagueWin = 0;
        mLeagueLoss = 0;
        mLeagueTie = 0;
        mAllWin = 0;
        mAllLoss = 0;
        mAllTie = 0;
    }

    /**
     * Returns null if either argument is null. All eight keys are read before any field is
     * written, so a missing key leaves result untouched and returns null.
     */
    protected static <T extends Standing> T parse(JSONObject obj, T result) {
        if (obj == null || result == null) {
            return null;
        }

        long id, teamId;
        byte leagueWin, leagueLoss, leagueTie;
        byte allWin, allLoss, allTie;
        try {

            id = obj.getLong("Id");
            teamId = obj.getLong("TeamId");
            // Each count is narrowed to a byte, which keeps the low eight bits; counts from 0 to
            // 127 are stored unchanged.
            leagueWin = (byte) obj.getInt("LeagueWin");
            leagueLoss = (byte) obj.getInt("LeagueLoss");
            leagueTie = (byte) obj.getInt("LeagueTie");
            allWin = (byte) obj.getInt("AllWin");
            allLoss = (byte) obj.getInt("AllLoss");
            allTie = (byte) obj.getInt("AllTie");
        } catch (Exception e) {
            return null;
        }

        result.mId = id;
        result.mTeamId = teamId;

        result.mLeagueWin = leagueWin;
        result.mLeagueLoss = leagueLoss;
        result.mLeagueTie = leagueTie;

        result.mAllWin = allWin;
        result.mAllLoss = allLoss;
        result.mAllTie = allTie;

        return result;
    }

    /**
     * Formats league win-loss-tie, e.g. 5, 2 and 1 give "5-2-1".
     */
    public String getLeageScore() {
        return mLeagueWin + "-" + mLeagueLoss + "-" + mLeagueTie;
    }
    public String getOverAllScore() {
        return mAllWin + "-" + mAllLoss + "-" + mAllTie;
    }

    public long getId() {
        return mId;
    }
    public long getTeamId() {
        return mTeamId;
    }
    public byte getLeagueWin() {
        return mLeagueWin;
    }
    public byte getLeagueLoss() {
        return mLeagueLoss;
    }
    public byte getLeagueTie() {
        return mLeagueTie;
    }
    public byte getAllWin() {
        return mAllWin;
    }
    public byte getAllLoss() {
        return mAllLoss;
    }
    public byte getAllTie() {
        return mAllTie;
    }
}
