/*
 * Gender filter whose int codes equal the ordinals, so from(int) and getIntValue round-trip.
 */
package com.quavazo.mynews360.mtslogic;

public enum FilterGender
{
	NOT_FILTERED (0),
	BOYS (1),
	GIRLS (2),
	COED (3);
	
	private int mType;
	
	private FilterGender(int aValue) {
		mType = aValue;
	}
	
	/**
	 * Two flags become a gender: both true gives COED, girl only gives GIRLS, boy only gives BOYS,
	 * and neither gives NOT_FILTERED.
	 */
	public static FilterGender from(boolean bGirl, boolean bBoy) {
		FilterGender gender = NOT_FILTERED;
		if (bGirl && bBoy) {
			gender = COED;
		}
		else if (bGirl && !bBoy) {
			gender = GIRLS;
		}
		else if (!bGirl && bBoy) {
			gender = BOYS;
		}

		return gender;
	}
	
	public static FilterGender from(int aValue) {
		return FilterGender.values()[aValue];
	}
	
	public int getIntValue() { return mType; }
	
	/**
	 * NOT_FILTERED yields an empty string, so it adds no visible text to labels.
	 */
	@Override
	public String toString() {
		if (mType == BOYS.getIntValue()) return "Boys";
		if (mType == GIRLS.getIntValue()) return "Girls";
		if (mType == COED.getIntValue()) return "COED";
		
		return "";
	}	
}
