// Stand-in for Google Analytics v4 (play-services-analytics; its implementation is not served): hands out
// trackers and keeps every hit they were sent, in order, instead of sending it anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics
{
    private static GoogleAnalytics _instance;

    private final List<Map<String, String>> _hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (_instance == null)
            _instance = new GoogleAnalytics();
        return _instance;
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(this, trackingId);
    }

    /** The hits sent so far, each with its tracking id under "&tid". */
    public List<Map<String, String>> getHits()
    {
        return new ArrayList<Map<String, String>>(_hits);
    }

    void keep(Map<String, String> hit)
    {
        _hits.add(hit);
    }
}
