package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * School entry from the portal school list; missing fields fall back to -1 or "".
 */
public class School {
    private static final String TAG = "===School===";

    private static final String SCHOOL_LIST = "portal/schools/list/";

    private long mId;
    private String mName;

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getRealName() {
        return mRealName;
    }

    public String getUrlName() {
        return mUrlName;
    }

    public String getDisplayAs() {
        return mDisplayAs;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public int getRank() {
        return mRank;
    }

    public String getZipCode() {
        return mZipCode;
    }

    private String mRealName;
    private String mUrlName;
    private String mDisplayAs;
    private int mDisplayOrder;
    private int mRank;
    private String mZipCode;

    /**
     *
     * @param obj JsonObject of an element of portal/schools/list
     * @return School object constructed with the JsonObject. If null is returned it might be an error.
     */
    public static School parse(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        School result = new School();
        try {
            result.mId = obj.optLong("Id", -1);
            result.mName = obj.optString("Name", "");
            result.mDisplayAs = obj.optString("DisplayAs", "");
            result.mRealName = obj.optString("RealName", "");
            result.mUrlName = obj.optString("UrlName", "");
            result.mDisplayOrder = obj.optInt("DisplayOrder", -1);
            result.mRank = obj.optInt("Rank", -1);
            result.mZipCode = obj.optString("ZipCode", "");
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     *
     * @return ArrayList of School that is the result of a query that returns all the schools in the current portal. Can be null if error. Can be empty if there are no schools.
     */
    public static ArrayList<School> getPortalSchools() {
        // Object to be sent as response:
        ArrayList<School> schoolList = null;
        // get school list and convert it to a School list to be sent as response:
        // (also can be null if error)
        Api api = new ApiMts(SCHOOL_LIST, false);
        // The portal id parameter is added before the download, so only this portal's schools
        // come back.
        api.addParam("p", AppMts.getPortalId());
        JSONArray portalList = api.downloadAsJsonArray();

        if (portalList != null) {
            schoolList = new ArrayList<>();
            try {
                for (int i = 0; i < portalList.length(); ++i) {
                    JSONObject schoolJson = portalList.getJSONObject(i);
                    if (schoolJson == null) {
                        // error:
                        return null;
                    }
                    // Entries that fail to parse are skipped, while a null array element aborts
                    // the whole list.
                    School t = School.parse(schoolJson);
                    if (t != null) {
                        schoolList.add(t);
                    }
                    // else not added.
                }
            } catch (Exception e) {
                return null;
            }
        }
        // schoolList can be null or empty.
        return schoolList;
    }
}
