/*
 * Models a sports team and wraps the MTS team endpoints for one team's info, the portal's team
 * list (optionally for one school), the current user's followed teams, and follow or unfollow
 * requests. Each download path ends in parseFromJson, which copies only the keys present in the
 * JSON, so absent fields keep their Java defaults. The list methods skip teams that fail to parse.
 * A follow change also updates the local User team links, but only when the server reply carries a
 * "Fan" key.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team
{
	private static final String TAG = "===Team===";
	private static final String TEAM_PORTAL_LIST = "portal/teams/list/";
	private static final String TEAM_USER_LIST = "user/teams/list/";

	private static final String TEAM_FOLLOW_PATH = "user/follow/team/";
	private static final String TEAM_UNFOLLOW_PATH = "user/unfollow/team/";
	private static final String TEAM_INFO_PATH = "portal/teams/info/";
	private boolean mHasLogo = false;
	private long mId;
	private String mName;
	private String mAlias;
	private String mLocale;
	private String mTimezoneId;
	private String mAbbreviation;
	private String mUrlName;
	private int mGender;
	private int mLevel;
	private String mLevelName;
	private int mSportId;
	private long mSchoolId;
	private long mLeagueId;
	private long mGroupId;
	/**
	 * Resolved from SportId and Gender during parsing; stays null when the JSON has no SportId.
	 */
	private Sport mSport = null;

	private Team ()
	{
	}

	/**
	 * This constructor leaves mSport, mLevelName and mHasLogo unset, so getSport returns null for
	 * teams built this way.
	 */
	public Team (long id, String name, String alias, String locale, String timezoneId,
				 String abbreviation, String urlName, int gender, int level, int sportId,
				 long schoolId, long leagueId, long groupId)
	{
		mId = id;
		mName = name;
		mAlias = alias;
		mLocale = locale;
		mTimezoneId = timezoneId;
		mAbbreviation = abbreviation;
		mUrlName = urlName;
		mGender = gender;
		mLevel = level;
		mSportId = sportId;
		mSchoolId = schoolId;
		mLeagueId = leagueId;
		mGroupId = groupId;
	}
	
	private static Team parseFromJson(JSONObject obj)
	{
		if(obj == null) return null;

		Team ret = new Team();
		try
		{
			// Each key is optional and a missing one leaves the field at its default, but a
			// present key of the wrong type throws and makes the whole team null.
			if(obj.has("Id")) ret.mId = obj.getLong("Id");
			if(obj.has("Name")) ret.mName = obj.getString("Name");
			if(obj.has("Alias")) ret.mAlias = obj.getString("Alias");
			if(obj.has("Locale")) ret.mLocale = obj.getString("Locale");
			if(obj.has("TimezoneId")) ret.mTimezoneId = obj.getString("TimezoneId");
			if(obj.has("Abbrev")) ret.mAbbreviation = obj.getString("Abbrev");
			if(obj.has("UrlName")) ret.mUrlName = obj.getString("UrlName");
			if(obj.has("Gender")) ret.mGender = obj.getInt("Gender");
			if (obj.has("Level")) ret.mLevel = obj.getInt("Level");
			if(obj.has("LevelName")) ret.mLevelName = obj.getString("LevelName");
			// Gender must already be read because it selects the Sport variant; mSportId is
			// assigned inside the call's argument.
			if(obj.has("SportId")) ret.mSport = Sport.getSportById(ret.mSportId = obj.getInt("SportId"), FilterGender.from(ret.mGender));
			if (obj.has("SchoolId")) ret.mSchoolId = obj.getLong("SchoolId");
			if (obj.has("LeagueId")) ret.mLeagueId = obj.getLong("LeagueId");
			if (obj.has("GroupId")) ret.mGroupId = obj.getLong("GroupId");
			if (obj.has("HasLogo")) ret.mHasLogo = obj.getBoolean("HasLogo");
		}
		catch (JSONException jex)
		{
			jex.printStackTrace();
			return null;
		}

		return ret;
	}

	/**
	 * Joins the level display name and sport name with a space, e.g. level "Varsity" and sport
	 * "Soccer" give "Varsity Soccer". Either part can be empty, since TeamLevel returns "" for an
	 * unknown level or before it is initialized.
	 */
	public String getSportLevelDesc(){

		String sportName = getSport() != null ? getSport().getName() : "";

		return TeamLevel.getDisplayNameById(getLevel()) + " " + sportName;
	}

	public static Team getTeamInfo(long teamId)
	{
		ApiMts jo = new ApiMts(TEAM_INFO_PATH, 1, false, DownloadOptions.checkDisc() );
		// Add the team id
		jo.addParam("team_id", teamId);
		// Adds the day of the year, so the request parameters change from one day to the next.
		jo.addParam("DoY",Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		JsonObject obj = jo.downloadAsJsonObject();
		if(obj == null) return null;

		return parseFromJson(obj);
	}

	/**
	 * The direction comes from the local follow state: a team the user follows is unfollowed, and
	 * any other team is followed.
	 */
	public static boolean toggleFollowing(long teamId){
		return followTeam(teamId,!User.isFollowing(teamId));
	}

	public static boolean followTeam(long teamId, boolean follow)
	{
		ApiMts jo = new ApiMts(follow? TEAM_FOLLOW_PATH :TEAM_UNFOLLOW_PATH, true);
		jo.addParam("u", User.getUserId());
		jo.addParam("t", teamId);
		jo.addParam("p", AppMts.getPortalId());
		JSONObject obj = jo.downloadAsJsonObject();
		if(obj == null) return false;
		
		try
		{
			// Success is signalled only by a "Fan" key in the reply. Only then are the local team
			// links changed, so any other reply leaves local state as it was and returns false.
			if(obj.has("Fan")){
				if (follow)
					User.addTeamLink(teamId);
				else
					User.removeTeamLink(teamId);
				return true;
			}
		}
		catch(Exception ex)
		{
			Utils.log_e(TAG,ex.getMessage(),false);
		}

		return false;
	}
	
	public static ArrayList<Team> getPortalTeams(long schoolId)
	{
		Api ad = new ApiMts(TEAM_PORTAL_LIST, false);
		// A negative schoolId, such as -1, sends the request without a school filter.
		if (schoolId > -1)
			ad.addParam("school_id",schoolId);

		final JSONArray arr = ad.downloadAsJsonArray(); 
	
		if(arr == null) return null;
	
		try
		{
			JSONObject obj;
			ArrayList<Team> ret = new ArrayList<Team>();
			for(int i = 0; i < arr.length(); i++)
			{
				obj = arr.getJSONObject(i);
				// A null element aborts the whole list with null, while a team that parseFromJson
				// rejects is just skipped.
				if(obj == null) return null;
				Team t = parseFromJson(obj);
				if(t != null) ret.add(t);
			}
			return ret;
		}
		catch(Exception ex)
		{
			// Any error while walking the array also yields null rather than a partial list.
			return null;
		}
	}
	
	/**
	 * Parses the same way as getPortalTeams, but for the teams tied to the current user id.
	 */
	public static ArrayList<Team> getUserFollowedTeams()
	{
		ApiMts ad = new ApiMts(TEAM_USER_LIST, false);
		// Add the current user id
		ad.addParam("user_id", User.getUserId());
		
		JSONArray arr = ad.downloadAsJsonArray(); 
	
		if(arr == null) return null;
	
		try
		{
			JSONObject obj;
			ArrayList<Team> ret = new ArrayList<Team>();
			for(int i = 0; i < arr.length(); i++)
			{
				obj = arr.getJSONObject(i);
				if(obj == null) return null;
				Team t = parseFromJson(obj);
				if(t != null) ret.add(t);
			}
			return ret;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Sport getSport() {
		return mSport;
	}

	public String getAlias() {
		return mAlias;
	}

	public String getLocale() {
		return mLocale;
	}

	public String getTimezoneId() {
		return mTimezoneId;
	}

	public String getAbbreviation() {
		return mAbbreviation;
	}

	public String getUrlName() {
		return mUrlName;
	}

	public int getGender() {
		return mGender;
	}

	public int getLevel() {
		return mLevel;
	}

	public int getSportId() {
		return mSportId;
	}

	public long getSchoolId() {
		return mSchoolId;
	}

	public long getLeagueId() {
		return mLeagueId;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public boolean hasLogo() {
		return mHasLogo;
	}

	public String getLevelName() {
		return mLevelName;
	}
}
