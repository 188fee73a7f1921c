/*
 * Holds one game on a team's schedule: opponent, venue, both scores, start date, home flag, result
 * code and portal event id. It turns the integer codes and the date into display strings. The date
 * and time formatters are static, so every entry shares them.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.logic.MtsDate;

import java.text.SimpleDateFormat;

public class TeamScheduleEntry
{
    private String Opponent;
    private String Venue;
    private int TeamScore;
    private int OpponentScore;
    private MtsDate StartDate;
    private int WinCondition;
    private int IsHome;
    private long PortalEventId;

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm aa");
    private boolean HasScores;

    /**
     * Gives empty strings, zero scores, an empty date and an event id of -1. IsHome and HasScores
     * keep their defaults of 0 and false.
     */
    @SuppressWarnings("unused")
    private TeamScheduleEntry()
    {
        Opponent = "";
        Venue = "";
        TeamScore = 0;
        OpponentScore = 0;
        StartDate = new MtsDate("", "", null);
        WinCondition = 0;
        PortalEventId = -1;
    }

    public TeamScheduleEntry(String opponent, int teamScore, int opponentScore, MtsDate date,
                             int condition, int home, long portalEventId, boolean hasScore,
                             String venue)
    {
        Opponent = opponent;
        Venue = venue;
        TeamScore = teamScore;
        OpponentScore = opponentScore;
        StartDate = date;
        WinCondition = condition;
        IsHome = home;
        PortalEventId = portalEventId;
        HasScores = hasScore;
    }

    public String getOpponent()
    {
        return Opponent;
    }

    public String getVenue()
    {
        return Venue;
    }

    public int getTeamScore()
    {
        return TeamScore;
    }

    public int getOpponentScore()
    {
        return OpponentScore;
    }

    public long getPortalEventId()
    {
        return PortalEventId;
    }

    public MtsDate getStartDate()
    {
        return StartDate;
    }

    public boolean isHome()
    {
        // Only the code 1 counts as home; any other value reads as not home.
        return IsHome == 1;
    }

    public boolean hasScores()
    {
        return HasScores;
    }

    public String getWinCondition()
    {
        String winCondition = "";
        // Result code 1 shows "W" and 2 shows "L". Any other code, such as 0, shows an empty
        // string.
        if (WinCondition == 1) {
            winCondition = "W";
        }
        else if (WinCondition == 2) {
            winCondition = "L";
        }

        return winCondition;
    }

    public String getDisplayDate()
    {
        // Shows month and day only, for example "09-14"; the year is dropped. No start date shows
        // nothing.
        if (getStartDate().getCalendar() == null) return "";
        return DATE_FORMAT.format(getStartDate().getCalendar().getTime());
    }

    public String getDisplayTime()
    {
        // Uses a 12-hour clock with an AM/PM marker, for example 7:30 PM. A missing start calendar
        // gives an empty string.
        if (getStartDate().getCalendar() == null) return "";
        return TIME_FORMAT.format(getStartDate().getCalendar().getTime());
    }
}
