/*
 * Manages Bluetooth LE beacon region monitoring through the AltBeacon library, all in static
 * state. startBeaconScanning configures and binds the shared BeaconManager. A background task then
 * downloads the beacon list, waits for onBeaconServiceConnect to mark the consumer ready, and
 * registers one region per beacon. Enter and exit callbacks that arrive before the list exists are
 * queued and replayed by setBeacons. An exit arms a cool-down timer whose departure notice a new
 * entry can cancel. Scanning and bootstrap choices persist in "beacon_prefs".
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.api.Beacon;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class Beacons 
{

    private static final String TAG = ":Beacons:";

    /**
     * Expected to run once the bind requested in startBeaconScanning has connected, and it assumes
     * _beaconManager is already set. Setting _beaconConsumerReady releases the download task,
     * which polls that flag before registering regions.
     */
    public static void onBeaconServiceConnect(final MyNewsApp context)
    {
        // Each library callback is forwarded to the static handlers below, together with the
        // application passed in here.
        _beaconManager.setMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                Beacons.didEnterRegion(context, region);
            }

            @Override
            public void didExitRegion(Region region)
            {
                Beacons.didExitRegion(context, region);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                Beacons.didDetermineStateForRegion(context, state, region);
            }
        });

        _beaconConsumerReady = true;

        Utils.log_i(TAG, "Beacon Consumer Ready.", false);
    }

    public static void didEnterRegion(MyNewsApp app, Region region)
    {
        // Region id1 holds the beacon id, which findBeacon matches case-insensitively. Regions
        // whose id is not in the downloaded list are ignored.
        Utils.log_i(TAG, "Did Enter Region | RegionId:" + region.getUniqueId() + " BeaconId:" + region.getId1(), false);

        if(_beacons == null)
        {
            Utils.log_i(TAG, "No Beacons Specified", false);

            //we haven't download the beacons yet, save this callback for later.
            saveRegionEvent(region, true);
            return;
        }

        try
        {
            // A pending timer means some beacon region was left less than the cool-down period
            // ago. Re-entry then only cancels that departure: no welcome notification is posted,
            // no listener is called and _inBeaconRange stays true. The single timer is shared by
            // all beacons, so entering any region cancels a pending departure from another.
            if(_notificationTimer != null)
            {
                Utils.log_d(TAG, "Cool down timer cancelled", false);
                _notificationTimer.cancel();
                _notificationTimer = null;
            }
            else
            {
                final Beacon activeRegion = findBeacon(region.getId1().toString());
                if(activeRegion != null)
                {
                    // With no open MyNewsActivity the user is told through a notification that
                    // opens SplashActivity. Otherwise only the listeners are told.
                    if(MyNewsActivity.getActivityCount() == 0)
                    {
                        //show notification
                        Intent intent = new Intent(app, SplashActivity.class);
                        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code
                        // 0 for the same target, so the new extras replace it.
                        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // The notification id is the hash of the beacon id, so the enter and exit
                        // notifications of one beacon share an id.
                        MyNewsActivity.createNotification(app, activeRegion.getName(), activeRegion.getWelcomeMsg(), activeRegion.getId().hashCode(), pendingIntent, null, PushNoteType.BEACON_ENTER);
                        Utils.log_d(TAG, "Created notification", false);
                    }
                    else
                    {
                        //notify app we have entered range
                        for(iOnBeaconStateChanged callback : _beaconCallbacks.values())
                        {
                            if(callback != null)
                            {
                                // Listener errors are swallowed so that one failing listener does
                                // not stop the others.
                                try{ callback.onBeaconStateChanged(activeRegion, true); }catch(Exception e) { }
                            }
                        }
                        Utils.log_d(TAG, "Not creating notification, app already running.", false);
                    }

                    _inBeaconRange = true;
                }
            }
        }
        catch(Exception e)
        {
            Utils.log_e(TAG, "Error creating notification: " + e.getMessage(), false);
        }
    }

    public static void didExitRegion(final MyNewsApp context, Region region)
    {
        Utils.log_i(TAG, "Did Exit Region | RegionId:" + region.getUniqueId() + " BeaconId:" + region.getId1(), false);

        if(_beacons == null)
        {
            Utils.log_i(TAG, "No Beacons Specified", false);

            //we haven't download the beacons yet, save this callback for later.
            saveRegionEvent(region, false);
            return;
        }

        try
        {
            final Beacon activeRegion = findBeacon(region.getId1().toString());
            if(activeRegion != null)
            {
                // Only one departure is scheduled at a time. Further exits while the timer is
                // pending keep its original deadline, though the log below still reports a start.
                if(_notificationTimer == null)
                {
                    Utils.log_d(TAG, "Cool down timer initiated", false);

                    _notificationTimer = new Timer();
                    // Fires after _beaconCoolDownTimer milliseconds on the Timer's own thread, so
                    // listeners are called off the main thread. Cancelling the timer from inside
                    // its own task ends that thread after this run.
                    _notificationTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            Intent intent = new Intent(context, SplashActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            MyNewsActivity.createNotification(context, activeRegion.getName(), activeRegion.getDepartureMsg(), activeRegion.getId().hashCode(), pendingIntent, null, PushNoteType.BEACON_EXIT);

                            Utils.log_i(TAG, "Created notification", false);

                            _notificationTimer.cancel();
                            _notificationTimer = null;
                            _inBeaconRange = false;

                            for(iOnBeaconStateChanged callback : _beaconCallbacks.values())
                            {
                                if(callback != null)
                                {
                                    try{ callback.onBeaconStateChanged(activeRegion, false); }catch(Exception e) { }
                                }
                            }
                        }
                    }, _beaconCoolDownTimer);
                }
                Utils.log_d(TAG, "Cool down timer started", false);
            }
        }
        catch(Exception e)
        {
            Utils.log_e(TAG, "Error creating notification: " + e.getMessage(), false);
        }
    }

    public static void didDetermineStateForRegion(MyNewsApp app, int state, Region region)
    {

    }

    /**
     * Reads the flag written by startBeaconScanning and disableBeaconScanning. Any failure while
     * reading counts as disabled.
     */
    public static boolean isBeaconScanningEnabled()
    {
        boolean returnVal = false;
        try
        {
            returnVal = MyNewsApp.getSharedPreferences("beacon_prefs").getBoolean("scanningEnabled", false);
        }
        catch(Exception e){ }
        return returnVal;
    }

    /**
     * Undoes startBeaconScanning: it stores scanning and bootstrap as off, stops monitoring each
     * region, unbinds the given app, and clears the queued events and listeners.
     * _beaconCallbacksCounter is not reset, so ids handed out later never equal earlier ones.
     */
    public static void disableBeaconScanning(final MyNewsApp context)
    {
        //update storage prefs
        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences("beacon_prefs").edit();
        editor.putBoolean("scanningEnabled", false);
        editor.commit();

        //disable beacon bootstrap service.
        disableBeaconBootstrap();

        //shutdown background scanning
        if(_beaconManager != null)
        {
            Collection<Region> regions = _beaconManager.getMonitoredRegions();
            if(regions != null)
            {
                for(Region r : regions)
                {
                    if(r != null)
                    {
                        try
                        {
                            // An error on one region is ignored so that the remaining regions are
                            // still stopped.
                            _beaconManager.stopMonitoringBeaconsInRegion(r);
                        }
                        catch(Exception e) { }
                    }
                }
            }

            _beaconManager.unbind(context);
        }

        //disable all beacon functions
        _beaconScanning = false;
        // Clearing the ready flag makes a later start wait again for onBeaconServiceConnect.
        _beaconConsumerReady = false;

        if(_beaconBootstrap != null)
        {
            _beaconBootstrap.disable();
        }
        if(_savedRegionEvents != null)
        {
            _savedRegionEvents.clear();
        }
        if(_beaconCallbacks != null)
        {
            _beaconCallbacks.clear();
        }
    }

    public static boolean beaconBootstrapEnabled()
    {
        boolean returnVal = false;
        try
        {
            returnVal = MyNewsApp.getSharedPreferences("beacon_prefs").getBoolean("bootstrapEnabled", false);
        }
        catch(Exception e) { }
        return returnVal;
    }

    @SuppressWarnings("deprecation")
    public static BluetoothAdapter getBluetoothAdapter(final Context context)
    {
        // BluetoothManager exists from API level 18, and older releases only offer the deprecated
        // default adapter.
        if (android.os.Build.VERSION.SDK_INT < 18)
        {
            return BluetoothAdapter.getDefaultAdapter();
        }
        else
        {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter();
        }
    }

    public static boolean isBluetoothEnabled(final Context context)
    {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if(adapter == null)
            return false;

        try
        {
            return adapter.isEnabled();
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Calls onComplete with true at once if Bluetooth is already on. Otherwise it shows the system
     * enable dialog and reports whether the result was RESULT_OK. The listener for request code 8
     * is registered before the activity starts, so the result has a receiver.
     */
    public static void enableBluetooth(final MyNewsActivity activity, final iOnComplete onComplete)
    {
        final boolean enabled = isBluetoothEnabled(activity);
        if(enabled)
        {
            if(onComplete != null)
                onComplete.done(enabled);
            return;
        }

        activity.addOnActivityResultListener(8, new iActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                if(onComplete != null)
                    onComplete.done(resultCode == Activity.RESULT_OK);
            }
        });

        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 8);
    }

    public static void enableBeaconBootstrap()
    {
        ableBeaconBootstrap(true);
    }

    public static void disableBeaconBootstrap()
    {
        ableBeaconBootstrap(false);
    }

    /**
     * Only stores the choice. startBeaconScanning reads it when deciding whether to create the
     * RegionBootstrap, so a change applies at the next start.
     */
    public static void ableBeaconBootstrap(boolean enabled)
    {
        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences("beacon_prefs").edit();
        editor.putBoolean("bootstrapEnabled", enabled);
        editor.commit();
    }

    /**
     * Returns early when support is off or scanning already runs. _beaconScanning is set after the
     * try block, so it becomes true even when setup threw, and later calls then return early.
     */
    public static void startBeaconScanning(final Context context)
    {
        if(!hasBeaconSupport(context))
        {
            Utils.log_e(TAG, "LE bluetooth not support - do not call this method.", false);
            return;
        }

        if(_beaconScanning)
        {
            Utils.log_i(TAG, "Beacon scanner already started.", false);
            return;
        }
        else
        {
            Utils.log_i(TAG, "Starting beacon scanner.", false);
        }

        //update storage prefs
        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences("beacon_prefs").edit();
        editor.putBoolean("scanningEnabled", true);
        editor.commit();

        try
        {
            _beaconManager = BeaconManager.getInstanceForApplication(MyNewsApp.getReference());

            //setup foreground scanning speeds
            _beaconManager.setForegroundBetweenScanPeriod(30000);
            _beaconManager.setForegroundScanPeriod(15000);

            //setup background scanning speeds.
            _beaconManager.setBackgroundBetweenScanPeriod(240000);

            //set power savings mode
            _beaconPower = new BackgroundPowerSaver(MyNewsApp.getReference());

            //start listening
            if(Beacons.beaconBootstrapEnabled())
            {
                Utils.log_i(TAG, "Starting beacon bootstrap.", false);

                Identifier beaconBsIdentifier = Identifier.parse("00000000-0000-0000-0000-000000000000");
                Region beaconBsRegion = new Region(UUID.randomUUID().toString(), beaconBsIdentifier, null, null);
                _beaconBootstrap = new RegionBootstrap(MyNewsApp.getReference(), beaconBsRegion);
            }

            _beaconManager.bind(MyNewsApp.getReference());
        }
        catch(Exception e)
        {
            Utils.log_d(TAG, "Unable to start beacon scanner " + e.getMessage(), false);
        }

        Utils.log_i(TAG, "Beacon scanner started.", false);

        _beaconScanning = true;

        //download beacons
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Utils.log_i(TAG, "Downloading Beacons.", false);

                //download beacons, background scanning wont occur until this is done.
                final MyNewsApp app = MyNewsApp.getReference();
                List<Beacon> beacons = Beacon.Companion.downloadBeacons();
                // setBeacons also replays the region events queued while the list was missing, and
                // it does so on this background thread.
                Beacons.setBeacons(app, beacons);

                Utils.log_i(TAG, "Waiting for beacon consumer.", false);

                //wait for consumer
                int count = 0;
                // Polls every 100 ms and gives up once the count passes 100, about ten seconds. In
                // that case the beacons stay stored but no regions are registered.
                while(!_beaconConsumerReady)
                {
                    try
                    {
                        Thread.sleep(100);

                        //give a max wait of 10 seconds before giving up.
                        if(++count > 100)
                        {
                            Utils.log_e(TAG, "Got board waiting for beacon consumer. Aborting...", false);
                            return null;
                        }
                    }
                    catch(Exception e) { }
                }

                Utils.log_i(TAG, "Beacon consumer found.", false);

                // Checked again because scanning may have been disabled during the download and
                // the wait.
                if(Beacons.isBeaconScanningEnabled())
                {
                    //submit the beacons for scanning
                    addBeaconsForScanning(context);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only when enableBeaconSupport has been called, the device runs API level 18 or later,
     * and it reports Bluetooth LE.
     */
    public static boolean hasBeaconSupport(Context context)
    {
        if(!_beaconSupportEnabled)
        {
            return false;
        }
        if(android.os.Build.VERSION.SDK_INT < 18)
        {
            return false;
        }
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            return false;
        }
        return true;
    }

    public static boolean inBeaconRange()
    {
        return _inBeaconRange;
    }

    /**
     * Stops every monitored region first, then registers one region per beacon, using the beacon
     * id as both the unique id and the first identifier. A beacon whose id does not parse is
     * skipped without affecting the others.
     */
    private static void addBeaconsForScanning(Context context)
    {
        if(_beacons == null)
            return;

        if(_beaconManager == null)
        {
            startBeaconScanning(context);
        }

        //stop scanning for all beacons
        try
        {
            Collection<Region> monitoredRegions = _beaconManager.getMonitoredRegions();
            for(Region r : monitoredRegions)
            {
                _beaconManager.stopMonitoringBeaconsInRegion(r);
            }
        }
        catch(Exception e)
        {
            Utils.log_d(TAG, "Unable to add beacon ID: " + e.getMessage(), false);
        }

        for(Beacon b : _beacons)
        {
            try
            {
                Identifier beaconIdentifier = Identifier.parse(b.getId());
                Region beaconRegion = new Region(b.getId(), beaconIdentifier, null, null);

                Utils.log_i(TAG, "Added beacon for scanning | RegionId:" + beaconRegion.getUniqueId() + " BeaconId:" + beaconRegion.getId1(), false);

                //stop scanning for only this beacon
                _beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
                //start scanning for only this beacon
                _beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
            }
            catch(Exception e)
            {
                Utils.log_d(TAG, "Unable to add beacon ID: " + e.getMessage(), false);
            }
        }

        Utils.log_d(TAG, "Beacons added for scanning", false);
    }

    /**
     * If the download yielded null, _beacons stays null and incoming events keep being queued.
     */
    private static void setBeacons(MyNewsApp context, List<Beacon> beacons)
    {
        _beacons = beacons;
        executeSavedRegionEvents(context);
    }

    /**
     * Linear, case-insensitive search over the list. Callers check that _beacons is not null
     * before calling.
     */
    private static Beacon findBeacon(String id)
    {
        for(Beacon b : _beacons)
        {
            if(b.getId().equalsIgnoreCase(id))
            {
                return b;
            }
        }
        return null;
    }

    private static void saveRegionEvent(Region r, boolean didEnter)
    {
        if(_savedRegionEvents == null)
        {
            _savedRegionEvents = new LinkedList<>();
        }
        _savedRegionEvents.add(new RegionEvent(r, didEnter));
    }

    /**
     * Drains the queue in arrival order. Because _beacons is now set, the replayed handlers act on
     * each event instead of queuing it again.
     */
    private static void executeSavedRegionEvents(MyNewsApp app)
    {
        if(_savedRegionEvents == null || _beacons == null)
            return;

        while(_savedRegionEvents.size() > 0)
        {
            RegionEvent e = _savedRegionEvents.poll();
            if(e.DidEnter)
            {
                didEnterRegion(app, e.Region);
            }
            else
            {
                didExitRegion(app, e.Region);
            }
        }
    }

    /**
     * Ids start at 0 and rise by one per call. Removing an unknown id has no effect, and null
     * listeners are skipped when notifying.
     */
    public static int addOnBeaconStateChangedListener(iOnBeaconStateChanged listener)
    {
        _beaconCallbacks.put(_beaconCallbacksCounter, listener);
        return _beaconCallbacksCounter++;
    }

    public static void removeOnBeaconStateChangedListener(int listenerId)
    {
        _beaconCallbacks.remove(listenerId);
    }

    public static void enableBeaconSupport()
    {
        _beaconSupportEnabled = true;
    }

    public static interface iOnBeaconStateChanged
    {
        public void onBeaconStateChanged(Beacon b, boolean inRange);
    }

    //beacon properties
    private static BeaconManager _beaconManager;
    private static BackgroundPowerSaver _beaconPower;
    private static RegionBootstrap _beaconBootstrap;
    private static List<Beacon> _beacons;
    private static boolean _beaconConsumerReady, _beaconSupportEnabled, _beaconScanning, _inBeaconRange;
    /**
     * Cool-down in milliseconds before a departure notification: 300000, which is five minutes.
     */
    private static long _beaconCoolDownTimer = 300000L;
    private static Timer _notificationTimer;
    private static int _beaconCallbacksCounter = 0;
    private static Map<Integer, iOnBeaconStateChanged> _beaconCallbacks = new HashMap<>();

    private static Queue<RegionEvent> _savedRegionEvents;
    /**
     * Holds one region callback until the beacon list is available. DidEnter tells whether it was
     * an entry or an exit.
     */
    private static class RegionEvent
    {
        public Region Region;
        public boolean DidEnter;

        public RegionEvent(Region region, boolean didEnter)
        {
            Region = region;
            DidEnter = didEnter;
        }
    }
}
