/*
 * Downloads portal news stories and parses the streamed JSON into StoryPortal lists. Each request
 * is built with ApiMts and handed one of two Jackson callbacks. The full parser serves team news
 * and single-story lookup, and the light parser serves the top-10 and paged portal feeds. Both
 * parsers walk the token stream, start a story at each object start they meet and fill it through
 * the shared MyNews360Story routines; any exception is logged and yields null. The downloadTop10
 * overloads all funnel into one method, where null and -1 mean that a filter or range is not sent.
 */
package com.quavazo.mynews360.mtsapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iJackson;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.FilterType;

import java.util.ArrayList;

public class StoryPortal extends MyNews360Story {
	private final static String PAGED_PATH="portal/news/all/?";
	private final static String TOP_10_PATH="portal/news/top10/?";
	private final static String PORTAL_ITEM_PATH="publisher/story/get";
	public final static String TEAM_NEWS_PATH="portal/teams/news/?";

	/**
	 * Adapter that lets Api.downloadAsJackson call the full parser.
	 */
	private static iJackson<ArrayList<StoryPortal>> _jackson = new iJackson<ArrayList<StoryPortal>>() {
		public ArrayList<StoryPortal> parseFromJackson(JsonParser parser) { return StoryPortal.parseFromJackson(parser); }
	};

	/**
	 * Adapter for the light parser, used by the top-10 and paged portal feeds.
	 */
	private static iJackson<ArrayList<StoryPortal>> storyLightJackson = (JsonParser p) -> {
		return parseStoryLightFromJackson(p);
	};

	private static final String TAG=":StoryPortal:";



 	/**
 	 * Reads until the parser reports closed. Each START_OBJECT token this loop sees begins a new
 	 * story, filled by MyNews360Story's parse from the same parser. A failure on any one story
 	 * discards the whole list.
 	 */
 	public static ArrayList<StoryPortal> parseFromJackson(JsonParser jp) {
		if ( jp == null ) return null;

		ArrayList<StoryPortal> arr = new ArrayList<StoryPortal>();

		try {
			while (jp.isClosed() == false) {
				JsonToken token = jp.nextToken();

				if (JsonToken.START_OBJECT.equals(token) ) {
					StoryPortal sp = new StoryPortal();
					MyNews360Story.Companion.parse(jp,sp);
					arr.add(sp);
				}
			}
		}
		catch (Exception ex) {
			Utils.log_e(TAG,"Unable to parse StoryPortal: " + ex.getMessage(), false);
			return null;
		}

		return arr;
	}

	/**
	 * Runs the same loop as parseFromJackson but fills each story with the light routine.
	 */
	public static ArrayList<StoryPortal> parseStoryLightFromJackson(JsonParser jp) {
		if ( jp == null ) return null;

		ArrayList<StoryPortal> arr = new ArrayList<StoryPortal>();

		try {
			while (jp.isClosed() == false) {
				JsonToken token = jp.nextToken();

				if (JsonToken.START_OBJECT.equals(token) ) {
					StoryPortal sp = new StoryPortal();
					MyNews360Story.Companion.parseStoryLight(jp,sp);
					arr.add(sp);
				}
			}
		}
		catch (Exception ex) {
			Utils.log_e(TAG,"Unable to parse StoryPortal: " + ex.getMessage(), false);
			return null;
		}

		return arr;
	}

	/**
	 * Portal stories parse their media with MtsMedia's parser.
	 */
	protected ArrayList<? extends Media> parseMedia(JsonParser jp ) {
		return  MtsMedia.Companion.parseMtsMedia(jp);
	}

	/****************************
	 * Top 10 Stories
	 *****************************/
	public static ArrayList<StoryPortal> downloadTop10()
	{
		return downloadTop10(null,-1,null);
	}

	public static ArrayList<StoryPortal> downloadTop10(int from, int to)
	{
		return downloadTop10(null,-1,null,from,to);
	}

	public static ArrayList<StoryPortal> downloadTop10(FilterGender gender) {
		return downloadTop10(null,-1,gender);
	}

	public static ArrayList<StoryPortal> downloadTop10(FilterGender gender, int from, int to) {
		return downloadTop10(null,-1,gender,from,to);
	}


	public static ArrayList<StoryPortal> downloadTop10(FilterType filter_type, int filter_id) {
		return downloadTop10(filter_type, filter_id, null);
	}

	public static ArrayList<StoryPortal> downloadTop10(FilterType filter_type, int filter_id,int from, int to)
	{
		return downloadTop10(filter_type, filter_id, null, from, to);
	}

	public static ArrayList<StoryPortal> downloadTop10(FilterType filter_type, int filter_id, FilterGender gender )
	{
		return downloadTop10(filter_type,filter_id,gender,-1,-1);
	}

	/**
	 * filter_id is sent only together with a filter type, and the range only when both from and to
	 * are non-negative. Example: downloadTop10(gender) becomes (null, -1, gender, -1, -1) and
	 * sends only filter_gender.
	 */
	public static ArrayList<StoryPortal> downloadTop10(FilterType filter_type, int filter_id, FilterGender gender, int from, int to )
	{
		Api api = new ApiMts(TOP_10_PATH, 4, false);
		if ( filter_type != null ) {
			api.addParam("filter_type", filter_type.getIntValue());
			api.addParam("filter_id", filter_id);
		}
		if ( gender != null ) api.addParam("filter_gender", gender.getIntValue());
		if ( from >= 0 && to >= 0 ) {
			api.addParam("from",from);
			api.addParam("to",to);
		}
		return (ArrayList<StoryPortal>) api.downloadAsJackson(storyLightJackson);
	}


	/*************************
	 * Paged news stories
	 **************************/
	public static ArrayList<StoryPortal> downloadPaged(int from,int to,long teamId,long filter_id, int gender, int filter_type) {
		// A positive teamId routes to team news and ignores filter_id, gender and filter_type;
		// zero or a negative value goes to the portal feed.
		if ( teamId > 0) return downloadPagedTeam(from,to,teamId);

		return downloadPagedPortal(from,to,filter_id,gender,filter_type);
	}

	public static ArrayList<StoryPortal> downloadPagedTeam(int from,int to, long teamId )
	{
		Api api = new ApiMts(TEAM_NEWS_PATH, false);
		api.addParam("team_id",Long.toString(teamId));
		api.addParam("from", from);
		api.addParam("to", to);

		return (ArrayList<StoryPortal>) api.downloadAsJackson(_jackson);
	}

	public static ArrayList<StoryPortal> downloadPagedPortal(int from, int to, long filter_id, int gender, int filter_type )
	{
		Api api = new ApiMts(PAGED_PATH, 4, false);
		api.addParam("from", from);
		api.addParam("to", to);
		api.addParam("filter_type", Integer.toString(filter_type));
		api.addParam("filter_id", Long.toString(filter_id));
		// includeFeatured is always requested, and all three filters are always sent as strings.
		api.addParam("includeFeatured", "true");
		api.addParam("filter_gender",Integer.toString(gender));

		return (ArrayList<StoryPortal>) api.downloadAsJackson(storyLightJackson);
	}

	/*****************************
	* Portal Story Item download
	******************************/
	public static StoryPortal downloadById(long story_id)
	{
		Api api = new ApiMts(PORTAL_ITEM_PATH, false);
		api.addParam("story_id", story_id);

		// Uses the full parser. Anything other than exactly one parsed story, including a failed
		// parse, yields null.
		ArrayList<StoryPortal> arr = (ArrayList<StoryPortal>) api.downloadAsJackson(_jackson);
		if ( arr == null || arr.size() != 1 ) return null;

		return arr.get(0);
	}

}
