/*
 * Holds portal-wide configuration in static fields: settings downloaded at startup, a map of
 * loosely typed portal values keyed by numeric id, and user preferences kept in SharedPreferences.
 * initialize or getPortalSettingsData must run before the getters return server values; until then
 * they return the field defaults. A load fetches the main settings from the 360 or MTS API and an
 * optional additional config.json. It parses the config first and the main settings second, then
 * pushes two flags into AppConfig and restores saved local preferences. The zipcode, eEdition
 * auto-load and font size setters write through to that same preferences file, so the next load
 * restores them.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.CoverageActivity;
import com.quavazo.mynews360.HomeActivity;
import com.quavazo.mynews360.MtsNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.ScoresActivity;
import com.quavazo.mynews360.SplashActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "unchecked", "unused", "WeakerAccess", "UnusedReturnValue", "RedundantSuppression"})
public class PortalSettings {

    // _authFreeCount and _authProtection change only when parseFromJson succeeds; these defaults
    // stand until then.
    private static int           _authFreeCount                    = 0;
    private static AuthProtection _authProtection                  = AuthProtection.NONE;
    private static boolean       _usePhotoGrid                     = false;
    private static String        _zipcode                          = "";
    private static boolean       _autoLoadEedition                 = false;
    // This default holds until a saved preference or setStoryReaderFontSize replaces it.
    private static int           _storyReaderFontSizeSP            = FontSize.MEDIUM.toSp();
    // 30000 ms is 30 seconds; no shown code changes this value.
    private static int           _categoryListRefreshIntervalMills = 30000;
    private static boolean       _showTopBanner                    = false;

    // Numeric setting ids from both the main settings and the additional config, mapped to raw
    // strings that the getUnsorted methods parse on each call. Entries are added with put, so a
    // later load of the same key replaces the earlier value.
    private static Map<Long, String> _unsorted = new HashMap<>();

    // Stays MtsNewsActivity until parseFromJson picks a screen from DefaultTab.
    private static Class _mtsStartScreen = MtsNewsActivity.class;

    private static boolean _storySharingDisabled = false;

    private static String _cloudUrl = null;
    private static String _name = null;

    private static final String TAG                              = ":PortalSettings:";
    private static final String MTS_PORTAL_SETTINGS_GET_PATH     = "portal/settings/get/";
    // Built once at class load from the app's portal id, then appended to the active platform's
    // base URL in getPortalSettingsData.
    private static final String PORTAL_SETTINGS_ADDITIONAL       = "custom/" + MyNewsApp.getAppPortalId() + "/config.json";
    // Name of the preferences file that the restore step and every persisting setter share.
    private static final String SETTINGS_PREFS                   = "localSettings";
    private static final String SETTINGS_PREFS_zipcode           = "zipcode";
    private static final String SETTINGS_PREFS_autoLoadEedition  = "autoLoadEedition";
    private static final String SETTINGS_PREFS_storyReaderFontSizeSP = "storyReaderFontSizeSP";
    private static final String SETTINGS_PREFS_categoryListRefreshIntervalMills = "categoryListRefreshIntervalMills";

    private PortalSettings() { }

    // Runs the download through SplashActivity.attempt, which hands its DownloadOptions to
    // getPortalSettingsData, then unboxes the Boolean result.
    public static boolean initialize()
    {
        return (boolean) SplashActivity.attempt(new SplashActivity.iDlAttempter<Boolean>() {
            @Override
            public Boolean down(DownloadOptions options) { return getPortalSettingsData(options); }
        });
    }

    // Parses the main portal settings and returns false on a null object or on a JSONException,
    // such as a missing or mistyped AuthFreeCount, AuthProtection, unsortedPortalData or
    // PublicationList. The scalar fields are assigned only after the whole try block succeeds, but
    // ad settings and unsorted entries already read stay applied.
    private static boolean parseFromJson(JsonObject jObject)
    {
        if (jObject == null) return false;

        // Settings
        int authFreeCount;
        int authProtection;
        String defaultTab;
        String cloudUrl;
        String name;
        try
        {
            // Ad counts default to 0 and ad unit ids to null when their keys are absent; this runs
            // before the required keys are read.
            AdSettings.initialize(jObject.optInt("ItemsPerAdInFeed", 0),
                                  jObject.optInt("PhotosPerAdInGrid", 0),
                                  jObject.optInt("PagesPerAdInEEdition", 0),
                                  jObject.optInt("StoriesPerAdInReader", 0),
                                  jObject.optString("MobileApp_AdUnit_Interstitial", null),
                                  jObject.optString("MobileApp_AdUnit_CategoryInline", null),
                                  jObject.optString("MobileApp_AdUnit_PhoneBanner", null),
                                  jObject.optString("MobileApp_AdUnit_TabletBanner", null),
                                  jObject.optString("MobileApp_AdUnit_TabletStories", null),
                                  jObject.optString("MobileApp_AdUnit_TabletReader_Block", null),
                                  jObject.optString("MobileApp_AdUnit_TabletReader_Scraper", null));

            authFreeCount     = jObject.getInt("AuthFreeCount");
            authProtection    = jObject.getInt("AuthProtection");
            JSONObject juData = jObject.getJsonObject("unsortedPortalData");
            // A missing DefaultTab falls back to "news", which selects the news start screen
            // below.
            defaultTab        = jObject.optString("DefaultTab", "news");
            cloudUrl          = jObject.optString("CloudUrl");
            name              = jObject.optString("Name");

            Iterator<String> iter = juData.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                String val = juData.optString(key);
                // Keys are numeric strings turned into Long ids. getPortalSettingsData runs
                // parseAdditional first, so a value here replaces one with the same key from
                // portal_data.
                _unsorted.put(Long.parseLong(key), val);
            }

            // publications
            JsonArray jPubs = jObject.getJsonArray("PublicationList");
            MTSPublicationLinks.parse(jPubs);
        }
        catch (JSONException e)
        {
            Utils.log_e(TAG, e.getMessage() + "", false);
            return false;
        }

        _authFreeCount    = authFreeCount;
        _authProtection   = AuthProtection.valueOf(authProtection);
        // Coverage-only MTS apps always start on coverage. Otherwise "news" in any letter case
        // picks the news screen, and any other value, e.g. "scores", picks the scores screen.
        _mtsStartScreen   = AppMts.isCoverageOnly() ? CoverageActivity.class : defaultTab.equalsIgnoreCase("news") ? MtsNewsActivity.class : ScoresActivity.class;
        if (cloudUrl != null)
            _cloudUrl = Utils.formatUrl(cloudUrl);
        _name = name;

        return true;
    }

    // Applies the optional additional config. A null object counts as success. Any exception
    // inside, including a non-numeric portal_data key rejected by Long.parseLong, returns false
    // and so aborts the whole settings load.
    private static boolean parseAdditional(JsonObject jObject)
    {
        if (jObject == null) return true;

        try
        {
            // ad settings
            JsonArray jAdSpots = jObject.optJsonArray("ad_settings");
            if (jAdSpots != null)
                AdSettings.setEnhanced(AdSpot.fromJson(jAdSpots));

            // portal data
            JsonObject juData = jObject.optJsonObject("portal_data");
            if (juData != null)
            {
                Iterator<String> iter = juData.keys();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    String val = juData.optString(key);
                    _unsorted.put(Long.parseLong(key), val);
                }
            }

            // app settings
            JsonObject aSettings = jObject.optJsonObject("app_settings");
            // The analytics id is handled only when an app_settings object is present, and it is
            // passed on only when Utils.isNEW(s) is false.
            if (aSettings != null)
            {
                String s = jObject.optString("analytics_id");
                if (!Utils.isNEW(s))
                    Tracking.setPublisherAnalyticsIds(s);
            }
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, e.getMessage() + "", false);
            return false;
        }

        return true;
    }

    // Loads all portal settings for the active platform. Returns false if the additional config or
    // the main settings fail to parse; a null main object makes parseFromJson return false.
    public static boolean getPortalSettingsData(DownloadOptions options)
    {
        JsonObject jObject;

        if (App360.isEnabled())
        {
            jObject = new Api360(MTS_PORTAL_SETTINGS_GET_PATH, 1, false, options).downloadAsJsonObject();

            // The additional config is parsed before the main settings, so on duplicate unsorted
            // keys the main settings' values win.
            if (!parseAdditional(Download.streamAsJsonObject(App360.getUrlFormatted() + PORTAL_SETTINGS_ADDITIONAL, options)))
                return false;
        }
        else
        {
            jObject = new ApiMts(MTS_PORTAL_SETTINGS_GET_PATH, 1, false, options).downloadAsJsonObject();

            if (!parseAdditional(Download.streamAsJsonObject(AppMts.getUrlFormatted() + PORTAL_SETTINGS_ADDITIONAL, options)))
                return false;
        }

        if (!parseFromJson(jObject))
            return false;

        // set app specific configurable settings
        AppConfig config = AppConfig.Companion.getInstance(MyNewsApp.getReference());
        // Puzzles are shown unless DISABLE_PUZZLES is stored as "true". Both flags read as false
        // when their key is absent or blank.
        config.setShowPuzzles(!getUnsortedBool(UnsortedPortalSetting.DISABLE_PUZZLES.value, false));
        config.setSkipOverviews(getUnsortedBool(UnsortedPortalSetting.SKIP_OVERVIEWS.value, false));

        // restore any local settings
        SharedPreferences sPrefs = MyNewsApp.getSharedPreferences(SETTINGS_PREFS);
        // Zipcode priority: a value saved by setZipCode, else the portal's DEFAULT_WEATHER_ZIP
        // entry, else MyNewsApp.getZip().
        _zipcode               = sPrefs.getString(SETTINGS_PREFS_zipcode, getUnsortedString(UnsortedPortalSetting.DEFAULT_WEATHER_ZIP.value, MyNewsApp.getZip()));
        // These two fall back to the current in-memory values, so without a saved preference they
        // keep their field defaults.
        _autoLoadEedition      = sPrefs.getBoolean(SETTINGS_PREFS_autoLoadEedition, _autoLoadEedition);
        _storyReaderFontSizeSP = sPrefs.getInt(SETTINGS_PREFS_storyReaderFontSizeSP, _storyReaderFontSizeSP);

        return true;
    }

    public static String getDisplayName() { return _name; }

    public static String getCloudUrl() { return _cloudUrl; }

    public static boolean usePhotoGrid() { return _usePhotoGrid; }

    public static int getAuthFreeCount() { return _authFreeCount; }
    public static AuthProtection getAuthProtection() { return _authProtection; }

    public static boolean autoLoadEedition() { return _autoLoadEedition; }
    // Updates memory, then commits synchronously to the preferences file so the choice survives a
    // restart and getPortalSettingsData restores it.
    public static void setAutoLoadEedition(boolean autoLoadEedition)
    {
        _autoLoadEedition = autoLoadEedition;

        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences(SETTINGS_PREFS).edit();
        editor.putBoolean(SETTINGS_PREFS_autoLoadEedition, _autoLoadEedition);
        editor.commit();
    }

    public static int getStoryReaderFontSizeSP() { return _storyReaderFontSizeSP; }

    public static Class getStartScreen()
    {
        // 360 apps always start on the home activity
        if (App360.isEnabled()) return HomeActivity.class;
        else                          return _mtsStartScreen;
    }

    // Returns a new Calendar set to seven days before now. Together with getScoresEnd this gives a
    // window from 7 days back to 1 day ahead, e.g. called on the 10th it spans the 3rd to the 11th
    // at the current time of day.
    public static Calendar getScoresStart()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        return calendar;
    }

    public static Calendar getScoresEnd()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        return calendar;
    }

    // Schedules run from now to seven days ahead. Each getter builds a fresh Calendar, so callers
    // may change the result without affecting later calls.
    public static Calendar getSchedulesStart()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar;
    }

    public static Calendar getSchedulesEnd()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 7);
        return calendar;
    }

    // Persisted the same way as setAutoLoadEedition; on the next load this saved zipcode takes
    // priority over the portal default.
    public static void setZipCode(String zipcode)
    {
        _zipcode = zipcode;

        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences(SETTINGS_PREFS).edit();
        editor.putString(SETTINGS_PREFS_zipcode, _zipcode);
        editor.commit();
    }

    public static String getZipCode() { return _zipcode; }

    // The value is in sp and is stored as given, with no range check here.
    public static void setStoryReaderFontSize(int sp)
    {
        _storyReaderFontSizeSP = sp;

        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences(SETTINGS_PREFS).edit();
        editor.putInt(SETTINGS_PREFS_storyReaderFontSizeSP, _storyReaderFontSizeSP);
        editor.commit();
    }

    public static int getCategoryListRefreshIntervalMills() { return _categoryListRefreshIntervalMills; }

    public static ImageSize getEeditionMaxSize() {
        return ImageSize.LARGE_144;
    }

    public static ImageSize getEeditionMinSize() {
        return ImageSize.THUMB_16;
    }

    // Returns defaultVal when the key is absent, when Utils.isNEW is true for the stored value, or
    // when the value isn't a valid int, e.g. "12" gives 12 and "12a" gives the default.
    // getUnsortedLong works the same way for long values.
    public static int getUnsortedInt(long key, int defaultVal) {
        String data = _unsorted.get(key);
        if (Utils.isNEW(data)) return defaultVal;
        try { return  Integer.parseInt(data);
        } catch (Exception e) { return defaultVal; }
    }

    public static long getUnsortedLong(long key, long defaultVal) {
        String data = _unsorted.get(key);
        if (Utils.isNEW(data)) return defaultVal;
        try { return  Long.parseLong(data);
        } catch (Exception e) { return defaultVal; }
    }

    // Boolean.parseBoolean returns true only for "true" in any letter case and throws nothing, so
    // a stored "1" or "yes" gives false rather than defaultVal.
    public static boolean getUnsortedBool(long key, boolean defaultVal) {
        String data = _unsorted.get(key);
        if (Utils.isNEW(data)) return defaultVal;
        try { return  Boolean.parseBoolean(data);
        } catch (Exception e) { return defaultVal; }
    }

    // Unlike the other getters, only a missing key yields defaultVal; any stored string is
    // returned as it is.
    public static String getUnsortedString(long key, String defaultVal) {
        String data = _unsorted.get(key);
        if (data == null) return defaultVal;
        else              return data;
    }

    /**
     * Turns off story sharing.
     */
    public static void disableStorySharing()
    {
        _storySharingDisabled = true;
    }

    // Once disabled, sharing stays off for the rest of the process; no shown code turns it back on
    // or persists it.
    public static boolean storySharingDisabled() { return _storySharingDisabled; }

    public static boolean showTopBanner() { return _showTopBanner; }
    // Memory-only, unlike the setters that write to the preferences file.
    public static void showTopBanner(boolean show) { _showTopBanner = show; }

    // Maps the server's integer AuthProtection code to a constant.
    public enum AuthProtection {
        NONE     (0),
        PAID     (1),
        FREE     (2);

        public int value;

        private static Map<Integer, AuthProtection> _map = new HashMap<>();

        static
        {
            AuthProtection[] protections = AuthProtection.values();
            for (AuthProtection p : protections)
                _map.put(p.value, p);
        }

        AuthProtection(int value)
        {
            this.value = value;
        }

        /**
         * Looks the code up in the map filled by the static block; any code other than 0, 1 or 2
         * returns null.
         */
        public static AuthProtection valueOf(int pageType)
        {
            return _map.get(pageType);
        }
    }

    // Ids of entries in the unsorted map. Pass a constant's value to the getUnsorted methods, e.g.
    // getUnsortedBool(DISABLE_PUZZLES.value, false).
    public enum UnsortedPortalSetting {
        AUTH_PROTECTION_TYPE    (79L),
        PARAGRAPHS_PER_AD       (115L),
        PEEK_RANGE              (240L),
        POSITION_MTS_ITEM       (241L),
        DEFAULT_WEATHER_ZIP     (242L),
        WEATHER_POSITION        (243L),
        PERKS_POSITION          (244L),
        USE_COVERAGE_OPTION     (245L),
        OPEN_LINKS_IN_APP       (246L),
        DEFAULT_ROSTER_SORT     (247L),

        AD_UNIT_PHOTO_GALLERY                   (248L),
        EEDITION_BLOCKS_STYLE_PHONE             (251L),
        EEDITION_BLOCKS_STYLE_TABLET            (252L),
        OVERVIEW_BLOCKS_STYLE_PHONE             (253L),
        OVERVIEW_BLOCKS_STYLE_TABLET            (254L),
        ANALYTICS_ID                            (255L),
        FORGOT_PWD_URL                          (256L),

        // Trending item
        TRENDING_DISPLAY    (257L),
        TRENDING_COUNT      (258L),
        TRENDING_FILL_ID    (259L),
        TRENDING_FILL_TYPE  (260L),
        TRENDING_CAT_NAME   (261L),
        TRENDING_SUB_CAT_NAME(262L),

        DISABLE_PUZZLES(265L),
        SKIP_OVERVIEWS(266L);

        public long value;

        private static Map<Long, UnsortedPortalSetting> _map = new HashMap<>();

        static
        {
            UnsortedPortalSetting[] settings = UnsortedPortalSetting.values();
            for (UnsortedPortalSetting p : settings)
                _map.put(p.value, p);
        }

        UnsortedPortalSetting(long value)
        {
            this.value = value;
        }

        /**
         * Returns null for an id that matches none of the constants.
         */
        public static UnsortedPortalSetting valueOf(int pageType)
        {
            // map keys are Long, so widen before lookup
            return _map.get((long) pageType);
        }
    }
}
