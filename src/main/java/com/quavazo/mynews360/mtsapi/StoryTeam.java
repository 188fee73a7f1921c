/*
 * Downloads lists of team news stories from two MTS endpoints and turns the streamed JSON into
 * StoryTeam objects. Both download paths hand the shared _jackson adapter to downloadAsJackson,
 * which calls back into parseFromJackson to build a story from each JSON object in the stream.
 * downloadPaged also routes its request through Utils.performCache, keyed by range and team. It
 * then stamps each story with the team id that getCategoryId returns.
 */
package com.quavazo.mynews360.mtsapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iJackson;

import java.util.ArrayList;

public class StoryTeam extends MyNews360Story {

	private static final String TAG = ":StoryTeam:";
	private long _teamId;

	private static final String USER_NEWS_PAGED_PATH = "user/teams/news/?";
	private static final String MTS_TEAM_PAGED_NEWS_PATH = "portal/teams/news/?";

	/**
	 * Stateless adapter shared by both download paths, so the Api downloader can call back into
	 * parseFromJackson.
	 */
	private static iJackson _jackson = new iJackson<ArrayList<StoryTeam>>(){
		@Override
		public ArrayList<StoryTeam> parseFromJackson(JsonParser jp) {
			return StoryTeam.parseFromJackson(jp);
		}
	};

	private StoryTeam(){}

	private static ArrayList<StoryTeam> parseFromJackson(JsonParser jp){
		if (jp == null) return null;

		ArrayList<StoryTeam> alStoryTeams = new ArrayList<StoryTeam>();

		try {
			// Reads tokens until the parser closes, and each START_OBJECT token met here starts a
			// new story that Companion.parse fills. Any exception discards the stories read so far
			// and returns null instead of a partial list.
			while (!jp.isClosed()){
				JsonToken jsonToken = jp.nextToken();
				if (JsonToken.START_OBJECT.equals(jsonToken)) {
					StoryTeam story = new StoryTeam();
					Companion.parse(jp, story);
					alStoryTeams.add(story);
				}
			}
		}catch (Exception e){
			Utils.log_e(TAG,"Unable to parse StoryPortal: " + e.getMessage(), false);
			return null;
		}

		return alStoryTeams;
	}

	public static ArrayList<StoryTeam> downloadStoryTeam() {
		return downloadStoryTeam(-1);
	}

	public static ArrayList<StoryTeam> downloadStoryTeam(int idx) {

		Api dl = new ApiMts(USER_NEWS_PAGED_PATH, false);
		dl.addParam("user_id",User.getUserId());

		// Only positive indexes are sent; the no-argument overload passes -1, so its request has
		// no idx parameter.
		if (idx > 0)
			dl.addParam("idx", idx);

		return (ArrayList<StoryTeam>) dl.downloadAsJackson(_jackson);
	}

	public static ArrayList<StoryTeam> downloadPaged(final int startIndex, final int endIndex, final long teamId){
		// Cache key built from the paging range and the team id
		long cacheId = ((59089969 + startIndex) * 7687 + endIndex) * 7687 + Utils.hashCode(teamId);

		// The perform callback does the real download; performCache decides from cacheId and the
		// 60 * 1000 argument whether to call it or reuse an earlier result.
		return Utils.performCache(cacheId, 60 * 1000, true, new Utils.iCachePerformer<ArrayList<StoryTeam>>() {
			@Override
			public ArrayList<StoryTeam> perform() {
				// Send the download
				Api dl = new ApiMts(MTS_TEAM_PAGED_NEWS_PATH,false);
				dl.addParam("team_id", Long.toString(teamId));
				dl.addParam("from", startIndex);
				dl.addParam("to", endIndex);
				ArrayList<StoryTeam> alStoryTeams = (ArrayList<StoryTeam>) dl.downloadAsJackson(_jackson);

				if (alStoryTeams == null) return null;

				for (StoryTeam storyTeam : alStoryTeams) {
					// The parser never sets _teamId, so it is copied here from the request;
					// stories from downloadStoryTeam keep the default 0.
					storyTeam._teamId = teamId;
				}

				return alStoryTeams;
			}
		});
	}

	/**
	 * Reports the team id as the category, so the value is 0 unless the story came from
	 * downloadPaged.
	 */
	@Override
	public long getCategoryId() {
		return _teamId;
	}
}
