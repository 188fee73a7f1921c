/*
 * Event kinds with int codes; from indexes values() by ordinal, which equals each code, so from(1)
 * gives TEAM and any value outside 0 to 1 throws.
 */
package com.quavazo.mynews360.mtslogic;

public enum EventType
{
	PORTAL (0),
	TEAM (1);
	
	private int mType;
	
	private EventType(int aValue) {
		mType = aValue;
	}
	
	public static EventType from(int aValue) {
		return EventType.values()[aValue];
	}
	
	public int getIntValue() { return mType; }
}
