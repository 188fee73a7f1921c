/*
 * Loads the portal's team levels once into a static list and answers lookups from it. initialize
 * downloads the list through SplashActivity.attempt, which supplies the download options for each
 * try. It parses each entry and records the one flagged IsDefault. The other static methods only
 * read that list, so they give empty or null results until initialize has loaded something.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamLevel
{
	private static final String MTS_GET_SPORTS_LIST_PATH = "portal/levels/list/";
	private static final String TAG = ":TeamLevel";
	private boolean mIsDefault;
	private String mAbbrevName;
	private String mSeoName;
	private long mId;
	private String mDisplayName;
	private String mUrlName;
	/**
	 * Shared by all callers and filled only by initialize; getAll hands out this same list.
	 */
	private static ArrayList<TeamLevel>  mLevels = new ArrayList<TeamLevel>() ;
	/**
	 * The last parsed level with IsDefault true; stays null if none has it.
	 */
	private static TeamLevel mDefaultLevel;

	public static boolean initialize(){

		// A list that is already loaded returns at once, so later calls make no download.
		if (mLevels != null && mLevels.size() > 0) return true;

		final Api builder = new ApiMts(MTS_GET_SPORTS_LIST_PATH, false);
		builder.addParam("portal_id",AppMts.getPortalId());
		JSONArray jsonArray = SplashActivity.attempt(new SplashActivity.iDlAttempter<JSONArray>() {
			@Override
			public JSONArray down(DownloadOptions options) {
				// The same builder is reused across attempts, with the options for each try set
				// before downloading.
				builder.setDlOptions(options);
				return builder.downloadAsJsonArray();
			}
		});

		if(jsonArray == null)
			return false;

		try{
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject obj = jsonArray.getJSONObject(i);
				if (obj == null) continue;
				TeamLevel level = new TeamLevel();
				// All six keys are required. A missing key throws and stops the loop but keeps the
				// levels already added, and initialize still reports success if at least one was
				// added.
				level.mIsDefault = obj.getBoolean("IsDefault");
				level.mAbbrevName = obj.getString("AbbrevName");
				level.mSeoName = obj.getString("SEOName");
				level.mId = obj.getLong("Id");
				level.mDisplayName = obj.getString("DisplayName");
				level.mUrlName = obj.getString("UrlName");
				mLevels.add(level);
				if (level.mIsDefault)
					mDefaultLevel = level;
			}
		}catch (Exception e) {
			Utils.log_e(TAG, "" + e.getMessage(), false);
		}

		return (mLevels != null && mLevels.size() > 0);
	}

	private TeamLevel(){}

	public static ArrayList<TeamLevel> getAll(){
		return mLevels;
	}

	/**
	 * Linear search by id; an unknown id or an empty list gives "".
	 */
	public static String getDisplayNameById(int id){

		for (TeamLevel lvl : mLevels) {
			if (id == lvl.getId())
				return lvl.getDisplayName();
		}

		return "";
	}

	public static TeamLevel getDefault(){return mDefaultLevel;}

	public boolean isDefault() {
		return mIsDefault;
	}

	public String getAbbrevName() {
		return mAbbrevName;
	}

	public String getSeoName() {
		return mSeoName;
	}

	public long getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getUrlName() {
		return mUrlName;
	}
}
