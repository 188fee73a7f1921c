/*
 * Parses a JSON object and copies it key by key, converting nested objects and arrays at every
 * depth into JsonObject and JsonArray. Because of that conversion, the typed getters can cast the
 * stored containers directly. Extra getters read dates through Utils.tryParseDate and return
 * defaults for missing values.
 */
package com.quavazo.mynews360.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Iterator;

/**
 * org.json object whose nested objects and arrays are JsonObject and JsonArray, with typed,
 * defaulted and date getters.
 */
public class JsonObject extends JSONObject
{
    public JsonObject(String json) throws JSONException
    {
        this(new JSONObject(json));
    }

    JsonObject(JSONObject source) throws JSONException
    {
        // Values pass through wrapValue, so the copy holds wrapper types all the way down.
        Iterator<String> keys = source.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            put(key, wrapValue(source.opt(key)));
        }
    }

    /**
     * Converts parsed org.json containers, recursively, so every level comes back as the wrapper
     * types; other values are returned unchanged.
     */
    static Object wrapValue(Object value) throws JSONException
    {
        // Example: {"a":[{"b":{}}]} becomes a JsonObject holding a JsonArray, whose JsonObject
        // holds another JsonObject.
        if (value instanceof JSONObject)
            return new JsonObject((JSONObject) value);
        if (value instanceof JSONArray)
            return new JsonArray((JSONArray) value);
        return value;
    }

    public JsonObject getJsonObject(String key) throws JSONException
    {
        return (JsonObject) getJSONObject(key);
    }

    public JsonObject optJsonObject(String key)
    {
        return (JsonObject) optJSONObject(key);
    }

    public JsonArray getJsonArray(String key) throws JSONException
    {
        return (JsonArray) getJSONArray(key);
    }

    public JsonArray optJsonArray(String key)
    {
        return optJSONArray(key);
    }

    /**
     * A covariant override, so even callers using the org.json name get a JsonArray; missing or
     * non-array values give null.
     */
    @Override
    public JsonArray optJSONArray(String key)
    {
        return (JsonArray) super.optJSONArray(key);
    }

    /**
     * A missing value or one that Utils.tryParseDate can't read throws, like the other getters.
     */
    public Calendar getCalendar(String key) throws JSONException
    {
        Calendar calendar = Utils.tryParseDate(getString(key));
        if (calendar == null)
            throw new JSONException("Value at " + key + " is not a date");
        return calendar;
    }

    public Calendar optCalendar(String key)
    {
        return Utils.tryParseDate(optString(key));
    }

    /**
     * Missing and JSON null values give defaultValue.
     */
    public String getString(String key, String defaultValue)
    {
        return isNull(key) ? defaultValue : optString(key);
    }

    public long getLong(String key, long defaultValue)
    {
        // A missing value gives defaultValue, as optLong does.
        return optLong(key, defaultValue);
    }

    public float getFloat(String key) throws JSONException
    {
        // Narrows the double to float, so values beyond float precision are rounded; for example,
        // 16777217 reads as 16777216.
        return (float) getDouble(key);
    }
}
