/*
 * Builds advertiser records from JSON returned by the server. downloadAdvertiser sends an
 * advertiser id to the info endpoint and passes the returned object to the single-object parse,
 * which fills every field or yields null. The array parse repeats that for each element and
 * collects the results, and each Advertiser carries its own parsed Location list.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class Advertiser implements Serializable
{
	protected long _id;
	protected String _name;
	protected String _facebook;
	protected String _twitter;
	protected String _website;
	protected String _logo;
	protected ArrayList<String> _photos;
	protected ArrayList<Location> _locations;
	
	/**
	 * Relative endpoint path given to Api360; the id is sent as the "advertiser_id" parameter.
	 */
	private final static String ADVERTISER_INFO_URL = "advertiser/get/info/";
	private static final String TAG = ":Offer:Adver:";	
	
	public static Advertiser parse(final JsonObject adver)
	{
		if (adver == null)
			return null;

		Advertiser result = new Advertiser();

		// A failure while reading any field, including the nested photo or location arrays,
		// discards the whole object, so callers never get a half-filled Advertiser.
		try
		{
			result._id = adver.getLong("Id");
			result._name = adver.getString("Name");
			result._facebook = adver.getString("Facebook");
			result._twitter = adver.getString("Twitter");
			result._website = adver.getString("Website");
			result._logo = adver.getString("Logo");
			result._photos = adver.getJsonArray("Photos").toList();
			result._locations = Location.parse(adver.getJsonArray("Locations"));
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "parseError: " + e.getMessage(), false);
			return null;
		}

		return result;
	}	
	
	public static ArrayList<Advertiser> parse(JsonArray array)
	{
		if (array == null)
			return null;

		try
		{
			ArrayList<Advertiser> advertisers = new ArrayList<Advertiser>();
			for (int i = 0; i < array.length(); i++)
			{
				JsonObject obj = array.getJsonObject(i);
				// A null element aborts the whole list and returns null, while an element that
				// fails to parse is only skipped: three entries with the second failing give a
				// list of two.
				if (obj == null)
					return null;

				Advertiser advertiser = parse(obj);
				if (advertiser != null)
					advertisers.add(advertiser);
			}

			return advertisers;
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * This triggers a download of the Advertiser
	 * 
	 * @return the parsed Advertiser, or null if the download or parsing failed
	 */
	public static Advertiser downloadAdvertiser(long AdvertiserId)
	{
		Api api = new Api360(ADVERTISER_INFO_URL, true);
		api.addParam("advertiser_id", Long.valueOf(AdvertiserId));

		JsonObject json = api.downloadAsJsonObject();
		if (json == null)
			return null;

		Advertiser result = Advertiser.parse(json);
		if (result == null)
			return null;

		return result;
	}
	
	public long getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getFacebook()
	{
		return _facebook;
	}
	
	public String getTwitter()
	{
		return _twitter;
	}
	
	public String getWebsite()
	{
		return _website;
	}
	
	public String getLogo()
	{
		return _logo;
	}
	
	public ArrayList<String> getPhotos()
	{
		return _photos;
	}
	
	public ArrayList<Location> getLocations()
	{
		return _locations;
	}
}
