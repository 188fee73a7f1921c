/*
 * Parses portal standings from JSON, adding team name, league, level, gender and sport to the
 * shared Standing fields. The object parser first lets Standing.parse fill a new instance, then
 * reads its own keys. It derives the gender from the Men and Women flags and uses that gender to
 * look up the sport.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Standing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStanding extends Standing
{
	private String mTeamName = "";
	private long mLeagueId = 0;
	private Sport mSport = null;
	private short mLevelId = 0;
    private FilterGender mGender = FilterGender.NOT_FILTERED;
	
	/**
	 * Returns null for a null array or when reading any element throws; otherwise it returns a
	 * list in array order.
	 */
	public static ArrayList<PortalStanding> parse(JSONArray standingArray)
	{
		if (standingArray == null)
		{
			return null;
		}
		ArrayList<PortalStanding> list = new ArrayList<PortalStanding>();
		try
		{
			for (int i = 0; i < standingArray.length(); i++)
			{
				PortalStanding standing = PortalStanding.parse(standingArray
						.getJSONObject(i));
				list.add(standing);
			}
		} catch (Exception e)
		{
			return null;
		}
		return list;
	}
	
	public static PortalStanding parse(JSONObject jsonObject)
	{
		if (jsonObject == null)
		{
			return null;
		}
		// Standing.parse fills the base fields on this new instance, and a null result ends
		// parsing.
		PortalStanding standing = Standing.parse(jsonObject,
				new PortalStanding());
		if (standing == null) {
			return null;
		}
		String teamName = "";
		long leagueId = 0;
		int sportId = 0;
		short levelId = 0;
        boolean men= false;
        boolean women = false;
		// All six keys are read into locals first, so a missing key returns null without leaving a
		// half-set standing.
		try
		{
			teamName = jsonObject.getString("Name");
			leagueId = jsonObject.getLong("LeagueId");
			sportId = jsonObject.getInt("SportId");
			levelId = (short)jsonObject.getInt("LevelId");
            men = jsonObject.getBoolean("Men");
            women = jsonObject.getBoolean("Women");
		} catch (Exception ex)
		{
			return null;
		}
		standing.mTeamName = teamName;
		standing.mLeagueId = leagueId;
		standing.mLevelId = levelId;
        // Women is passed first to match from(girl, boy): Men only gives BOYS, both give COED, and
        // neither gives NOT_FILTERED.
        standing.mGender = FilterGender.from(women, men);
		standing.mSport = Sport.getSportById(sportId,standing.mGender);
		return standing;
	}
	
	public String getTeamName()
	{
		return mTeamName;
	}

	public long getLeagueId()
	{
		return mLeagueId;
	}

	public Sport getSport()
	{
		return mSport;
	}

	public short getLevelId() {
		return mLevelId;
	}
	
	public FilterGender getGender() { return mGender; }

}
