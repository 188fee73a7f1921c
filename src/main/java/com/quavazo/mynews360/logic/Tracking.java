/*
 * Sends screen-view and event hits to Google Analytics trackers, choosing among up to three
 * trackers by app mode and screen type. Callers describe a hit with a GTracker; track() sends it
 * to the event path or the screen path. Both paths check their input, queue the hit while
 * initializeAnalytics has not yet run, and skip sending in debug builds. setPublisherAnalyticsIds
 * must be called before initializeAnalytics, because the publisher tracker is only created there.
 * Custom dimensions are numbered from 1 in the collection's iteration order.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.quavazo.mynews360.MyNewsApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Tracking
{
	public static final String TAG = ":Tracking:";

	public static final String OUR_360_ANALYTICS_ID = "UA-32025052-1";
	public static final String OUR_MYNEWS_SP_ANALYTICS_ID = "UA-40063791-1";

    private Tracking()
    {
    }
    
    /**
     * Screen names reported for news screens; the ordinal is the integer form used by toInt and
     * fromInt, so reordering constants changes what stored integers map to.
     */
    public enum NameMyNews
    {
        DEFAULT(null),
        EEdition("PagesView"),
        EEDITION_PAGE("Tearsheet"),
        STORY_READER("Story Reader"),
        STORIES("Stories View"),
        STORIES_SECTION("Stories Section View"),
        STORY("Story"),
        STORY_IMAGE("Story Media View"),
        MEDIA_SHARE("Shared Media"),
        STORY_SHARE("Shared Story"),
        STORY_TEXT_SPEECH("Story Audio");

        private NameMyNews(String trackingName)
        {
            _trackingName = trackingName;
        }
        
        public int toInt() { return ordinal(); }
        /**
         * Returns the name sent to analytics; for DEFAULT this is null.
         */
        public String toString() { return _trackingName; }
        
        public static NameMyNews fromInt(int value)
        {
            // Out-of-range values fall back to DEFAULT: fromInt(2) gives EEDITION_PAGE, while
            // fromInt(-1) or fromInt(11) gives DEFAULT.
            if (value < 0 || value >= NameMyNews.values().length)
                return DEFAULT;            
            return NameMyNews.values()[value];
        }
        
        private String _trackingName;
    }

    /**
     * Screen names for the 360 app, with the same ordinal-as-integer rule as NameMyNews.
     */
    public enum Name360
    {
        DEFAULT(null),
        EXTERN_LINK("External Link"),
        CATEGORY("CategoryView"),
        SUBCATEGORY("SubcategoryView"),
        HOME("Home Screen"),
        SIGN_UP("SignUpView"),
        SIGN_IN("SignInView"),
        SIGN_IN_FACEBOOK("SignInWithFacebook"),
        EMAIL("EmailView"),
        EVENT_DETAILS("EventDetailsView"),
        SCORES("ScoresView"),
        SCHEDULES("ScheduleView"),
        FIND_TEAMS("findTeamsView"),
        NEWS("NewsView"),
        SECRET_INFO("secretInfo"),
        STORY_IMAGE("Story Media View"),
        PHOTOS("PhotosView"),
        SEARCH("Search View"),
        SETTINGS("SettingsView"),
        STANDINGS("standingsView"),
        STATS("statsView"),
        STATS_CATEGORY("statsCategoryView"),
        TEAM_NEWS("teamNewsView"),
        TEAM_ROSTER("teamRosterView"),
        TEAM_SCHEDULE("teamScheduleView"),
        TEAM_STATS("teamStatsView"),
        TEAM("teamView"),
        VIDEO("VideoView"),
        STORY("Story"),
        STORY_READER("StoryReader"),
        MEDIA_SHARE("Shared Media"),
        STORY_SHARE("Shared Story"),
        STORY_TEXT_SPEECH("Story Audio"),
        STORY_EXTERN_LINK("Story External Link"),
        FORCAST("forcastView"),
        ALERT("alertView"),
        OFFERS("OffersView"),
        OFFER_DETAILS("OfferDetailsView"),
        REDEMPTION_HISTORY("RedemptionHistoryView"),
        REDEEM_OFFER("RedeemOfferView"),
        OFFER_ADDRESSES("OfferAddressesView"),
        REDEEMED_OFFER("RedeemedOfferView"),
        TIPS("TipsDialog"),
        COVERAGE("CoverageView"),
        MY_TEAMS("MyTeamsView"),
        WEATHER_ALERTS("WeatherAlerts"),
        WEATHER_ALERT_DETAILS("WeathterAlertDetails"),
        GEO_EVENT("GeoEvent"),
        GALLERY("galleryView"),
        SPORTS_SELECT("SportsSelectView"),
        LIST_HEADER_CHILD_SELECT("ListHeaderChildSelect"),
        PUZZLES("Puzzles");

        private Name360(String trackingName)
        {
            _trackingName = trackingName;
        }
        
        public int toInt() { return ordinal(); }
        public String toString() { return _trackingName; }
        
        public static Name360 fromInt(int value)
        {
            // Any value outside 0..values().length-1 maps to DEFAULT instead of throwing.
            if (value < 0 || value >= Name360.values().length)
                return DEFAULT;            
            return Name360.values()[value];
        }
        
        private String _trackingName;
    }

    /**
     * Set at most once, through setPublisherAnalyticsIds, and read by initializeAnalytics.
     */
    private static String _publisherAnalyticsId;

    /**
     * Each tracker stays null unless initializeAnalytics creates it; the send helpers treat null
     * as "skip this destination".
     */
    private static Tracker _360Tracker;
    private static Tracker _myNewsTrackerSP;
    private static Tracker _publisherTracker;

    /**
     * False until initializeAnalytics runs; while false, every hit is also appended to
     * _preInitTracking.
     */
    private static boolean _initialized;
    /**
     * Created lazily on the first queued hit; it is never cleared, so it stays null when nothing
     * was tracked before initialization.
     */
    private static List<PreInitGTracker> _preInitTracking;

    /**
     * A queued hit: the GTracker plus, for screen views, the builder it was given, so it can be
     * replayed later through the same public path.
     */
    private static class PreInitGTracker
    {
        private GTracker GTracker;
        private boolean ScreenView;
        private ScreenViewBuilder HitBuilder;

        protected static PreInitGTracker trackEvent(GTracker gTracker)
        {
            PreInitGTracker preInitTracker = new PreInitGTracker();
            preInitTracker.GTracker = gTracker;
            return preInitTracker;
        }

        protected static PreInitGTracker trackScreen(GTracker gTracker, ScreenViewBuilder hitBuilder)
        {
            PreInitGTracker preInitTracker = new PreInitGTracker();
            preInitTracker.ScreenView = true;
            preInitTracker.GTracker = gTracker;
            preInitTracker.HitBuilder = hitBuilder;
            return preInitTracker;
        }

        /**
         * Replays through Tracking's own entry points, which now see _initialized as true and send
         * instead of queuing again.
         */
        protected void track()
        {
            if (ScreenView)
                Tracking.trackScreenView(GTracker, HitBuilder);
            else
                Tracking.trackEvent(GTracker);
        }
    }

    public static void initializeAnalytics(Context context)
    {
        NameMyNews.fromInt(2);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The shared tracker is created when either app flag is on, while the S&P tracker below
        // only needs App360.
        if ((App360.isEnabled() || AppMts.isEnabled()) && !Utils.isNEW(OUR_360_ANALYTICS_ID))
            _360Tracker = analytics.newTracker(OUR_360_ANALYTICS_ID);
        if (App360.isEnabled() && !Utils.isNEW(OUR_MYNEWS_SP_ANALYTICS_ID))
            _myNewsTrackerSP = analytics.newTracker(OUR_MYNEWS_SP_ANALYTICS_ID);
        // The publisher tracker exists only if setPublisherAnalyticsIds stored an id before this
        // call.
        if (!Utils.isNEW(_publisherAnalyticsId))
            _publisherTracker = analytics.newTracker(_publisherAnalyticsId);

        Utils.log_i(
                TAG,
                "Analytics enabled-" +
                        "\n360: " + (_360Tracker != null) +
                        "\nPublisher: " + (_publisherTracker != null) +
                        "\nMyNews S&P: " + (_myNewsTrackerSP != null) + "\n", false);

        // mark as initialized first so replayed hits are not queued again
        _initialized = true;

        // Replays queued hits in the order they were recorded.
        if (_preInitTracking != null)
        {
            for (PreInitGTracker pre : _preInitTracking)
                pre.track();
        }
    }

    public static void setPublisherAnalyticsIds(String analyticsIds)
    {
        // First id wins: later calls are ignored once Utils.isNEW no longer holds for the stored
        // value.
        if (Utils.isNEW(_publisherAnalyticsId))
            _publisherAnalyticsId = analyticsIds;
    }

    public static String getPublisherAnalyticsId()
    {
        return _publisherAnalyticsId;
    }

    public static void trackScreenView(GTracker tracker)
    {
        if (tracker == null)
            throw new IllegalArgumentException("You must specify a GTracker!");

        // Uses the GTracker's own dimensions, which the overload below turns into numbered custom
        // dimensions.
        trackScreenView(tracker, tracker.getDims());
    }

    public static void trackScreenView(GTracker tracker, Collection<String> dims)
    {
        // Null or empty dimensions give a plain builder. Otherwise, for example, dims ["a","b"]
        // set dimension 1 to "a" and dimension 2 to "b".
        if (dims == null || dims.size() == 0)
            trackScreenView(tracker, new ScreenViewBuilder());
        else
        {
            int dimNum = 1;
            ScreenViewBuilder sv = new ScreenViewBuilder();
            for (String dim : dims)
                sv.setCustomDimension(dimNum++, dim);
            trackScreenView(tracker, sv);
        }
    }

    public static void trackScreenView(GTracker tracker, ScreenViewBuilder sv)
    {
        if (tracker == null)
            throw new IllegalArgumentException("You must specify a GTracker!");

        // An appendage equal to "NoTracky!" silently suppresses the hit, even before the name is
        // checked.
        if (tracker.getAppendage() != null && tracker.getAppendage().equals("NoTracky!"))
            return;

        if (Utils.isNEW(tracker.getName()))
            throw new IllegalArgumentException("You must specify a tracking name!");

        // Queuing does not return, so execution continues to the send logic below, where every
        // tracker is still null before initialization.
        if (!_initialized)
        {
            if (_preInitTracking == null)
                _preInitTracking = new ArrayList<PreInitGTracker>();
            _preInitTracking.add(PreInitGTracker.trackScreen(tracker, sv));
        }

        if (sv == null)
            sv = new ScreenViewBuilder();

        // Debug builds only log and never reach any tracker.
        if (MyNewsApp.DEBUG)
        {
            Utils.log_d(TAG, "NTracking Screen: " + tracker, false);
            return;
        }

        // E-edition page and story screens go to the S&P tracker instead of the shared one; the
        // signed-in user's id is attached as the user id for these hits only.
        if (tracker.getNameMyNews() == NameMyNews.EEDITION_PAGE || tracker.getNameMyNews() == NameMyNews.STORY)
        {
            if (_myNewsTrackerSP != null && User.isSignedIn())
                _myNewsTrackerSP.set("&uid", User.getMyNewsId());
            trackScreenView(_myNewsTrackerSP, tracker.getNameWithAppendage(), sv.build());

            if (_publisherTracker != null && User.isSignedIn())
                _publisherTracker.set("&uid", User.getMyNewsId());
        }
        else
            trackScreenView(_360Tracker, tracker.getNameWithAppendage(), sv.build());
        // Every screen view also goes to the publisher tracker; its user id is cleared right
        // after, so later hits from other screen types do not carry it.
        trackScreenView(_publisherTracker, tracker.getNameWithAppendage(), sv.build());
        if (_publisherTracker != null)
            _publisherTracker.set("&uid", null);
    }

    private static void trackScreenView(Tracker tracker, String name, Map<String, String> params)
    {
        // A null tracker means that destination was never created, so the hit is dropped without
        // error.
        if (tracker == null)
            return;

        Utils.log_d(TAG, "Tracking Screen: " + name + " | " + params, false);

        // The screen name is set only for this send and then reset, so it does not leak into later
        // hits on the same shared tracker.
        tracker.setScreenName(name);
        tracker.send(params);
        tracker.setScreenName(null);
    }

    public static void track(GTracker tracker)
    {
        // Dispatches on isForEvent; events have stricter required fields than screen views.
        if (tracker.isForEvent())
            trackEvent(tracker);
        else
            trackScreenView(tracker);
    }

    private static void trackEvent(GTracker tracker)
    {
        if (tracker == null)
            throw new IllegalArgumentException("You must specify a GTracker!");

        if (Utils.isNEW(tracker.getName()))
            throw new IllegalArgumentException("You must specify a tracking name!");

        // Events need a name, category, action and label that all pass Utils.isNEW; any failure
        // throws before anything is queued or sent.
        if (Utils.isNEW(tracker.getEventCategory()))
            throw new IllegalArgumentException("You must specify a trigger category!");

        if (Utils.isNEW(tracker.getEventAction()))
            throw new IllegalArgumentException("You must specify a trigger action!");

        if (Utils.isNEW(tracker.getEventLabel()))
            throw new IllegalArgumentException("You must specify a trigger label!");

        if (!_initialized)
        {
            if (_preInitTracking == null)
                _preInitTracking = new ArrayList<PreInitGTracker>();
            _preInitTracking.add(PreInitGTracker.trackEvent(tracker));
        }

        // Events are only ever sent to the shared 360 tracker; without it they are dropped after
        // any queuing above.
        if (_360Tracker == null)
            return;

        if (MyNewsApp.DEBUG)
        {
            Utils.log_d(TAG, "NTracking Event: " + tracker, false);
            return;
        }

        Collection<String> dims = tracker.getDims();
        if (dims == null)
            dims = new ArrayList<String>();

        EventBuilder event = new EventBuilder();
        event.setCategory(tracker.getEventCategory());
        event.setAction(tracker.getEventAction());
        event.setLabel(tracker.getEventLabel());

        // Interactive events also carry the GTracker's name as the screen name, reset after
        // sending; non-interactive ones leave the screen name untouched.
        if (tracker.isNonInteractive())
            event.setNonInteraction(true);
        else
        {
            event.setNonInteraction(false);
            _360Tracker.setScreenName(tracker.getName());
        }

        int dimNum = 1;
        for (String dim : dims)
            event.setCustomDimension(dimNum++, dim);
        Map<String, String> params = event.build();

        Utils.log_d(TAG, "Tracking Event: " + tracker + " | " + params, false);
        _360Tracker.send(params);
        _360Tracker.setScreenName(null);
    }
}
