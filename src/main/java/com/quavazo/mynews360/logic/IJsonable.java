/*
 * Lets an object produce its own JSON object form.
 */
package com.quavazo.mynews360.logic;

import org.json.JSONObject;

/**
 * An object that can write itself as JSON.
 */
public interface IJsonable
{
    JSONObject toJson();
}
