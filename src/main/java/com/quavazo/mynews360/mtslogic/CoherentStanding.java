/*
 * Flattens a standing from either of two sources into one shape for display. One source is the
 * mtsapi PortalStanding with a league name passed in separately. The other is a TeamStanding
 * paired with the TeamSearchItem that supplies sport, league and team name. Win, loss and tie
 * counts are copied once at construction and formatted as dash-separated strings.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamSearchItem;

public class CoherentStanding 
{
	private Sport mSport = null;
	private String mLeagueName = "";
	private String mTeamName = "";
	private byte mLeagueWin = 0;
	private byte mLeagueLoss = 0;
	private byte mLeagueTie = 0;
	private byte mAllWin = 0;
	private byte mAllLoss = 0;
	private	byte mAllTie = 0;
	
	/**
	 * The fully qualified type is the mtsapi PortalStanding, a different class from this package's
	 * PortalStanding.
	 */
	public CoherentStanding(com.quavazo.mynews360.mtsapi.PortalStanding standing, String leagueName)
	{
		mSport = standing.getSport();
		mLeagueName = leagueName;
		mTeamName = standing.getTeamName();
		mLeagueWin = standing.getLeagueWin();
		mLeagueLoss = standing.getLeagueLoss();
		mLeagueTie = standing.getLeagueTie();
		mAllWin = standing.getAllWin();
		mAllLoss = standing.getAllLoss();
		mAllTie = standing.getAllTie();
	}
	
	public CoherentStanding(TeamStanding standing, TeamSearchItem info)
	{
		mSport = info.getSport();
		mLeagueName = info.getLeagueName();
		mTeamName = info.getTeamName();
		mLeagueWin = standing.getLeagueWin();
		mLeagueLoss = standing.getLeagueLoss();
		mLeagueTie = standing.getLeagueTie();
		mAllWin = standing.getAllWin();
		mAllLoss = standing.getAllLoss();
		mAllTie = standing.getAllTie();
	}

	public String getLeagueName() {
		return mLeagueName;
	}

	public String getTeamName() {
		return mTeamName;
	}
	
	/**
	 * Requires a non-null sport, since mSport is dereferenced without a check.
	 */
	public String getFilterDesc() {
		return mSport.getGender().toString() + " " + mSport.getName();
	}

	/*
	 * Return like: 1-1-1
	 */
	public String getLeageScore()
	{
		// The leading "" makes + act as string concatenation, so the bytes print as numbers: 5, 2
		// and 0 give "5-2-0" instead of being summed.
		return "" + mLeagueWin + "-" + mLeagueLoss + "-" + mLeagueTie;
	}
	
	public String getOverAllScore()
	{
		return "" + mAllWin + "-" + mAllLoss + "-" + mAllTie;
	}
}
