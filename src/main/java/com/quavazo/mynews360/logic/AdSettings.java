/*
 * Keeps the portal's ad configuration in static state. initialize sets the feed, grid, e-edition
 * and reader frequencies and builds the portal spots from unit ids; setEnhanced sets the spots
 * from the custom config along with the banner rotation. The getters look a spot up by name in the
 * enhanced map first, then in the portal map, and turn it into an Ad with the caller's
 * placeholders filled in. Both setters swap in a whole new map, so a reader sees either all the
 * old spots or all the new ones.
 */
package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad configuration of the portal. Placements come from the portal settings' unit ids and from the
 * custom config "ad_settings" (AdSpot), which takes precedence for the same spot name. A placement
 * without a unit id gives no Ad.
 */
public final class AdSettings
{
    private static final String PHONE_BANNER          = "phone_banner";
    private static final String TABLET_BANNER         = "tablet_banner";
    private static final String TEAM_SPONSOR          = "team_sponsor";
    private static final String SCHOOL_SPONSOR        = "school_sponsor";
    private static final String GALLERY_INTERSTITIAL  = "gallery_interstitial";
    private static final String EEDITION_INTERSTITIAL = "eedition_interstitial";
    private static final String CATEGORY_LIST         = "category_list";
    private static final String NEWS_INSERT           = "news_insert";
    private static final String TABLET_STORIES        = "tablet_stories";

    /**
     * From the "rotation" of a banner spot in the custom config; below 30 the banner is not
     * rotated.
     */
    public static int MainBannerRotationIntervalSeconds = 0;

    /**
     * These stay 0 until initialize runs.
     */
    private static int _itemsPerAdInFeed = 0;
    private static int _photosPerAdInGrid = 0;
    private static int _pagesPerAdInEEdition = 0;
    private static int _storiesPerAdInReader = 0;
    private static boolean _bannerTakeover = false;

    /**
     * Both maps are replaced whole and never changed in place. They are empty until initialize or
     * setEnhanced runs, so before then every Ad getter returns null.
     */
    private static Map<String, AdSpot> _portalSpots = new HashMap<>();
    private static Map<String, AdSpot> _enhancedSpots = new HashMap<>();

    private AdSettings() { }

    /**
     * The TabletReader_Scraper unit has no placement that shows it.
     */
    public static void initialize(int itemsPerAdInFeed, int photosPerAdInGrid, int pagesPerAdInEEdition, int storiesPerAdInReader,
                                  String unitInterstitial, String unitCategoryInline, String unitPhoneBanner, String unitTabletBanner,
                                  String unitTabletStories, String unitTabletReaderBlock, String unitTabletReaderScraper)
    {
        _itemsPerAdInFeed = itemsPerAdInFeed;
        _photosPerAdInGrid = photosPerAdInGrid;
        _pagesPerAdInEEdition = pagesPerAdInEEdition;
        _storiesPerAdInReader = storiesPerAdInReader;

        Map<String, AdSpot> spots = new HashMap<>();
        // The sponsor spots get no portal unit id, so team and school sponsor ads come only from
        // the custom config. Both interstitials share one unit id and differ only by spot name.
        spots.put(PHONE_BANNER, new AdSpot(PHONE_BANNER, unitPhoneBanner, AdSize.BANNER));
        spots.put(TABLET_BANNER, new AdSpot(TABLET_BANNER, unitTabletBanner, AdSize.LEADERBOARD));
        spots.put(GALLERY_INTERSTITIAL, new AdSpot(GALLERY_INTERSTITIAL, unitInterstitial, AdSize.MEDIUM_RECTANGLE));
        spots.put(EEDITION_INTERSTITIAL, new AdSpot(EEDITION_INTERSTITIAL, unitInterstitial, AdSize.MEDIUM_RECTANGLE));
        spots.put(CATEGORY_LIST, new AdSpot(CATEGORY_LIST, unitCategoryInline, AdSize.MEDIUM_RECTANGLE));
        spots.put(NEWS_INSERT, new AdSpot(NEWS_INSERT, unitTabletReaderBlock, AdSize.MEDIUM_RECTANGLE));
        spots.put(TABLET_STORIES, new AdSpot(TABLET_STORIES, unitTabletStories, AdSize.MEDIUM_RECTANGLE));
        _portalSpots = spots;
    }

    public static void setEnhanced(List<AdSpot> adSpots)
    {
        Map<String, AdSpot> spots = new HashMap<>();
        // The last phone or tablet banner in list order sets the rotation. With no banner spot the
        // rotation goes back to 0, and an empty list also clears all enhanced spots.
        int rotation = 0;
        for (AdSpot spot : adSpots)
        {
            // A later entry with the same spot name replaces an earlier one.
            spots.put(spot.getSpot(), spot);
            if (PHONE_BANNER.equals(spot.getSpot()) || TABLET_BANNER.equals(spot.getSpot()))
                rotation = spot.getRotationSeconds();
        }
        _enhancedSpots = spots;
        MainBannerRotationIntervalSeconds = rotation;
    }

    /**
     * Lets the banner be replaced by team and school sponsor ads.
     */
    public static void enableBannerTakeover() { _bannerTakeover = true; }

    public static boolean useBannerTakeover() { return _bannerTakeover; }

    private static Ad getAd(String spotName, HashMap<String, String> placeholders)
    {
        AdSpot spot = _enhancedSpots.get(spotName);
        if (spot == null)
            spot = _portalSpots.get(spotName);
        // A spot whose unit id makes Utils.isNEW true counts as not configured. An enhanced spot
        // like that does not fall back to the portal spot, so it hides the portal ad of that name.
        if (spot == null || Utils.isNEW(spot.getUnitId()))
            return null;
        return spot.toAd(placeholders);
    }

    public static Ad getMainBanner(HashMap<String, String> placeholders)
    {
        // Device.isTablet picks the tablet spot (leaderboard size in the portal map) or the phone
        // spot (banner size). An enhanced entry brings its own size.
        return getAd(Device.isTablet() ? TABLET_BANNER : PHONE_BANNER, placeholders);
    }

    public static Ad getTeamSponsor(HashMap<String, String> placeholders) { return getAd(TEAM_SPONSOR, placeholders); }

    public static Ad getSchoolSponsor(HashMap<String, String> placeholders) { return getAd(SCHOOL_SPONSOR, placeholders); }

    public static Ad getGalleryInterstitial(HashMap<String, String> placeholders) { return getAd(GALLERY_INTERSTITIAL, placeholders); }

    public static Ad getCategoryList(HashMap<String, String> placeholders) { return getAd(CATEGORY_LIST, placeholders); }

    public static Ad getNewsInsert(HashMap<String, String> placeholders) { return getAd(NEWS_INSERT, placeholders); }

    public static Ad getTabletStoriesInterstitial(HashMap<String, String> placeholders) { return getAd(TABLET_STORIES, placeholders); }

    public static Ad getEEditionInterstitial(HashMap<String, String> placeholders) { return getAd(EEDITION_INTERSTITIAL, placeholders); }

    /**
     * These return the counts given to initialize, or 0 before it runs.
     */
    public static int getItemsPerAdInCategoryList() { return _itemsPerAdInFeed; }

    public static int getPhotosPerAdInPhotos() { return _photosPerAdInGrid; }

    public static int getPagesPerAdInEEdition() { return _pagesPerAdInEEdition; }

    public static int getStoriesPerAdInReader() { return _storiesPerAdInReader; }
}
