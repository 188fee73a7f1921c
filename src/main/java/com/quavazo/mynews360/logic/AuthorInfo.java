/*
 * Builds an author from a Jackson token stream, keeping only the Id and Name values. getName
 * treats a blank name, or the literal text "null" before or after decoding, as absent and returns
 * null.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class AuthorInfo
{
	private final static String TAG = ":AuthorInfo:";

	public static AuthorInfo fromJackson(final JsonParser jp) 
	{
		if(jp == null)
			return null;
		
		long id = 0L;
		String name = "";
		int subLevel = 0;
		try
		{
			// subLevel counts nested objects, and an END_OBJECT at depth zero ends the author. The
			// parser must therefore sit just inside the author's object. Id and Name are read at
			// any depth. Any exception returns null.
			tokens: while (!jp.isClosed())
			{
				JsonToken t = jp.nextToken();

				if (JsonToken.START_OBJECT.equals(t))
				{
					subLevel++;
				}
				else if (JsonToken.END_OBJECT.equals(t))
				{
					if (subLevel == 0)
						break tokens;
					subLevel--;
				}
				else if (t.isScalarValue())
				{
					final String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;

					if ("Id".equals(fieldName))
						id = jp.getValueAsLong();
					else if ("Name".equals(fieldName))
						name = jp.getValueAsString();
				}
			}
		} 
		catch (Exception e)
		{
			Utils.log_e(TAG, "Invalid Tag: " + e.getMessage(), false);
			return null;
		}
		
		return new AuthorInfo(id, name);
		
	}
	
	public AuthorInfo(long id, String name)
	{
		mId = id;
		mName = name;
	}
	
	public long getId()
	{
		return mId;
	}
	public String getName()
	{
		if(Utils.isNullEmptyOrWhiteSpace(mName) || mName.trim().equalsIgnoreCase("null"))
		{
			return null; //name can be the literal string "null"
		}
		final String t = Utils.decodeAndUnescape(mName).trim();
		if(Utils.isNullEmptyOrWhiteSpace(t) || t.equalsIgnoreCase("null"))
		{
			return null;
		}
		return t;
	}
	
	private long mId;
	private String mName;
}
