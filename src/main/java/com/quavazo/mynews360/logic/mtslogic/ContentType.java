package com.quavazo.mynews360.logic.mtslogic;

/**
 * ContentType defines three types of content
 *
 */
public enum ContentType
{
	/**
	 * The integer passed here is what getIntValue returns, so keep each value stable once it is
	 * stored or sent.
	 */
	NEWS(0),
	SCHEDULE(1),
	SCORE(2);
	
	private int mType;
	
	ContentType(int ct)
	{
		mType = ct;
	}
	
	public int getIntValue()
	{
		return mType;
	}
}
