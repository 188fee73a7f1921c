// Stand-in for Firebase Crashlytics (its reports go to Google's service, which can't be had here, and it starts
// only through the Firebase app's merged manifest): keeps the custom keys and user id, logs the rest.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics
{
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> _customKeys = new HashMap<String, String>();
    private String _userId;

    public static FirebaseCrashlytics getInstance()
    {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value)
    {
        _customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier)
    {
        _userId = identifier;
    }

    public void log(String message)
    {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable)
    {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    /** The custom keys set so far. */
    public synchronized Map<String, String> getCustomKeys()
    {
        return new HashMap<String, String>(_customKeys);
    }

    /** The user id set last, or null. */
    public synchronized String getUserId()
    {
        return _userId;
    }
}
