/*
 * Shows a splash screen while the app loads its configuration, navigation, publisher, sport and
 * offer data, then opens the right first screen. onCreate asks a MaxTextureSizeView for the
 * maximum texture size on the UI thread, while a worker thread runs the blocking initialize()
 * chain. The worker waits on the volatile _haveSize flag, then hands control back to the UI
 * thread. That thread records the result in MyNewsApp.SplashRan, starts post-init work and calls
 * launchApp. The static initialize and attempt helpers are also used by push-message and geo-offer
 * entry points, so loading can happen without this screen.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.MaxTextureSizeView;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PostInitUtils;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.AppStartHandler;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.gps.GeoOffersService;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.worker.CleanupDbWorker;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity
{
    private static final String TAG = ":Splash:";

    //What to use to launch to a specific page after splash completes
    public static final String EXTRA_GO_TO_CLASS       = "com.quavazo.mynews360.GoToClass";
    /**
     * Not a class name: when this value is the EXTRA_GO_TO_CLASS extra, launchApp asks
     * AppStartHandler on a background thread which screen to open.
     */
    public static final String EXTRA_FCM_SPECIAL       = "com.quavazo.mynews360.GoToFcmSpecial";

    private SmartImageView _splashLogo;
    /**
     * Written by the worker thread and read on the UI thread in launchApp; when the splash is
     * skipped it is set to true directly.
     */
    private boolean        _initializationSuccess;
    /**
     * Set by the texture-size callback on the UI thread and spun on by the worker thread, so it
     * must stay volatile or the worker may never see the change.
     */
    private volatile boolean _haveSize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if(intent != null)
        {
            // A notification tap carries a GTracker extra, and it is tracked before any
            // initialization so the tap is counted even when the splash is skipped.
            Serializable notificationTap = intent.getSerializableExtra("com.quavazo.mynews360.NotificationTap");

            if(notificationTap != null && notificationTap instanceof GTracker)
            {
                Tracking.track((GTracker)notificationTap);
            }
        }

        // Once a previous run of this screen has loaded everything, the layout is never inflated
        // and the app opens at once.
        if(MyNewsApp.SplashRan)
        {
            Utils.log_d(TAG, "Skipping initialization, already completed.", false);

            _initializationSuccess = true;
            launchApp();
        }
        else
        {
            setContentView(R.layout.splash_activity);

            MaxTextureSizeView MTSv = (MaxTextureSizeView)findViewById(R.id.maxTextureSizeView);

            // The callback runs once the view can measure the texture size, and both
            // Device.setMaxTextureSize and the worker thread depend on it.
            MTSv.getDimensions(new MaxTextureSizeView.Callback()
            {
                @Override
                public void callback(Dimensions dim)
                {
                    Device.setMaxTextureSize(dim);

                    _haveSize = true;
                }
            });

            printAppInfo();

            Thread mtsVInitThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // initialize() blocks on network and disc access, so it runs off the UI
                    // thread; afterwards the thread spins on _haveSize until the texture-size
                    // callback has fired.
                    _initializationSuccess = initialize(SplashActivity.this);

                    //Wait until the max texture size has been reported
                    while(!_haveSize);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Recording failure as false means the next splash start retries the
                            // whole chain instead of skipping it.
                            MyNewsApp.SplashRan = _initializationSuccess;

                            if(_initializationSuccess)
                            {
                                try
                                {
                                    Utils.log_d(TAG, "Begin post-init work", false);

                                    // Database cleanup, post-init work and geo offers start only
                                    // after a successful load. Any exception here is only logged,
                                    // so launching the app still goes ahead.
                                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CleanupDbWorker.class).build();

                                    WorkManager.getInstance(getApplicationContext()).enqueue(request);
                                    PostInitUtils.startPostInitWork();

                                    if (Offer.isEnabled())
                                    {
                                        GeoOffersService.start(SplashActivity.this);
                                    }
                                }catch (Exception ignored)
                                {
                                    Utils.log_d(TAG, "Post-init work: " + ignored.getMessage(), false);
                                }

                                Utils.log_d(TAG, "Post-init work started", false);
                            }

                            launchApp();
                        }
                    });
                }
            });

            // Raised priority so the blocking load competes less with other threads during
            // startup.
            mtsVInitThread.setPriority(Thread.MAX_PRIORITY);

            mtsVInitThread.start();
        }
    }

    /**
     * Runs each load step in a fixed order and returns false at the first failure, so later steps
     * can rely on earlier ones. The order is App360, AppMts, PortalSettings, then User, then 360
     * navigation, publishers and HomeActivity. MTS sports, team levels and navigation come after
     * that. Offers, analytics and the read-story lists are last. Analytics is skipped when context
     * is null, as when called from initializeFromFcm or initializeFromOffers.
     */
    private static boolean initialize(Context context)
    {
        Utils.log_d(TAG, "Initialization Started", false);

        boolean appInitSuccess = App360.initialize();

        Utils.log_d(TAG, "App 360 init " + (appInitSuccess ? "successful" : "failed"), false);

        if(!appInitSuccess) return false;

        boolean appMtsInitSuccess = AppMts.initialize() && appInitSuccess;

        Utils.log_d(TAG, "App Mts init " + (appMtsInitSuccess ? "successful" : "failed"), false);

        if(!appMtsInitSuccess)
        {
            return false;
        }
        else
        {
            boolean portalInitSuccess = PortalSettings.initialize() && appMtsInitSuccess;

            Utils.log_d(TAG, "Portal Settings init " + (portalInitSuccess ? "successful" : "failed"), false);

            if(!portalInitSuccess)
            {
                return false;
            }
        }

        // User initialization has no result here, so it can never stop the chain.
        User.initialize();

        Utils.log_d(TAG, "User init successful?", false);

        if(App360.isEnabled())
        {
            // Passing null to initializePublishers means the normal download options are used
            // first, with disc-only as the last fallback inside attempt.
            boolean nav360InitSuccess = initialize360Navigation() && appInitSuccess;

            Utils.log_d(TAG, "360 Navigation init " + (nav360InitSuccess ? "successful" : "failed"), false);

            if(!nav360InitSuccess)
            {
                return false;
            }
            else
            {
                boolean publisherInitSuccess = initializePublishers(null) && nav360InitSuccess;

                Utils.log_d(TAG, "Publisher init " + (publisherInitSuccess ? "successful" : "failed"), false);

                if(!publisherInitSuccess)
                {
                    return false;
                }

                if(!MyNewsApp.inLegacyMode())
                {
                    // HomeActivity data is loaded only outside legacy mode.
                    boolean homeInitSuccess = HomeActivity.initialize() && publisherInitSuccess;

                    Utils.log_d(TAG, "Home Activity init " + (homeInitSuccess ? "successful" : "failed"), false);

                    if(!homeInitSuccess)
                    {
                        return false;
                    }
                }
            }
        }

        if(AppMts.isEnabled())
        {
            boolean sportInitSuccess = Sport.initialize();

            Utils.log_d(TAG, "Sport init " + (sportInitSuccess ? "successful" : "failed"), false);

            if(!sportInitSuccess) return false;

            boolean teamLevInitSuccess = TeamLevel.initialize() && sportInitSuccess;

            Utils.log_d(TAG, "Team Level init " + (teamLevInitSuccess ? "successful" : "failed"), false);

            if(!teamLevInitSuccess) return false;

            // This replaces the MyNewsApp.NavItems list stored by initialize360Navigation, so when
            // both App360 and AppMts are enabled the MTS list wins.
            boolean mtsNav360InitSuccess = initializeMTSNavigation() && teamLevInitSuccess;

            Utils.log_d(TAG, "Mts Navigation init " + (mtsNav360InitSuccess ? "successful" : "failed"), false);

            if(!mtsNav360InitSuccess)
            {
                return false;
            }

            //Set a valid sport filter if there IS only one
            if(Sport.getSportsList() != null && Sport.getSportsList().size() == 1)
            {
                // With exactly one sport the filter is fixed to it, so sport screens need no
                // choice; with none or several the filter is left as it was.
                MyNewsApp.setSportFilter(Sport.getSportsList().get(0));
            }
        }

        if(Offer.isEnabled())
        {
            Offer.downloadOffers();

            Utils.log_d(TAG, "Offer init successful?", false);
        }

        if(context != null)
        {
            Tracking.initializeAnalytics(context);

            Utils.log_d(TAG, "Analytics init successful?", false);
        }

        // Loads the stored read-story lists; any result is ignored and cannot fail the chain.
        MyNewsApp.getListOfReadStories();
        MyNewsApp.getListOfTrackedReadStories();

        return true;
    }

    /**
     * Entry point for push-message handling: a non-null Fcm is required or an exception is thrown.
     * It returns true at once if the splash already succeeded, otherwise it runs the full chain
     * without a context.
     */
    public static boolean initializeFromFcm(Fcm fcm)
    {
        if(fcm == null) throw new InvalidParameterException("No, I said prove it!");

        return MyNewsApp.SplashRan || initialize(null);
    }

    public static boolean initializeFromOffers(GeoOffersService offersService)
    {
        // Same as initializeFromFcm, but the service must also report isTheRealMccoy() as true.
        if(offersService == null || !offersService.isTheRealMccoy()) throw new InvalidParameterException("No, I said prove it!");

        return MyNewsApp.SplashRan || initialize(null);
    }

    /**
     * Set up and launch the main activity
     */
    private void launchApp()
    {
        //Remove the splash logo to save memory
        if(_splashLogo != null)
        {
            _splashLogo.dispose();

            _splashLogo = null;
        }

        // On failure the user only sees a dialog, and pressing OK finishes this screen; show is
        // skipped if the activity is already finishing, since a dialog cannot be shown then.
        if(!_initializationSuccess)
        {
            //Boo! Initialization failed so something is wrong
            Utils.log_d(TAG, "Initialization failed.", false);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle("Offline Error")
                       .setMessage("Offline browsing is currently unavailable.");

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            if(!isFinishing()) alertDialog.show();
        }
        else
        {
            Utils.log_d(TAG, "Initialization complete. Launching app...", false);

            final Intent intent = getIntent();
            // AppStartHandler.handle runs on its own thread, so it may block without freezing the
            // UI.
            if(intent == null || EXTRA_FCM_SPECIAL.equals(intent.getStringExtra(EXTRA_GO_TO_CLASS)))
            {
                final Bundle extras = intent.getExtras();

                Thread fcmThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The handler's chosen class name, or null, is written back into the
                            // launch intent, and finalizeLaunch then reads it from there. On an
                            // exception the special marker stays in place, Class.forName fails on
                            // it, and the default start screen is used.
                            Class launchClass = AppStartHandler.handle(SplashActivity.this, extras);

                            extras.putString(SplashActivity.EXTRA_GO_TO_CLASS, launchClass == null ? null : launchClass.getName());

                            intent.putExtras(extras);
                        }
                        catch(Exception ex)
                        {
                            Utils.log_e(TAG, "AppStartHandler: " + ex.getMessage(), false);
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The next activity must be started from the UI thread once the
                                // intent has been updated.
                                finalizeLaunch();
                            }
                        });
                    }
                });

                fcmThread.setPriority(Thread.MAX_PRIORITY);

                fcmThread.start();
            }
            else
            {
                finalizeLaunch();
            }
        }
    }

    /**
     * Opens the class named in EXTRA_GO_TO_CLASS and passes on all intent extras. If the name is
     * missing or cannot be loaded, the exception is swallowed and the start screen from
     * PortalSettings opens with no extras.
     */
    private void finalizeLaunch()
    {
        Intent intent = getIntent();

        //If the call to get the starting activity failed then just move to the normal page defined in settings
        if(intent != null)
        {
            String className = intent.getStringExtra(EXTRA_GO_TO_CLASS);

            if(className != null)
            {
                try
                {
                    Class launchClass = Class.forName(className);

                    if(launchClass != null)
                    {
                        launchMenuActivity(launchClass, intent.getExtras());

                        return;
                    }
                }catch (Exception ignored)
                {}
            }
        }

        //Default correct launch method:
        launchMenuActivity(PortalSettings.getStartScreen(), null);

        // launchMenuActivity has already called finish; this second call changes nothing.
        finish();
    }

    public static String getAppInfo(Context context)
    {
        return "App Info-" +
               "\nIs Debug: " + MyNewsApp.DEBUG +
               "\nVersion Name: " + MyNewsApp.getAppVersionName() +
               "\nVersion Code: " + MyNewsApp.getAppVersion() +
               "\nPublisher Analytics Id: " + Tracking.getPublisherAnalyticsId() +
               "\n\n" + App360.getStatus() +
               AppMts.getStatus();
    }

    /**
     * Clears the app's own back stack first and then starts the target with CLEAR_TASK and
     * CLEAR_TOP, so older screens are not left under the new one.
     */
    public void launchMenuActivity(Class KlassTo, Bundle extras)
    {
        MyNewsActivity.clearBackStack();
        Intent menu = new Intent(getApplicationContext(), KlassTo);

        menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(extras != null) menu.putExtras(extras);

        startActivity(menu);
        finish();
    }

    /**
     * Runtime figures are converted from bytes to megabytes, for example 268435456 bytes / (1024 *
     * 1024) = 256.0. getMemoryClass already returns megabytes and is shown unscaled.
     */
    public static String getMemoryTInfo(Context context)
    {
        Runtime         runtime     = Runtime.getRuntime();
        ActivityManager activityMan = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        float free  = runtime.freeMemory()  / (1024.0f * 1024.0f);
        float max   = runtime.maxMemory()   / (1024.0f * 1024.0f);
        float total = runtime.totalMemory() / (1024.0f * 1024.0f);
        float max_c = activityMan.getMemoryClass();

        return  "Reported Memory (MB)-"  +
                "\nFree: "  + free  +
                "\nMax: "   + max   +
                "\nTotal: " + total +
                "\nClass: " + max_c + "\n";
    }

    public static String getMemoryAInfo(Context context)
    {
        // Device values are scaled by the same 1024 * 1024 factor as getMemoryTInfo.
        float free = Device.getAvailableMemory() / (1024.0f * 1024.0f);
        float max  = Device.getMaxMemory()       / (1024.0f * 1024.0f);

        return  "Usable Memory (MB)-" +
                "\nFree: " + free  +
                "\nMax: "  + max + "\n";
    }

    public static String getDeviceInfo(Context context)
    {
        return "Device Info-" +
                "\nScreen Size: " + Device.getScreenSizeNoDpi() +
                "\nScreen Density: " + Device.getDIP(1) + " (" + Device.getScreenSize() + ")" +
                "\nSDK Version: " + MyNewsApp.getAndroidSDKVersion() + " (" + Build.VERSION.RELEASE + ")" +
                "\nDevice Id: " + Device.getDeviceId() +
                "\nModel: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nIs Tablet: " + Device.is7orGreater() + "\n";
    }

    /**
     * Logs app, memory and device details once at startup under the ":MyNews:" tag.
     */
    private void printAppInfo()
    {
        String appInfo = getAppInfo(this);
        String memoryT = getMemoryTInfo(this);
        String memoryA = getMemoryAInfo(this);
        String device  = getDeviceInfo(this);

        Utils.log_i(":MyNews:", appInfo, false);
        Utils.log_i(":MyNews:", memoryT, false);
        Utils.log_i(":MyNews:", memoryA, false);
        Utils.log_i(":MyNews:", device, false);
    }

    private static boolean initialize360Navigation()
    {
        // With a minimum size of -1 no list is ever too short, so only null causes a retry, and an
        // empty first result is accepted. Collections.sort below requires NavItem to be
        // Comparable.
        MyNewsApp.NavItems = attempt(new iDlAttempterL<NavItem>()
        {
            @Override
            public List<NavItem> down(DownloadOptions options)
            {
                return NavItem.downloadNavItems(options);
            }
        }, -1); //Active nav items might be empty but not null

        if(MyNewsApp.NavItems != null)
        {
            Collections.sort(MyNewsApp.NavItems);

            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean initializeMTSNavigation()
    {
        // Minimum size 0 also accepts an empty first result. The list is stored unsorted, unlike
        // initialize360Navigation.
        MyNewsApp.NavItems = attempt(new iDlAttempterL<NavItem>()
        {
            @Override
            public List<NavItem> down(DownloadOptions options)
            {
                return NavItem.downloadNavItemsMTS(options);
            }
        }, 0);

        return MyNewsApp.NavItems != null;
    }

    /**
     * Downloads the publisher for App360's publisher id and stores it; without it the method
     * returns false before fetching publications. Publications come as a map and are turned into a
     * list of its values for attempt. That list is only checked for null here and then dropped.
     */
    public static boolean initializePublishers(DownloadOptions downloadOptions)
    {
        final Publisher publisher = attempt(new iDlAttempter<Publisher>()
        {
            @Override
            public Publisher down(DownloadOptions options)
            {
                return Publisher.download(App360.getPublisherId(), options);
            }
        }, downloadOptions);

        if(publisher == null)
        {
            return false;
        }
        else
        {
            MyNewsApp.setPublisher(publisher);
        }

        final List<Publication> publications = attempt(new iDlAttempterL<Publication>()
        {
            @Override
            public List<Publication> down(DownloadOptions options)
            {
                Map<?, Publication> publicationMap = publisher.downloadPublications(options);

                if(publicationMap == null)
                {
                    return null;
                }
                else
                {
                    return new ArrayList<>(publicationMap.values());
                }
            }
        }, 0, downloadOptions);

        return publications != null;
    }

    public static <T> T attempt(iDlAttempter<T> call)
    {
        return attempt(call, null);
    }

    /**
     * Makes up to three tries: the given options, then the same options again after 500 ms, then
     * DownloadOptions.discOnly(). It returns the first non-null result, or null if all three fail.
     */
    public static <T> T attempt(iDlAttempter<T> call, DownloadOptions downloadOptions)
    {
        T ret = call.down(downloadOptions);

        if(ret == null)
        {
            try{ Thread.sleep(500); }catch(Exception ignored) {}

            ret = call.down(downloadOptions);

            if(ret == null)
            {
                ret = call.down(DownloadOptions.discOnly());
            }
        }

        return ret;
    }

    /**
     * Default minimum size 1, so an empty first result also counts as a failure.
     */
    public static <T> List<T> attempt(iDlAttempterL<T> call)
    {
        return attempt(call, 1);
    }

    public static <T> List<T> attempt(iDlAttempterL<T> call, int minimumSize)
    {
        return attempt(call, minimumSize, null);
    }

    /**
     * The first result is retried if it is null or shorter than minimumSize. Later tries only
     * reject null or empty lists. For example, with minimumSize 3 a first result of 2 items
     * triggers a retry, and a retry of 2 items is accepted. If even the disc-only result is empty,
     * null is returned, so an empty list only ever comes from the first try.
     */
    public static <T> List<T> attempt(iDlAttempterL<T> call, int minimumSize, DownloadOptions downloadOptions)
    {
        List<T> ret = call.down(downloadOptions);

        if(ret == null || ret.size() < minimumSize)
        {
            try{ Thread.sleep(500); }catch(Exception ignored) {}

            ret = call.down(downloadOptions);

            if(ret == null || ret.size() == 0)
            {
                ret = call.down(DownloadOptions.discOnly());

                if(ret == null || ret.size() == 0)
                {
                    ret = null;
                }
            }
        }

        return ret;
    }

    /**
     * Download callback for one object; options may be null or DownloadOptions.discOnly(), and
     * null means failure.
     */
    public interface iDlAttempter<T>
    {
        T down(DownloadOptions options);
    }

    /**
     * List form of iDlAttempter; both null and a list below the minimum size count as failure in
     * attempt.
     */
    public interface iDlAttempterL<T>
    {
        List<T> down(DownloadOptions options);
    }
}
