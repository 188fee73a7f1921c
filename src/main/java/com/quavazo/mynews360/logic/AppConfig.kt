/*
 * Keeps a handful of app settings in a private SharedPreferences file named "app_config", each one
 * a property whose getter reads its own key with a default and whose setter writes through one of
 * two private helpers. Nothing is cached, so every read reflects the latest write. getInstance
 * hands out one shared object, built on the first call.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.content.SharedPreferences

class AppConfig(context: Context) {

    /**
     * Left public, so other code can read the same keys directly and will see what the setters
     * wrote.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /**
     * An unset key reads as "", and the `?: ""` also turns a stored null into "", so callers never
     * get null.
     */
    var pianoApplicationId: String
        get() = prefs.getString("piano_application_id", "") ?: ""
        set(value) = putString("piano_application_id", value)

    var pianoSecret: String
        get() = prefs.getString("piano_secret", "") ?: ""
        set(value) = putString("piano_secret", value)

    /**
     * Defaults differ per key: these first two read as true until written, the later ones as
     * false.
     */
    var showPuzzles: Boolean
        get() = prefs.getBoolean("show_puzzles", true)
        set(value) = putBoolean("show_puzzles", value)

    var showEEditionReaderTips: Boolean
        get() = prefs.getBoolean("show_eedition_reader_tips", true)
        set(value) = putBoolean("show_eedition_reader_tips", value)

    var skipOverviews: Boolean
        get() = prefs.getBoolean("skip_overviews", false)
        set(value) = putBoolean("skip_overviews", value)

    var enableDebugMode: Boolean
        get() = prefs.getBoolean("enable_debug_mode", false)
        set(value) = putBoolean("enable_debug_mode", value)

    var trendingNewsHeaderText: String
        get() = prefs.getString("trending_news_header_text", "") ?: ""
        set(value) = putString("trending_news_header_text", value)

    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    private fun putBoolean(key: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun putString(key: String, value: String) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    companion object {
        @Volatile
        private var instance: AppConfig? = null

        fun getInstance(context: Context): AppConfig =
            instance ?: synchronized(this) {
                instance ?: AppConfig(context).also { instance = it }
            }
    }
}
