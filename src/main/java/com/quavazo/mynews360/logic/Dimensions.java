/*
 * Immutable width and height pair with text and JSON forms; toJson and fromJson both use the
 * "Width" and "Height" keys, so each reads what the other writes.
 */
package com.quavazo.mynews360.logic;

import org.json.JSONObject;

/**
 * Width/height - A specific dimension.
 * 
 */
public final class Dimensions implements IJsonable
{
	private final int mWidth;
	private final int mHeight;
	
	public Dimensions(final int width, final int height)
	{
		mWidth = width;
		mHeight = height;
	}
	
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }
	
	@Override
	public String toString()
	{
		// Formats as width, "x", height, for example 800x600.
		return (getWidth() + "x" + getHeight());
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = null;
		try
		{
			json = new JSONObject();
			json.put("Width", mWidth);
			json.put("Height", mHeight);
		} 
		catch (Exception e)
		{
		}
		return json;
	}
	
	public static Dimensions fromJson(final JSONObject json)
	{
		try
		{
			// A null object or a missing or non-integer key is caught and turned into a null
			// result.
			int width = json.getInt("Width");
			int height = json.getInt("Height");
			return new Dimensions(width, height);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
