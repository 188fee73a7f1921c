/*
 * Represents a venue location parsed from JSON, either from one object by reading every field into
 * a new instance or from an array by parsing each element in turn. Accessors expose the parsed
 * values, and getAddress2 combines city/state and postal code into a single line.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class Location implements Serializable
{
	protected long _id;
	protected long _portalId;
	protected long _schoolId;
	protected long _entityId;
	protected long _sportId;
	protected String _venueName;
	protected String _address;
	protected String _cityState;
	protected String _postalCode;
	protected double _latitude;
	protected double _longitude;
	protected boolean _deleted;
	
	private static final String TAG = ":Offer:Loc:";
	
	/**
	 * Defaults keep the string fields non-null and the numbers at zero for an instance built
	 * directly; parse overwrites every field.
	 */
	public Location()
	{
		_id = 0;
		_portalId = 0;
		_schoolId = 0;
		_entityId = 0;
		_sportId = 0;
		_venueName = "";
		_address = "";
		_cityState = "";
		_postalCode = "";
		_latitude = 0;
		_longitude = 0;
		_deleted = false;
	}
	
	public static Location parse(JsonObject location)
	{
		if (location == null)
			return null;

		Location result = new Location();

		// A missing or mistyped field is logged and the whole location is dropped by returning
		// null, rather than keeping the defaults.
		try
		{
			result._id = location.getLong("Id");
			result._portalId = location.getLong("PortalId");
			result._schoolId = location.getLong("SchoolId");
			result._entityId = location.getLong("EntityId");
			result._sportId = location.getLong("SportId");
			result._venueName = location.getString("VenueName");
			result._address = location.getString("Address");
			result._cityState = location.getString("CityState");
			result._postalCode = location.getString("PostalCode");
			result._latitude = location.getDouble("Latitude");
			result._longitude = location.getDouble("Longitude");
			result._deleted = location.getBoolean("Deleted");					
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "parseError: " + e.getMessage(), false);

			return null;
		}

		return result;
	}
	
	public static ArrayList<Location> parse(JsonArray array)
	{
		if (array == null)
			return null;

		try
		{
			ArrayList<Location> locations = new ArrayList<Location>();
			for (int i = 0; i < array.length(); i++)
			{
				JsonObject obj = array.getJsonObject(i);
				// A null element makes the whole result null, while a location that fails to parse
				// is just left out, so four entries with one bad one yield three.
				if (obj == null)
					return null;

				Location location = Location.parse(obj);
				if (location != null)
					locations.add(location);
			}

			return locations;
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	@Override
	public String toString()
	{
		// Example output: "Id: 7, Name: Arena, Latitude: 40.1, Longitude: -75.2, Address: 12 Main
		// St, Springfield, IL 62701".
		return "Id: " + _id +
			   ", Name: " + _venueName +
			   ", Latitude: " + _latitude +
			   ", Longitude: " + _longitude +
			   ", Address: " + _address + ", " + _cityState + " " + _postalCode;
	}
	
	public long getId()
	{
		return _id;
	}
	
	public long getPortalId()
	{
		return _portalId;
	}
	
	public long getSchoolId()
	{
		return _schoolId;
	}
	
	public long getEntityId()
	{
		return _entityId;
	}
	
	public long getSportId()
	{
		return _sportId;
	}
	
	public String getVenueName()
	{
		return _venueName;
	}
	
	public String getAddress()
	{
		return _address;
	}
	
	/**
	 * Returns the same value as getAddress, serving as the first of two address lines alongside
	 * getAddress2.
	 */
	public String getAddress1()
	{
		return _address;
	}
	
	public String getAddress2()
	{
		// City/state and postal code are joined by one space, so "Springfield, IL" and "62701"
		// give "Springfield, IL 62701", and the empty defaults give a lone space.
		return _cityState + " " + _postalCode;
	}
	
	public String getCityState()
	{
		return _cityState;
	}
	
	public String getPostalCode()
	{
		return _postalCode;
	}
	
	public double getLatitude()
	{
		return _latitude;
	}
	
	public double getLongitude()
	{
		return _longitude;
	}
	
	public boolean Deleted()
	{
		return _deleted;
	}
}
