/*
 * Holds one roster member's stats as a map from stat id to value; AddStat with an existing id
 * replaces the earlier value, and getPlayerStats returns the live map itself.
 */
package com.quavazo.mynews360.mtslogic;

import java.util.HashMap;

public class PlayerEntry {

	private HashMap<Long,Float> playerStats = null;
	private Long rosterId;
	
	public PlayerEntry(long id) {
		playerStats = new HashMap<Long,Float>();
		rosterId = id;
	}
	
	public void AddStat(Long statId, Float value) {
		playerStats.put(statId, value);
	}
	
	public HashMap<Long,Float> getPlayerStats() {
		return playerStats;
	}
	
	public Long getRosterId() {
		return  rosterId;
	}
}
