// Stand-in for the Google Analytics v4 Tracker: merges its own parameters into each hit and hands the hit
// to GoogleAnalytics, which keeps it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
    private final GoogleAnalytics _analytics;
    private final Map<String, String> _params = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId)
    {
        _analytics = analytics;
        _params.put("&tid", trackingId);
    }

    public void set(String key, String value)
    {
        if (value == null)
            _params.remove(key);
        else
            _params.put(key, value);
    }

    public void setScreenName(String screenName)
    {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params)
    {
        Map<String, String> hit = new HashMap<String, String>(_params);
        hit.putAll(params);
        _analytics.keep(hit);
    }
}
