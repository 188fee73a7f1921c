/*
 * Queries the portal's team search and team suggestion endpoints and turns each JSON team record
 * into a TeamSearchItem. performSearch and downloadSuggested build an ApiMts request with the
 * portal id, sport, gender and level, then download a JSON array. They pass that array to the
 * array parser, which calls the object parser for each element and keeps only the items that
 * parse. Both request paths return an ArrayList that is never null, so callers can iterate it
 * directly.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamSearchItem
{
	private static final String TEAM_SUGGEST_PATH = "portal/teams/suggest/?";

	/**
	 * These defaults hold only until fromJson fills them in, and fromJson is the only way to
	 * create an instance because the constructor is private.
	 */
	private long mTeamId = -1;
	private String mTeamName = "";
	private String mLeagueName = "";
	private boolean mHasLogo = false;
	private Sport mSport = null;
    private FilterGender mGender = FilterGender.NOT_FILTERED;
    private long mSchoolId = -1;
    private int mLevel;

	public long getTeamId()
	{
		return mTeamId;
	}

	public String getTeamName()
	{
		return mTeamName;
	}

	public String getLeagueName()
	{
		return mLeagueName;
	}

	public boolean hasLogo()
	{
		return mHasLogo;
	}

	public Sport getSport()
	{
		return mSport;
	}
	
	public FilterGender getGender() { return mGender; }

    public int getLevel() { return mLevel; }

	public long getSchoolId() { return mSchoolId; } 
	
	/**
	 * Joins the TeamLevel display name for mLevel and the sport name with a space; with no sport
	 * the result ends in a trailing space.
	 */
	public String getSportLevelDesc() {
		
		String sport = "";
		
		if (getSport() != null) {
			sport = getSport().getName();
		}
		
		return TeamLevel.getDisplayNameById(getLevel()) + " " + sport;
	}
	
	private static final String SEARCH_TEAM_PATH = "portal/teams/search/?";

	private TeamSearchItem()
	{
	}

	/**
	 * Returns null for a null object or when any required key is missing or has the wrong type, so
	 * a partly filled item is never returned.
	 */
	public static TeamSearchItem fromJson(JSONObject jsonObject)
	{
		if (jsonObject == null)
		{
			return null;
		}
		TeamSearchItem item = new TeamSearchItem();
        FilterGender gender = FilterGender.NOT_FILTERED;
		try
		{
			item.mTeamId = jsonObject.getLong("Id");
			item.mTeamName = jsonObject.getString("Name");
			item.mLeagueName = jsonObject.getString("LeagueName");
			item.mHasLogo = jsonObject.getBoolean("HasLogo");
			item.mSchoolId = jsonObject.getLong("SchoolId");
			int sportId = jsonObject.getInt("SportId");
            // Gender is an index into FilterGender.values(), so 2 gives GIRLS; an index outside 0
            // to 3 throws and makes the whole item null. It is read before the sport because
            // Sport.getSportById takes it.
            gender = FilterGender.values()[jsonObject.getInt("Gender")];
            item.mGender = gender;
            item.mLevel = jsonObject.getInt("Level");
			item.mSport = Sport.getSportById(sportId,gender);
		} catch (Exception ex)
		{
			return null;
		}
		return item;
	}

	/**
	 * Never returns null: a null array gives an empty list, and elements that are not objects or
	 * fail to parse are skipped, so the result can be shorter than the array.
	 */
	private static ArrayList<TeamSearchItem> fromJson(JSONArray jsonArray)
	{
		ArrayList<TeamSearchItem> items = new ArrayList<TeamSearchItem>();
		if (jsonArray == null)
		{
			return items;
		}
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				TeamSearchItem item = fromJson(jsonArray.getJSONObject(i));
				if (item != null)
				{
					items.add(item);
				}
			} catch (Exception ex)
			{
			}
		}
		return items;
	}

	public static ArrayList<TeamSearchItem> performSearch(final String aPhrase,
			final long aSportId,final FilterGender aGender) {
        // Sends level 0 when the caller gives no level.
        return performSearch(aPhrase, aSportId, aGender, (short) 0);
    }

    public static ArrayList<TeamSearchItem> performSearch(final String aPhrase,
                                                          final long aSportId,final FilterGender aGender, short levelId) {
		ArrayList<TeamSearchItem> nullList = new ArrayList<TeamSearchItem>();
		// A null phrase or one shorter than three characters returns an empty list with no network
		// call; "ab" returns empty, while "abc" is sent.
		if (aPhrase == null || aPhrase.length() < 3) {
			return nullList;
		}
		Api api = new ApiMts(SEARCH_TEAM_PATH, false);
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("phrase", aPhrase);
		api.addParam("spt", aSportId);
		// Gender is sent as its int code, so NOT_FILTERED sends 0.
		api.addParam("gender", aGender.getIntValue());
        api.addParam("lvl", levelId);
		JSONArray jsonArray = api.downloadAsJsonArray();
		
		return fromJson(jsonArray);
	}

    public static ArrayList<TeamSearchItem> downloadSuggested(
            final long aSportId,final FilterGender aGender) {
        // As with performSearch, a call without a level sends level 0.
        return downloadSuggested(aSportId, aGender, (short) 0);
    }

	public static ArrayList<TeamSearchItem> downloadSuggested(
			final long aSportId,final FilterGender aGender, short levelId) {

		ArrayList<TeamSearchItem> nullList = new ArrayList<TeamSearchItem>();
		// Unlike performSearch there is no phrase check, so every call reaches the network; this
		// endpoint takes sport_id and level_id where search takes spt and lvl.
		Api api = new ApiMts(TEAM_SUGGEST_PATH, false);
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("sport_id", aSportId);
		api.addParam("gender", aGender.getIntValue());
        api.addParam("level_id", levelId);
		JSONArray jsonArray = api.downloadAsJsonArray();
		
		return fromJson(jsonArray);
	}
}
