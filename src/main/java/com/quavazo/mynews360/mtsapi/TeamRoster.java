/*
 * Downloads a team's roster and holds its column definitions and player rows. downloadTeamRoster
 * passes the response to parseFromJson, which needs both "Fields" and "Roster" to parse and sorts
 * the rows by the default field before returning. sort can be called again later to reorder
 * _entries in place, and the getters return the live lists.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.RosterEntry;
import com.quavazo.mynews360.mtslogic.RosterField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.cougaar.util.NaturalOrderComparator;

public class TeamRoster
{
	private static final String TAG = ":TeamRoster:";
	private static final String MTS_GET_TEAM_ROSTER_PATH = "portal/teams/roster/";
	
	private ArrayList<RosterField> _fields = new ArrayList<RosterField>();
	private ArrayList<RosterEntry> _entries = new ArrayList<RosterEntry>();

	private TeamRoster(){}
	
	public static TeamRoster downloadTeamRoster(long teamId)
	{
		Api dl = new ApiMts(MTS_GET_TEAM_ROSTER_PATH, false);
		dl.addParam("team_id", Long.toString(teamId));
		
		JsonObject jsonObj = dl.downloadAsJsonObject();
		
		return parseFromJson(jsonObj);
	}
	
	private static TeamRoster parseFromJson(JsonObject jsonObj)
	{
		if (jsonObj == null) return null;
		
		try
		{
			ArrayList<RosterField> fields = RosterField.fromJson(jsonObj.getJsonArray("Fields"));
			if (fields == null) return null;
			ArrayList<RosterEntry> entries = RosterEntry.fromJson(jsonObj.getJsonArray("Roster"));
			if (entries == null) return null;
			
			TeamRoster toRet = new TeamRoster();
			toRet._fields = fields;
			toRet._entries = entries;
			// Orders the rows right after parsing. The default field comes from the portal setting
			// DEFAULT_ROSTER_SORT, falling back to "Number" and then to the first field.
			toRet.sort(toRet.getDefaultSortField(), true);
			
			return toRet;
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to parse jsonObj: " + e.getMessage(), e,false);
			return null;
		}
	}
	
	/**
	 * The label match ignores case, e.g. the setting "number" matches a field labelled "Number".
	 * With no match the first field is used, and with no fields the result is null.
	 */
	public RosterField getDefaultSortField()
	{
		// If trying to find the default on empty list return null
		if (_fields.size() == 0) return null;
		
		// Find default roster sort
		String defaultRosterSort = "Number";
		defaultRosterSort = PortalSettings.getUnsortedString(
			PortalSettings.UnsortedPortalSetting.DEFAULT_ROSTER_SORT.value, 
			defaultRosterSort);
		
		RosterField toRet = null;
		for (RosterField rf : _fields)
			if (rf.getLabel().equalsIgnoreCase(defaultRosterSort))
			{
				toRet = rf;
				break;
			}
			
		if (toRet == null)
			toRet = _fields.get(0);
			
		return toRet;
	}
	
	/**
	 * Reorders rows in place using NaturalOrderComparator on each row's string value for the
	 * field, so digit runs compare as numbers, e.g. "2" before "10". A null field leaves the order
	 * unchanged.
	 */
	public void sort(final RosterField field, final boolean sortAscending)
	{
		if (field == null) return;
		
		Collections.sort(_entries, new Comparator<RosterEntry>()
		{
			@Override
			public int compare(RosterEntry re1, RosterEntry re2)
			{
				String val1 = re1.getValue(field);
				String val2 = re2.getValue(field);
				
				return NaturalOrderComparator.NUMERICAL_ORDER.compare(val1, val2);
			}
		});
	}
	
	public Collection<RosterField> getFields(){return _fields;}
	public Collection<RosterEntry> getEntries(){return _entries;}
}
