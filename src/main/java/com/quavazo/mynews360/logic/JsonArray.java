/*
 * Parses a JSON array and rebuilds it element by element, so that every nested object or array
 * comes back as the wrapper types that the typed getter and the iterator then cast to.
 */
package com.quavazo.mynews360.logic;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * org.json array whose nested objects and arrays are JsonObject and JsonArray; iterating it
 * yields its elements as JsonObject.
 */
public class JsonArray extends JSONArray implements Iterable<JsonObject>
{
    public JsonArray(String json) throws JSONException
    {
        this(new JSONArray(json));
    }

    /**
     * The wrapped copy is made through JsonObject.wrapValue, which recurses into nested
     * containers.
     */
    JsonArray(JSONArray source) throws JSONException
    {
        for (int i = 0; i < source.length(); i++)
            put(JsonObject.wrapValue(source.opt(i)));
    }

    public JsonObject getJsonObject(int index) throws JSONException
    {
        // The cast holds because construction stored nested objects as JsonObject.
        return (JsonObject) getJSONObject(index);
    }

    /**
     * For arrays of strings; an element that can't be read as a string throws.
     */
    public ArrayList<String> toList()
    {
        return Utils.jsonArrayToStringList(this);
    }

    @Override
    public Iterator<JsonObject> iterator()
    {
        return new Iterator<JsonObject>()
        {
            private int _index = 0;

            @Override
            public boolean hasNext()
            {
                return _index < length();
            }

            @Override
            public JsonObject next()
            {
                // Past the end, opt gives null, so next returns null rather than throwing.
                return (JsonObject) opt(_index++);
            }
        };
    }
}
