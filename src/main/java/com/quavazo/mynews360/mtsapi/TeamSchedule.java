/*
 * Downloads a team's schedule and keeps its title and entries in static fields shared by every
 * caller. getTeamSchedule passes the JSON array to parseFromJson, which reads only the first
 * element, turns each entry whose Weeks is zero or less into a TeamScheduleEntry, and sorts them
 * by start date. The returned TeamSchedule holds no data itself: callers read results through the
 * static getters, so each parse replaces the previous results.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.mtslogic.TeamScheduleEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamSchedule
{
	private static final String MTS_GET_TEAM_SCHEDULE_PATH = "portal/teams/schedule/";

	/**
	 * Set only by a parse that has a "Title", so a schedule without one keeps the earlier title.
	 */
	private static String scheduleTitle = "";
	private static ArrayList<TeamScheduleEntry> lstScheduleEntries;

	public static TeamSchedule getTeamSchedule(long teamId)
	{
		Api dl = new ApiMts(MTS_GET_TEAM_SCHEDULE_PATH, false);
		dl.addParam("portal_id", AppMts.getPortalId());
		dl.addParam("team_id", Long.toString(teamId));

		JsonArray jsonArray = dl.downloadAsJsonArray();
		if (jsonArray == null) return null;

		return parseFromJson(jsonArray);
	}

	public static String getScheduleTitle(){
		return scheduleTitle;
	}

	public static ArrayList<TeamScheduleEntry> getScheduleEntries(){
		return lstScheduleEntries;
	}

	public static TeamSchedule parseFromJson(JSONArray jsonArray)
	{
		if (jsonArray == null) return null;

		TeamSchedule toRet = new TeamSchedule();
		// Replaced before parsing starts, so a parse that fails part way leaves only the entries
		// collected up to that point.
		lstScheduleEntries = new ArrayList<TeamScheduleEntry>();

		try {
			JSONObject obj = jsonArray.getJSONObject(0);

			if (obj.has("Title"))
				scheduleTitle = obj.getString("Title");

			JSONArray items = obj.getJSONArray("Entries");
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				// Only entries with Weeks at zero or below are kept; the rest are skipped.
				if (item.getInt("Weeks") <= 0) {
					String opponent = item.getString("Opponent");
					String venue = item.getString("Venue");
					int teamScore = item.getInt("TeamScore");
					int opponentScore = item.getInt("OpponentScore");
					boolean hasScores = item.getBoolean("HasScores");
					int awayGame = item.getInt("AwayGame");

					// Without "StartDate" the entry gets a null calendar, which the
					// start-date sort below places last.
					MtsDate mtsDate = new MtsDate("", "", null);
					if (item.has("StartDate")) {
						JSONObject dateItem = item.getJSONObject("StartDate");
						String date = "";
						// If "Date" is missing or fails to parse, the calendar keeps the current
						// time instead of becoming null.
						Calendar cal = Calendar.getInstance();
						if (dateItem.has("Date")) {
							date = dateItem.getString("Date");
							try {
								Date dt = MyNewsApp.DATE_FORMAT.parse(date);
								cal.setTime(dt);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						String zoneId = "";
						if (dateItem.has("ZoneId"))
							zoneId = dateItem.getString("ZoneId");

						mtsDate = new MtsDate(date, zoneId, cal);
					}
					int winCondition = item.getInt("WinCondition");
					long portalEventId = item.getLong("PortalEventId");

					lstScheduleEntries.add(new TeamScheduleEntry(opponent,
							teamScore,
							opponentScore,
							mtsDate,
							winCondition,
							awayGame == 1 ? 0 : 1,
							portalEventId,
							hasScores,
							venue));
				}
			}

			// Now sort the schedule by start date
			Collections.sort(lstScheduleEntries, new Comparator<TeamScheduleEntry>()
			{
				@Override
				public int compare(TeamScheduleEntry mi1, TeamScheduleEntry mi2)
				{
					Calendar cal1 = mi1.getStartDate().getCalendar();
					Calendar cal2 = mi2.getStartDate().getCalendar();

					// Null calendars sort after dated entries, and two nulls compare equal.
					if (cal1 == null) return cal2 == null ? 0 : 1;
					if (cal2 == null) return -1;
					return cal1.compareTo(cal2);
				}
			});

		}catch (JSONException e){
			// A JSON error ends parsing but still returns the schedule object. The entries added
			// before the error stay in place, unsorted, because the sort runs only after the loop
			// finishes.
			e.printStackTrace();
		}

		return toRet;
	}
}
