/*
 * Keeps a connected flag per handler and logs each change together with the creating activity's
 * class name. connect and disconnect are idempotent, so repeated calls log nothing.
 */
package com.quavazo.mynews360.logic;

import androidx.fragment.app.FragmentActivity;

/**
 * The Google API connection that the activities share: connected while a screen is started,
 * disconnected when the app's screens end. No Google API is used through it, so it only keeps
 * and logs the state.
 */
public class GoogleApiClientHandler
{
    private static final String TAG = ":GoogleApiClient:";

    private final String _createdBy;
    private boolean _connected = false;

    private GoogleApiClientHandler(String createdBy)
    {
        _createdBy = createdBy;
    }

    public static GoogleApiClientHandler create(FragmentActivity activity)
    {
        // Only the simple class name is kept, so the handler holds no reference to the activity.
        return new GoogleApiClientHandler(activity.getClass().getSimpleName());
    }

    public void connect()
    {
        if (_connected)
            return;
        _connected = true;
        Utils.log_d(TAG, "Connected (created by " + _createdBy + ")", false);
    }

    /**
     * The flag has no use without a client.
     */
    public void disconnect(boolean flag)
    {
        if (!_connected)
            return;
        _connected = false;
        Utils.log_d(TAG, "Disconnected (created by " + _createdBy + ")", false);
    }
}
