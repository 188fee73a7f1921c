/*
 * Filter kinds with int codes that are not ordinals (Advertiser is 65), so getIntValue gives the
 * code and ordinal() does not.
 */
package com.quavazo.mynews360.mtslogic;

public enum FilterType
{
	NONE(0),
	SPORT(1),
	REGION(2),
	LEAGUE(3),
	SCHOOL(4),
	CUSTOM(5),
	CATEGORY(6),
	SUB_CATEGORY(7),
	Advertiser(65);
	
	private int mType;
	
	private FilterType(int aValue) {
		mType = aValue;
	}
	
	public int getIntValue() { return mType; }
}
