/*
 * Enumerates push notification categories, each with a display description, an importance and a
 * priority, and maps them to and from integer ids that are simply their ordinals. Per-type
 * opt-outs live in a dedicated SharedPreferences file keyed by that id, with every type enabled
 * until disabled.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;

public enum PushNoteType
{
    /**
     * Arguments are description, importance (1 to 4 here) and priority (-1 to 2 here); ids follow
     * declaration order, so inserting or reordering constants changes what stored ids and
     * preference keys mean.
     */
    BREAKING_NEWS("Breaking News", 4, 1),
    DAILY_DELIVERY("Daily Delivery", 3, 1),
    GEO_PERKS("Location Perks", 4, 2),
    MTS_ALERT("Team Alerts", 4, 2),
    MTS_SCHEDULE("Team Schedule Updates", 3, 1),
    MTS_SCORES("Team Score Updates", 2, 0),
    MTS_NEWS("Team News", 2, 0),
    WEATHER("Severe Weather", 4, 2),
    BEACON_ENTER("Special Promotions", 4, 2),
    BEACON_EXIT("Special Promotions", 1, -1);

    private static final String PREFS_NAME = "MyNews_PushNoteType";

    // INSTANCE VALUES
    private String _description;
    private int _importance;
    private int _priority;

    PushNoteType(String description, int importance, int priority)
    {
        if(description == null)
            throw new RuntimeException("Add description!");

        _description = description;
        _importance = importance;
        _priority = priority;
    }

    /**
     * Out-of-range ids give null; a null id throws NullPointerException at intValue.
     */
    public static PushNoteType from(Number id)
    {
        // If invalid, return null
        return from(id, null);
    }

    /**
     * Any Number is truncated by intValue, so 2.9 maps to GEO_PERKS (ordinal 2).
     */
    public static PushNoteType from(Number id, PushNoteType invalidReturn)
    {
        int intVal = id.intValue();
        PushNoteType[] arr = PushNoteType.values();
        if(intVal < 0 || intVal >= arr.length)
            return invalidReturn;

        return arr[intVal];
    }

    /**
     * Null maps to -1, which from() turns back into its invalid fallback.
     */
    public static int toInt(PushNoteType type)
    {
        if(type == null)
            return -1;

        return type.ordinal();
    }

    public int toInt()
    {
        return this.ordinal();
    }

    public int getImportance()
    {
        return _importance;
    }

    public int getPriority()
    {
        return _priority;
    }

    /**
     * These static getters dereference the argument, so a null type throws NullPointerException.
     */
    public static int getImportance(PushNoteType type)
    {
        return type._importance;
    }

    public static int getPriority(PushNoteType type)
    {
        return type._priority;
    }

    public static String getDescription(PushNoteType type)
    {
        return type._description;
    }

    public static void enable(PushNoteType type)
    {
        SharedPreferences sp = MyNewsApp.getSharedPreferences(PREFS_NAME);
        SharedPreferences.Editor editor = sp.edit();
        // Key is the file name plus the ordinal, e.g. WEATHER (ordinal 7) uses
        // "MyNews_PushNoteType_7"; commit writes synchronously.
        editor.putBoolean(PREFS_NAME + "_" + String.valueOf(type.toInt()), true);
        editor.commit();
    }

    public static void disable(PushNoteType type)
    {
        SharedPreferences sp = MyNewsApp.getSharedPreferences(PREFS_NAME);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFS_NAME + "_" + String.valueOf(type.toInt()), false);
        editor.commit();
    }

    public static boolean isEnabled(PushNoteType type)
    {
        SharedPreferences sp = MyNewsApp.getSharedPreferences(PREFS_NAME);

        // Enabled unless explicitly disabled
        return sp.getBoolean(PREFS_NAME + "_" + String.valueOf(type.toInt()), true);
    }
}
