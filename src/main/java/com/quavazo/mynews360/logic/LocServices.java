/*
 * Tracks location availability and the user's consent for location features. hasLocation checks
 * the hardware, and isTurnedOn checks the fine location permission and the providers. turnOn takes
 * the user through the permission prompt and, if needed, the system location settings, then
 * reports through iOnComplete. Consent is a single boolean in its own shared preferences file, set
 * true only when location ends up on and set false only through userRevoke.
 */
package com.quavazo.mynews360.logic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;

/**
 * Location for offers and beacons: whether the device has it, whether it is on for the app
 * (permission granted and a GPS or network provider enabled), and the user's consent, stored in
 * shared preferences.
 */
public class LocServices
{
    private static final String TAG = ":LocServices:";

    /**
     * The preference file and key hold the consent flag, so changing either forgets every stored
     * consent.
     */
    private static final String PREFS_NAME = "MyNews_LOC_PERMS";
    private static final String PREFS_OKAYED = "MyNews_LOC_OKAYED";

    private LocServices()
    {
    }

    public static boolean hasLocation(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean isTurnedOn(Context context)
    {
        // Only fine location counts, so a grant of coarse location alone reads as off.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean userOkayed()
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);

        // False until a consent has been stored.
        return prefs.getBoolean(PREFS_OKAYED, false);
    }

    public static void userRevoke()
    {
        // Clears only the stored consent; the permission and the system setting stay as they are.
        okay(false);
    }

    /**
     * Asks for the location permission, then, unless permissionOnly, opens the location setting
     * when no provider is on. Consent is stored once location is on; onComplete gets whether it is.
     */
    public static void turnOn(final MyNewsActivity activity, final boolean permissionOnly, final iOnComplete onComplete)
    {
        activity.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, null, new iPermissionListener()
        {
            @Override
            public void onComplete(boolean granted, String permission, int grantResult)
            {
                if (!granted)
                {
                    Utils.log_i(TAG, "Location permission denied", false);
                    // A denied permission reports false without opening settings.
                    done(false, onComplete);
                    return;
                }

                boolean on = isTurnedOn(activity);
                // permissionOnly callers get the current state without being sent to the settings
                // screen.
                if (on || permissionOnly)
                {
                    done(on, onComplete);
                    return;
                }

                // The listener is registered before the settings screen starts, so its result
                // can't arrive first.
                activity.addOnActivityResultListener(MyNewsActivity.LOCATION_SERVICES_REQUEST, new iActivityResultListener()
                {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data)
                    {
                        // the settings screen gives no result code; the setting itself tells
                        done(isTurnedOn(activity), onComplete);
                    }
                });
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MyNewsActivity.LOCATION_SERVICES_REQUEST);
            }
        });
    }

    private static void done(boolean on, iOnComplete onComplete)
    {
        // A false outcome leaves any earlier consent in place; only userRevoke clears it.
        if (on)
            okay(true);
        if (onComplete != null)
            onComplete.done(on);
    }

    private static void okay(boolean okayed)
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);

        // commit, so userOkayed reads the new value at once
        prefs.edit().putBoolean(PREFS_OKAYED, okayed).commit();
    }
}
