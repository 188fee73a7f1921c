/*
 * Parses the values of one roster entry into a SparseArray keyed by the field link each value
 * belongs to, and RosterEntry reads that array through RosterField.getValueLink.
 */
package com.quavazo.mynews360.mtslogic;

import android.util.SparseArray;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

public class RosterValue {

    private final static String TAG = ":RosterValue:";

    private RosterValue() {}

    private String _value;
    private int _fieldLink;

    private static RosterValue fromJson(JsonObject o) {
        try {
            RosterValue v = new RosterValue();
            // A missing ValueNumber gives link 0.
            v._fieldLink = o.optInt("ValueNumber", 0);
            v._value = o.getString("Value");
            // a portal value number, when present, overrides the value number
            int pvn = o.optInt("PortalValueNum", 0);
            // For example, ValueNumber 4 with PortalValueNum 12 is stored under 12, while a
            // PortalValueNum of 0 or none keeps 4.
            if (pvn > 0)
                v._fieldLink = pvn;
            return v;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonObj: " + ex.getMessage(), ex, false);
        }
        return null;
    }
    public static SparseArray<RosterValue> fromJson(JsonArray array) {
        if (array == null)
            return null;
        try {
            SparseArray<RosterValue> res = new SparseArray<RosterValue>();
            for (JsonObject o: array) {
                RosterValue v = RosterValue.fromJson(o);
                if (v != null) {
                    // Values with the same link overwrite each other, so the last one in the array
                    // wins.
                    res.put(v._fieldLink, v);
                }
            }
            return res;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonArray: " + ex.getMessage(), ex, false);
        }
        return null;
    }

    /**
     * Ignores the field argument and returns the raw string.
     */
    public String toString(RosterField field) {
        return _value;
    }

}
