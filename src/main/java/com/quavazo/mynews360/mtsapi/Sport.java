/*
 * Keeps a process-wide list of sports downloaded from the portal sport list and looks sports up by
 * id and gender. initialize must run before getSportsList or getSportById return anything; once
 * the list is non-empty, later calls return true without downloading. getDefault builds a separate
 * "All Sports" entry with id 0 that is not in the list and is recognised by isDefault.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sport {

    private long mId;
    private String mName;
    private String mInternalName;
    private FilterGender mGender;

    /**
     * Shared by all callers; entries are only appended, by initialize.
     */
    private static ArrayList<Sport> lstSports = new ArrayList<>();
    private static final String MTS_GET_SPORTS_LIST_PATH = "portal/sport/list/";

    public static boolean initialize() {

        // if we have previously initialized an non empty lstSports, return true early
        if (lstSports != null && lstSports.size() > 0) return true;

        final Api api = new ApiMts(MTS_GET_SPORTS_LIST_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());

        // The download runs inside a callback so SplashActivity.attempt can hand in the
        // DownloadOptions to use; a null result makes initialize return false.
        final JSONArray array = SplashActivity.attempt(new SplashActivity.iDlAttempter<JSONArray>() {
            @Override public JSONArray down (DownloadOptions dlOptions) {
                api.setDlOptions(dlOptions);
                JSONArray array = api.downloadAsJsonArray();
                return array;
            }
        });
        if (array == null) return false;

        try {
            for (int i=0; i<array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item == null) continue;

                // parse item into object and add to list
                FilterGender gender = FilterGender.NOT_FILTERED;
                // Missing keys default to id 0 and empty names, so an entry without Id has the
                // same id as the default sport.
                int id = (item.has("Id") ? item.getInt("Id") : 0);
                String name = (item.has("DisplayName") ? item.getString("DisplayName") : "");
                String internalName = (item.has("InternalName") ? item.getString("InternalName") : "");
                // MobileGender codes 0 to 3 map to the four genders; any other code, or a missing
                // key, leaves NOT_FILTERED.
                if (item.has("MobileGender")) {
                    switch (item.getInt("MobileGender")) {
                        case 0: gender = FilterGender.NOT_FILTERED; break;
                        case 1: gender = FilterGender.BOYS; break;
                        case 2: gender = FilterGender.GIRLS; break;
                        case 3: gender = FilterGender.COED; break;
                    }
                }
                lstSports.add(new Sport(id, name, gender, internalName));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // quick sanity check of lstSports - we need at least 1
        if (lstSports == null || lstSports.size() <= 0) return false;

        return true;
    }

    private Sport(long id, String name, FilterGender gender, String internalName) {
        mId = id;
        mName = name;
        mGender = gender;
        mInternalName = internalName;
    }

    public static ArrayList<Sport> getSportsList() {
        return lstSports;
    }

    public static Sport getDefault() {
        return new Sport(0, "All Sports", FilterGender.NOT_FILTERED, "All Sports");
    }
    /**
     * Returns the first sport whose id and gender both match, so the same id under another gender
     * is a separate entry.
     */
    public static Sport getSportById (long id, FilterGender gender) {
        for (Sport sport : lstSports) {
            if (sport.mId == id && sport.mGender == gender) {
                return sport;
            }
        }
        return null;
    }

    public long getSportId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getInternalName() {
        return mInternalName;
    }

    public FilterGender getGender() {
        return mGender;
    }

    public int getGenderInt() { return mGender == null ? 0 : mGender.getIntValue(); }

    public boolean isDefault() {
        return mId == 0 && mGender == FilterGender.NOT_FILTERED;
    }

    /**
     * Gives 1 for any positive id, and 0 for the default sport or any non-positive id.
     */
    public int getType() { return mId > 0 ? 1 : 0; }
}
