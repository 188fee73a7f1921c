/*
 * Builds a diagnostic screen and lets the user email it as plain text: device, app and memory
 * details, FCM and beacon status, received notifications, location permission state and the disc
 * log. The notification and disc log sections are read from shared preferences on background
 * threads and posted to their views when each task finishes. Every button opens a PIN dialog that
 * checks the SHA-256 hex of the input against a stored digest. One button wipes app data, switches
 * beta endpoints and restarts the app, and two others toggle or clear the disc log. The static
 * logToDisk and sortDiscLogs write and order the disc log entries in the "Geo_Logus" preferences.
 */
package com.quavazo.mynews360;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavazo.mynews360.api.Beacon;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Hasher;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PopUps.PinPopUpDialog;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class InfoActivity extends MyNewsActivity {
    private static final String TAG                    = ":InfoActivity:";
    /**
     * Hex SHA-256 digest that each PIN callback compares case-insensitively with
     * Hasher.sha256(input).asHex(); the PIN itself never appears here.
     */
    private static final String PASSWORD               = "adf7448cdd929f2bdcd4e26092cfb61b303d220a4a04f522cff0ce9f74fb9129";
    /**
     * Used both to write stamps in logToDisk and to parse them back in sortDiscLogs, so a change
     * here leaves earlier entries unparseable by the comparator. The pattern has no year field.
     */
    private static final String DISC_LOG_STAMP_FORMAT  = "MMM dd hh:mm:ss.SSS a";

    /**
     * The section texts are kept in fields so the email button can join them later. _pushInfoData
     * and _discInfoData are filled by background tasks, so an early tap sends only what those
     * tasks have built so far.
     */
    private String        _cannedInfo;
    private String        _fcmInfoData;
    private String        _beaconInfoData;
    private String        _pushInfoData;
    private String        _geoInfoData;
    private String        _discInfoData;
    /**
     * Mirrors the "Geo_Logus_enabled" preference. It is read once in onCreate and flipped by the
     * disc log toggle callback.
     */
    private boolean       _discLogsOn        = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.info_activity);
        final TextView infoTextView       = (TextView)this.findViewById(R.id.info);
        final TextView fcmInfoTextView    = (TextView)this.findViewById(R.id.fcmInfo);
        final TextView beaconInfoTextView = (TextView)this.findViewById(R.id.beaconInfo);
        final TextView pushInfo           = (TextView)this.findViewById(R.id.pushInfo);
        final TextView geoInfo            = (TextView)this.findViewById(R.id.geoInfo);
        final TextView emailButton        = (TextView)this.findViewById(R.id.emailButton);
        final TextView discLogsButtonClear= (TextView)this.findViewById(R.id.discLogsButtonClear);
        final TextView discLogInfo        = (TextView)this.findViewById(R.id.discLogInfo);
        final TextView discLogsButtonView = (TextView)this.findViewById(R.id.discLogsButton);
        View betaButtonWrapper            =       findViewById(R.id.betaButtonWrapper);
        View toggleBetaButtonView         =       findViewById(R.id.betaButton);
        final CheckBox toggleBetaButtonCMS = (CheckBox)findViewById(R.id.betaButtonCMS);
        final CheckBox toggleBetaButtonMyNews = (CheckBox)findViewById(R.id.betaButtonMyNews);

        final String appInfo = SplashActivity.getAppInfo(this);
        final String tMemory = SplashActivity.getMemoryTInfo(this);
        final String aMemory = SplashActivity.getMemoryAInfo(this);
        String tmp = SplashActivity.getDeviceInfo(this);
        // The same text as the info view; it opens the emailed body.
        _cannedInfo = tmp + "\n" + appInfo + "\n" + tMemory + "\n" + aMemory;
        infoTextView.setText(tmp + "\n" + appInfo + "\n" + tMemory + "\n" + aMemory);

        _fcmInfoData = Fcm.getFcmInfo();
        fcmInfoTextView.setText(_fcmInfoData);

        tmp =         "\n\nBeacon Info-"                                                    +
                      "\nSupported: "          + Beacons.hasBeaconSupport(this)          +
                      "\nHas Beacons: "        + Beacon.Companion.hasBeacons()           +
                      "\nEnabled: "            + Beacons.isBeaconScanningEnabled()       +
                      "\nBackground Scan Enabled: " + Beacons.beaconBootstrapEnabled()       +
                      "\nBluetooth Enabled: "  + Beacons.isBluetoothEnabled(this);

        _beaconInfoData = tmp;
        beaconInfoTextView.setText(tmp);

        _pushInfoData = "\n\nReceived Notifications-";
        // Reads the "noteys" set from "gcmPrefs" off the main thread. Copying it into a TreeSet
        // gives alphabetical order and a set that may be changed, since the one returned by
        // getStringSet must not be modified.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences sharedPreferences = MyNewsApp.getSharedPreferences("gcmPrefs");
                TreeSet<String> items = new TreeSet<>(sharedPreferences.getStringSet("noteys", new TreeSet<String>()));
                boolean first = true;
                for(String item : items) {
                    // The separator goes only between entries, so two items give item, dashes,
                    // item. An empty set leaves just the header.
                    if(!first) {
                        _pushInfoData += "\n------------------------------------";
                    }
                    _pushInfoData += "\n\t\t" + item;
                    first = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pushInfo.setText(_pushInfoData);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        _geoInfoData = "\n\nGeo Tracking Info-";
        // Read before the disc log task starts, because that task branches on it.
        _discLogsOn  = diskLoggingEnabled();
        tmp = 
                      "\n\tUser Okayed: "      + LocServices.userOkayed()                +
                      "\n\tLocations Enabled: " + LocServices.isTurnedOn(this);
        _geoInfoData += tmp;
        geoInfo.setText(_geoInfoData);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _discInfoData = "\n\nDisc Logs-";
                // When logging is off, the section is only the header plus "Not Enabled", and the
                // stored log is never read.
                if(!_discLogsOn)
                {
                    _discInfoData += "\n\tNot Enabled";
                    return null;
                }

                _discInfoData += "\n";
                prefs = MyNewsApp.getSharedPreferences("Geo_Logus");
                TreeSet<String> tree = new TreeSet<>(prefs.getStringSet("Geo_Logus_tree", new TreeSet<String>()));
                // The TreeSet orders entries by string, which starts with the month name.
                // sortDiscLogs reorders them by parsed timestamp, newest first.
                ArrayList<String> discLogs = sortDiscLogs(tree);
                boolean first = true;
                for(String item : discLogs) {
                    if(!first) {
                        _discInfoData += "\n------------------------------------";
                    }
                    _discInfoData += "\n\t\t" + item;
                    first = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                discLogInfo.setText(_discInfoData);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _geoInfoData is not part of this concatenation. The same text is also logged
                // through Utils.log_i before the share chooser opens.
                final String tmp = "" + _cannedInfo + _fcmInfoData + _beaconInfoData + _pushInfoData + _discInfoData;
                Utils.log_i("MyNewsInfo", tmp, false);
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The subject is the app_name string resource followed by " info".
                final String template = getResources().getString(R.string.app_name) + " info";
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, template);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tmp);
                InfoActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email"));
            }
        });


        // The MyNews beta checkbox is hidden when App360 is disabled, but its checked state is
        // still read when the beta toggle is confirmed.
        if (!App360.isEnabled()) {
            toggleBetaButtonMyNews.setVisibility(View.GONE);
        }

        // One checkbox drives both the App360 and AppMts CMS URLs, so it starts checked if either
        // URL is beta, and both are set to the same value on confirm.
        if(App360.urlIsBeta() || AppMts.urlIsBeta()) {
            toggleBetaButtonCMS.setChecked(true);
        }

        if(App360.urlMyNewsIsBeta()) {
            toggleBetaButtonMyNews.setChecked(true);
        }

        toggleBetaButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinPopUpDialog pinPop = PinPopUpDialog.create(InfoActivity.this);
                pinPop.build("This feature is password protected.");
                pinPop.setCallback(new PinPopUpDialog.PinPopUpDialogCallback() {
                    private boolean _success = false;
                    @Override
                    public void onSubmitClick(String text, int fragmentIndex, int[] pinViewIds) {
                        // A wrong PIN clears the entry and returns with _success still false.
                        // onComplete then returns true unless Cancel was the clicked item.
                        if(!PASSWORD.equalsIgnoreCase(Hasher.sha256(text).asHex())) {
                            pinPop.clearPassCode();
                            return;
                        }

                        //wipe app data (everything but lib) before switching
                        clearApplicationData();

                        // These toggles run after the wipe, so whatever they persist is written
                        // into the emptied data directory.
                        App360.toggleBeta(InfoActivity.this, toggleBetaButtonCMS.isChecked());
                        AppMts.toggleBeta(InfoActivity.this, toggleBetaButtonCMS.isChecked());
                        App360.toggleBetaMyNews(InfoActivity.this, toggleBetaButtonMyNews.isChecked());

                        // Schedules SplashActivity through an RTC alarm 3000 ms from now and then
                        // kills the process, so the app comes back fresh with the new beta
                        // settings. FLAG_CANCEL_CURRENT replaces any pending intent left under
                        // request code 98465.
                        Intent i = new Intent(InfoActivity.this, SplashActivity.class);
                        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                        PendingIntent pi = PendingIntent.getActivity(InfoActivity.this, 98465, i, flags);
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pi);
                        InfoActivity.super.finish();
                        System.exit(0);
                        _success = true;
                    }

                    @Override
                    public void onCancelClick() {
                    }

                    @Override
                    public boolean onComplete(PinPopUpDialog.ClickedItem clickedItem) {
                        // Returns false after a successful submit or a Cancel click, and true in
                        // every other case.
                        if(_success) {
                            return false;
                        }

                        if(clickedItem == PinPopUpDialog.ClickedItem.CANCEL_BUTTON) {
                            return false;
                        }

                        return true;
                    }
                });
                pinPop.show();
            }
        });


        final String enabledStop  = "Disable Disc Logs";
        final String enabledStart = "Enable Disc Logs";
        final String diskLogsButtonText = _discLogsOn ? enabledStop : enabledStart;
        discLogsButtonView.setText(diskLogsButtonText);
        discLogsButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PinPopUpDialog pinPop = PinPopUpDialog.create(InfoActivity.this);
                pinPop.build("This feature is password protected.");
                pinPop.setCallback(new PinPopUpDialog.PinPopUpDialogCallback() {
                    private boolean _success = false;
                    @Override
                    public void onSubmitClick(String text, int fragmentIndex, int[] pinViewIds) {
                        // A submit passes if its hash matches the PIN, or if it is the literal
                        // "Bypass" while logging is on.
                        if( (!_discLogsOn || !"Bypass".equals(text)                      ) &&
                            (!PASSWORD.equalsIgnoreCase(Hasher.sha256(text).asHex()))      )
                        {
                            pinPop.clearPassCode();
                            return;
                        }

                        // The new value is saved with apply, which writes asynchronously. The disc
                        // log section on screen is not reloaded until the activity is created
                        // again.
                        _discLogsOn = !_discLogsOn;
                        MyNewsApp.getSharedPreferences("Geo_Logus")
                                 .edit()
                                 .putBoolean("Geo_Logus_enabled", _discLogsOn)
                                 .apply();
                        discLogsButtonView.setText( _discLogsOn ? enabledStop : enabledStart);
                        _success = true;
                    }

                    @Override
                    public void onCancelClick() {
                    }

                    @Override
                    public boolean onComplete(PinPopUpDialog.ClickedItem clickedItem) {
                        if(_success) {
                            return false;
                        }

                        if(clickedItem == PinPopUpDialog.ClickedItem.CANCEL_BUTTON) {
                            return false;
                        }

                        return true;
                    }
                });
                // While logging is on, the click submits "Bypass" itself and hides the dialog, so
                // turning logging off needs no PIN. Turning it on shows the dialog and needs the
                // PIN.
                if(_discLogsOn) {
                    pinPop.submit("Bypass", 0, null);
                    pinPop.hide();
                } else {
                    pinPop.show();
                }
            }
        });

        discLogsButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PinPopUpDialog pinPop = PinPopUpDialog.create(InfoActivity.this);
                pinPop.build("This feature is password protected.");
                pinPop.setCallback(new PinPopUpDialog.PinPopUpDialogCallback() {
                    private boolean _success = false;
                    @Override
                    public void onSubmitClick(String text, int fragmentIndex, int[] pinViewIds) {
                        // Same acceptance rule as the toggle: a matching PIN, or "Bypass" while
                        // logging is on.
                        if( (!_discLogsOn || !"Bypass".equals(text)                      ) &&
                            (!PASSWORD.equalsIgnoreCase(Hasher.sha256(text).asHex()))      )
                        {
                            pinPop.clearPassCode();
                            return;
                        }

                        // Replaces the stored log with an empty set through a synchronous commit.
                        // The text already on screen stays until the activity is reopened.
                        MyNewsApp.getSharedPreferences("Geo_Logus")
                                 .edit()
                                 .putStringSet("Geo_Logus_tree", new TreeSet<String>())
                                 .commit();
                        _success = true;
                    }

                    @Override
                    public void onCancelClick() {
                    }

                    @Override
                    public boolean onComplete(PinPopUpDialog.ClickedItem clickedItem) {
                        if(_success) {
                            return false;
                        }

                        if(clickedItem == PinPopUpDialog.ClickedItem.CANCEL_BUTTON) {
                            return false;
                        }

                        return true;
                    }
                });
                // As with the toggle, clearing needs no PIN while logging is on.
                if(_discLogsOn) {
                    pinPop.submit("Bypass", 0, null);
                    pinPop.hide();
                } else {
                    pinPop.show();
                }
            }
        });
    }

    /**
     * The parent of the cache directory is the app's data directory. Each top-level entry except
     * "lib" is deleted recursively, and each name is logged as it is processed.
     */
    private void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                    Utils.log_d(TAG, "/" + fileName + "  DELETED *******************", false);
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has children.
     * Returns false for null, and stops at the first child that fails, leaving the remaining
     * entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Reads the same flag logToDisk checks, defaulting to off when it was never set.
     */
    public static boolean diskLoggingEnabled() {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences("Geo_Logus");
        return prefs.getBoolean("Geo_Logus_enabled", false);
    }

    /**
     * Class-level synchronization keeps two calls in this process from both reading the same set
     * and each committing a copy without the other's entry.
     */
    public static synchronized void logToDisk(final String tag, final String msg) {
        final SharedPreferences prefs = MyNewsApp.getSharedPreferences("Geo_Logus");
        if(!prefs.getBoolean("Geo_Logus_enabled", false)) {
            return;
        }

        Set<String> logus = prefs.getStringSet("Geo_Logus_tree", new TreeSet<String>());
        TreeSet<String> tree = new TreeSet<>(logus);
        Calendar cal = Calendar.getInstance();
        String stamp = Utils.formatDate(cal, DISC_LOG_STAMP_FORMAT);
        // An entry has the form stamp, "| ", tag, " \n", message. Because it goes into a set, an
        // identical stamp, tag and message is stored once.
        tree.add(stamp + "| " + tag + " \n" + msg);
        prefs.edit().putStringSet("Geo_Logus_tree", tree).commit();
    }

    /**
     * Returns an empty list for null. Otherwise it copies the entries and sorts them newest first
     * by the stamp before the first "|".
     */
    public static ArrayList<String> sortDiscLogs(TreeSet<String> currentLogs) {
        if(currentLogs == null) {
            return new ArrayList<String>();
        }

        ArrayList<String> data = new ArrayList<String>(currentLogs);
        Collections.sort(data, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int ans = 0;
                // A pair compares as 0 when either side lacks "|" or either stamp parse yields
                // null. Because the stamps have no year, order follows month, day and time only.
                if(lhs.contains("|") && rhs.contains("|")) {
                    Calendar left  = Utils.tryParseDate(lhs.split("\\|")[0], DISC_LOG_STAMP_FORMAT);
                    Calendar right = Utils.tryParseDate(rhs.split("\\|")[0], DISC_LOG_STAMP_FORMAT);
                    if(left != null & right != null) {
                        // right.compareTo(left) reverses the natural order, so later stamps come
                        // first.
                        ans = right.compareTo(left);
                    }
                }

                return ans;
            }
        });

        return data;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.SECRET_INFO);
    }
}
