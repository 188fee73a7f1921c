/*
 * Keeps app-wide state in static fields behind static getters, all reached through _reference.
 * onCreate sets up Device and the disc cache, then beacon support, and resumes the scanning that
 * the user enabled before. AltBeacon callbacks are forwarded to Beacons together with this app.
 * The read-story lists load lazily from one preferences file, are changed only through
 * synchronized methods, and are rewritten whole on each addition. storyRead feeds both the read
 * list and the metered list, which haveFreeReadsAvailable checks against the portal's free count.
 */
package com.quavazo.mynews360;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DiscCacherBase;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Sport;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's Application: app-wide state (publisher, nav items, sport filter, the story reader list,
 * read stories and the free-read meter, config flags), SharedPreferences access, and the AltBeacon
 * consumer whose callbacks go to Beacons.
 */
public class MyNewsApp extends Application implements BeaconConsumer, BootstrapNotifier
{

    // Read stories are kept as "storyId,dateRead" entries separated by ';'.
    private static final String READ_PREFS         = "MyNews_ReadStories";
    /**
     * Two keys in the READ_PREFS file: one for every read story, and one for the reads that
     * counted against the meter.
     */
    private static final String READ_PREFS_read    = "readStories";
    private static final String READ_PREFS_tracked = "trackedReadStories";

    public static final boolean DEBUG = BuildConfig.DEBUG;

    // StartDate.Date of MTS events and schedule entries: local time; the zone comes separately.
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public static boolean SplashRan = false;
    public static boolean SearchActive = false;
    /**
     * Null until set; MainMenuFragment treats null as not yet available.
     */
    public static List<NavItem> NavItems;
    public static HashMap<String, String> AdPageNameLookUp;
    /**
     * Maps a lower case tile title to another drawable name; BlockFragment checks for null before
     * using it.
     */
    public static HashMap<String, String> hmAppSpecificNaveItemTitles;

    /**
     * The single app instance behind every static helper that needs a Context.
     */
    private static MyNewsApp _reference;
    private static boolean _useOnlyMyTeams;
    private static boolean _legacyMode = false;
    private static boolean _showWeatherCity = true;
    private static String _zip;
    private static String _forgotPasswordUrl = "";
    private static String _privacyUrl = "";
    /**
     * 96 unless the app's config calls setDPI.
     */
    private static float _eeditionDPI = 96f;

    private static Publisher _publisher;
    private static Sport _sportFilter;
    /**
     * Starts empty, so the reader list is never null even before a first set.
     */
    private static List<Story> _currentStoryReaderList = new ArrayList<>();
    /**
     * Both read lists are null until first requested, then loaded once from preferences.
     */
    private static List<StoryReadInfo> _readStories;
    private static List<StoryReadInfo> _trackedReadStories;

    /**
     * The flag comes from the subclass and is fixed for the app's life; useOnlyMyTeams returns it.
     */
    public MyNewsApp(boolean useOnlyMyTeams)
    {
        // The subclass uses the app (prefs, AppConfig) before it calls onCreate here.
        _reference = this;
        _useOnlyMyTeams = useOnlyMyTeams;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Device and the disc cache are set up before any beacon code runs.
        Device.initialize(this);
        DiscCacherBase.initialize(this);

        Beacons.enableBeaconSupport();
        // Scanning the user turned on earlier resumes with the app.
        if (Beacons.isBeaconScanningEnabled())
            Beacons.startBeaconScanning(this);
    }

    public static MyNewsApp getReference()
    {
        return _reference;
    }

    public static SharedPreferences getSharedPreferences(String name)
    {
        // MODE_PRIVATE keeps each named file readable by this app only.
        return _reference.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /******************************************************
     * Beacons
     */
    @Override
    public void onBeaconServiceConnect()
    {
        Beacons.onBeaconServiceConnect(this);
    }

    @Override
    public void didEnterRegion(Region region)
    {
        Beacons.didEnterRegion(this, region);
    }

    @Override
    public void didExitRegion(Region region)
    {
        Beacons.didExitRegion(this, region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region)
    {
        Beacons.didDetermineStateForRegion(this, state, region);
    }

    /******************************************************
     * Setup from the app's config
     */
    protected void initializeMyNewsApp(String zip)
    {
        _zip = zip;
    }

    protected void setAppSpecificNaveItemTitles(HashMap<String, String> titles)
    {
        hmAppSpecificNaveItemTitles = titles;
    }

    protected void setDPI(float dpi)
    {
        _eeditionDPI = dpi;
    }

    public static String getZip() { return _zip; }

    public static float getEeditionDPI() { return _eeditionDPI; }

    public static void enableLegacyMode() { _legacyMode = true; }
    public static boolean inLegacyMode() { return _legacyMode; }

    public static boolean useOnlyMyTeams() { return _useOnlyMyTeams; }

    public static void setShowWeatherCity(boolean show) { _showWeatherCity = show; }
    public static boolean ShowWeatherCity() { return _showWeatherCity; }

    public static void setForgotPasswordUrl(String url) { _forgotPasswordUrl = url; }
    public static String getForgotPasswordUrl() { return _forgotPasswordUrl; }

    public static void setPrivacyUrl(String url) { _privacyUrl = url; }
    public static String getPrivacyUrl() { return _privacyUrl; }

    public static long getAppPortalId()
    {
        // 360 apps take the 360 portal id, and all others take the MTS one.
        return App360.isEnabled() ? App360.getPortalId() : AppMts.getPortalId();
    }

    /******************************************************
     * App and device info
     */
    public static String getAppVersionName() { return BuildConfig.VERSION_NAME; }
    public static int getAppVersion() { return BuildConfig.VERSION_CODE; }
    public static int getAndroidSDKVersion() { return Build.VERSION.SDK_INT; }

    public static String getPackageNam()
    {
        return _reference.getPackageName();
    }

    public static int getNotificationIcon()
    {
        return R.drawable.push_note_icon;
    }

    /******************************************************
     * Publisher and sport filter
     */
    /**
     * With load set, a missing publisher is downloaded first (360 apps only); without it only the
     * one in memory is returned, which may be null.
     */
    public static Publisher getPublisher(boolean load)
    {
        if (load && _publisher == null && App360.isEnabled())
            SplashActivity.initializePublishers(null);

        return _publisher;
    }

    public static void setPublisher(Publisher publisher)
    {
        _publisher = publisher;
    }

    public static Sport getSportFilter()
    {
        // An unset filter reads as the default sport.
        return _sportFilter != null ? _sportFilter : Sport.getDefault();
    }

    public static void setSportFilter(Sport sport)
    {
        // Null clears the filter back to the default.
        _sportFilter = sport;
    }

    /******************************************************
     * Story reader
     */
    /**
     * The stories the reader pages through; null entries are ad slots.
     */
    public static List<Story> getCurrentStoryReaderList()
    {
        return _currentStoryReaderList;
    }

    public static void setCurrentStoryReaderList(List<? extends Story> stories)
    {
        // A copy, so the caller's list can change (or be read-only) without touching the reader.
        _currentStoryReaderList = new ArrayList<Story>(stories);
    }

    public static void updateStoryInReaderList(int pos, Story story)
    {
        List<Story> list = _currentStoryReaderList;
        // An index out of range is ignored rather than throwing; for example, pos 5 in a list of 5
        // changes nothing.
        if (pos >= 0 && pos < list.size())
            list.set(pos, story);
    }

    /**
     * Every image of the stories in the reader list, or null when they have none.
     */
    public static List<Media> getAllImagesList()
    {
        List<Media> images = new ArrayList<>();
        for (Story story : _currentStoryReaderList)
        {
            // Ad slots are null entries and are skipped.
            if (story != null && story.getMedia() != null)
                images.addAll(story.getMedia());
        }
        // Callers get null, not an empty list, when no story has media.
        return images.isEmpty() ? null : images;
    }

    /******************************************************
     * Read stories and the free-read meter
     */
    public static synchronized List<StoryReadInfo> getListOfReadStories()
    {
        // Loaded on first use; the lock keeps two threads from loading it twice.
        if (_readStories == null)
            _readStories = loadReadStories(READ_PREFS_read);
        return _readStories;
    }

    /**
     * The reads that used up a free read of the meter.
     */
    public static synchronized List<StoryReadInfo> getListOfTrackedReadStories()
    {
        if (_trackedReadStories == null)
            _trackedReadStories = loadReadStories(READ_PREFS_tracked);
        return _trackedReadStories;
    }

    /**
     * A linear scan over every stored read.
     */
    public static synchronized boolean isStoryRead(long storyId)
    {
        for (StoryReadInfo info : getListOfReadStories())
        {
            if (info.getStoryId() == storyId)
                return true;
        }
        return false;
    }

    /**
     * True while fewer metered reads are tracked than the portal's AuthFreeCount allows.
     */
    public static synchronized boolean haveFreeReadsAvailable()
    {
        // For example, with AuthFreeCount 3, two tracked reads give true and a third gives false;
        // a count of zero or less always gives false.
        return getListOfTrackedReadStories().size() < PortalSettings.getAuthFreeCount();
    }

    /**
     * Records that a story's body was shown, once per story; a metered read also uses up a free read.
     */
    public static synchronized void storyRead(long storyId, boolean metered)
    {
        // The check uses the full read list, so a story first read unmetered never counts against
        // the meter later.
        if (isStoryRead(storyId))
            return;

        // Today's date as MM/dd/yyyy text, taken from the device clock.
        String date = Utils.formatDate(Calendar.getInstance(), "MM/dd/yyyy");
        addReadStory(getListOfReadStories(), READ_PREFS_read, storyId, date);
        // Unmetered reads go to the read list only, leaving the free reads untouched.
        if (metered)
            addReadStory(getListOfTrackedReadStories(), READ_PREFS_tracked, storyId, date);
    }

    private static void addReadStory(List<StoryReadInfo> list, String key, long storyId, String date)
    {
        // The in-memory list is changed first, then the whole list is rewritten under its key;
        // apply saves in the background.
        list.add(new StoryReadInfo(storyId, date));
        StringBuilder stored = new StringBuilder();
        for (StoryReadInfo info : list)
            stored.append(info.getStoryId()).append(',').append(info.getDateRead()).append(';');
        getSharedPreferences(READ_PREFS).edit().putString(key, stored.toString()).apply();
    }

    private static List<StoryReadInfo> loadReadStories(String key)
    {
        List<StoryReadInfo> list = new ArrayList<>();
        // A missing key reads as no entries, so the list starts empty.
        String stored = getSharedPreferences(READ_PREFS).getString(key, "");

        for (String entry : stored.split(";"))
        {
            int comma = entry.indexOf(',');
            // comma > 0 skips blank entries and entries with no id before the comma; a non-numeric
            // id makes parseLong throw NumberFormatException.
            if (comma > 0)
                list.add(new StoryReadInfo(Long.parseLong(entry.substring(0, comma)), entry.substring(comma + 1)));
        }
        return list;
    }
}
