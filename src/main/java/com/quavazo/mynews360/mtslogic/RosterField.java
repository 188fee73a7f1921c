/*
 * Parses the column definitions of a roster from JSON and orders them for display. Each field
 * carries a label, display order and type codes, and a value link read from ValueNumber.
 * RosterEntry.getValue uses that link as the key into an entry's values. The array parser drops
 * fields that fail to parse and sorts the rest by display order.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RosterField {

    private final static String TAG = ":RosterField:";

    /**
     * Any missing or mistyped key makes this log and return null.
     */
    private static RosterField fromJson(JsonObject o) {
        try {
            RosterField field = new RosterField();
            field._id = o.getLong("Id");
            field._label = o.getString("Label");
            field._valueLink = o.getInt("ValueNumber");
            field._displayOrder = o.getInt("DisplayOrder");
            field._valueType = o.getInt("ValueType");
            field._displayType = o.getInt("DisplayType");
            return field;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonObj: " + ex.getMessage(), ex, false);
        }
        return null;
    }
    public static ArrayList<RosterField> fromJson(JsonArray array) {
        if (array == null)
            return null;
        try {
            ArrayList<RosterField> result = new ArrayList<RosterField>();
            for (JsonObject o: array) {
                RosterField field = RosterField.fromJson(o);
                if (field != null) {
                    result.add(field);
                }
            }
            // Sorts ascending by DisplayOrder. Equal orders compare as 0 and Collections.sort is
            // stable, so ties keep their JSON order: orders 3, 1, 1 come out as 1, 1, 3, with the
            // two 1s in their original order.
            Collections.sort(result,new Comparator<RosterField>(){

                @Override
                public int compare(RosterField lhs, RosterField rhs) {
                    int result = 0;
                    if (lhs._displayOrder < rhs._displayOrder) {
                        result = -1;
                    } else if (lhs._displayOrder > rhs._displayOrder) {
                        result = 1;
                    }
                    return result;
                }
            });
            return result;
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonArray: " + ex.getMessage(), ex, false);
        }
        return null;
    }

    private int _displayType;
    private int _displayOrder;
    private int _valueType;
    /**
     * Key into an entry's values; it must match the link that RosterValue stores for the same
     * column.
     */
    private int _valueLink;
    private long _id;
    private String _label;

    private RosterField() {

    }

    public long getId() {
        return _id;
    }

    public String getLabel() {
        return _label;
    }

    public int getValueLink() {
        return _valueLink;
    }

    public int getValueType() {
        return _valueType;
    }

    public int getDisplayType() {
        return _displayType;
    }

    /**
     * String conversion gives the label, so a field can be shown directly wherever a string is
     * expected.
     */
    @Override
    public String toString() {
        return _label;
    }
}
