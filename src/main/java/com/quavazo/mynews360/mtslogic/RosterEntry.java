/*
 * Parses roster entries from JSON and looks up each entry's values by field. Each entry keeps its
 * values in a SparseArray keyed by field link, which RosterValue.fromJson builds. getValue joins a
 * RosterField to that array through the field's value link, so fields and values of the same
 * roster line up by number.
 */
package com.quavazo.mynews360.mtslogic;

import android.util.SparseArray;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public class RosterEntry {

    private long _entityId;
    private long _id;
    private int _type;
    private long _creatorId;
    private long _seasonId;
    private long _imageId;
    private SparseArray<RosterValue> _values;

    private final static String TAG = ":RosterEntry:";

    /**
     * Logs and returns null when a key is missing or malformed; the array parser then drops the
     * entry.
     */
    private static RosterEntry fromJson(JsonObject o) {
        try {
            RosterEntry entry = new RosterEntry(o.getLong("Id"), o.getLong("EntityId"), o.getInt("Type"), o.getLong("CreatorId"), o.getLong("SeasonId"), o.getLong("CreatorId"));
            SparseArray<RosterValue> values = RosterValue.fromJson(o.getJsonArray("Values"));
            // When Values cannot be parsed, the empty array from the constructor stays in place,
            // so getValue never reads a null map.
            if (values != null) {
                entry._values = values;
            }
            return entry;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonObj: " + ex.getMessage(), ex, false);
        }
        return null;
    }
    /**
     * Null input gives null. Otherwise unparsable entries are left out, and an exception outside
     * the per-entry parse is logged and returns null.
     */
    public static ArrayList<RosterEntry> fromJson(JsonArray array) {
        if (array == null)
            return null;
        try {
            ArrayList<RosterEntry> result = new ArrayList<RosterEntry>();
            for (JsonObject o: array) {
                RosterEntry entry = RosterEntry.fromJson(o);
                if (entry != null) {
                    result.add(entry);
                }
            }
            return result;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonArray: " + ex.getMessage(), ex, false);
        }
        return null;
    }

    private RosterEntry(long id, long entityId, int type, long creatorId, long seasonId, long imageId) {
        _id = id;
        _entityId = entityId;
        _type = type;
        _creatorId = creatorId;
        _seasonId = seasonId;
        _imageId = imageId;

        _values = new SparseArray<RosterValue>();

    }

    public long getPlayerId() {
        return _id;
    }

    /**
     * Returns an empty string when the entry has no value for the field, for example a field with
     * link 7 when no value is keyed 7.
     */
    public String getValue(RosterField field) {
        RosterValue val = _values.get(field.getValueLink());
        if (val == null)
            return "";
        return val.toString(field);
    }


}
