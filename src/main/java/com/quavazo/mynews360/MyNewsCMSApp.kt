/*
 * Configures the app at startup from a properties resource. onCreate first has readConfig copy
 * every key into the private fields, which start at defaults used when a key is absent. It then
 * hands those values to App360 or AppMts, MyNewsApp, Offer, PortalSettings, Tracking, AdSettings
 * and AppConfig, and calls super.onCreate last. If the resource is missing or unreadable, onCreate
 * returns before any of that setup, including super.onCreate.
 */
package com.quavazo.mynews360

import android.content.res.Resources
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.PianoSignInUtils
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Syncronex
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.offers.Offer
import java.io.IOException
import java.util.Properties

class MyNewsCMSApp : MyNewsApp(false) {

    /**
     * Log tag for the two read failures reported by readConfig.
     */
    private val TAG = ":MyNewsCMSApp:"

    /**
     * These defaults stand until readConfig overwrites them; an empty string or false here means
     * the matching step in onCreate is skipped or passes an empty value.
     */
    private var appType = ""
    private var portalId = 0L
    private var url = ""
    private var mediaUrl = ""
    private var betaUrl = ""
    private var betaMediaUrl = ""
    private var displayName = ""
    private var myNewsUrl = ""
    private var betaMyNewsUrl = ""
    private var publisherCode = ""
    private var publisherId = ""
    private var defaultZipCode = ""
    private var forgotPwdUrl = ""
    private var privacyPolicyUrl = ""
    private var currencyPrefix = ""
    private var analyticsId = ""
    private var pianoApplicationId = ""
    private var pianoSecret = ""
    private var customNavItemNames = ""
    private var trendingNewsHeaderText = ""
    /**
     * Also serves as the fallback for eedition_dpi, so an absent key leaves the DPI at 96.
     */
    private var eeditionDpi = 96f
    private var showTopBanner = false
    private var legacyMode = false
    private var enableOffers = false
    private var disableStorySharing = false
    private var usesSyncronex = false
    private var enableBannerTakeover = false
    private var excludePhotos = false
    private var excludeVideos = false
    private var weatherBlockShowZipCode = false
    private var coverageOnly = false
    private var enableFacebookLogin = false
    private var enableDebugMode = false

    /**
     * Assigned at the top of onCreate before readConfig runs, so it is set even when configuration
     * fails.
     */
    private lateinit var appConfig: AppConfig

    override fun onCreate() {
        appConfig = AppConfig.getInstance(this)
        if (!readConfig()) return

        // Only the exact value MN360 selects App360; any other value, including an empty one, goes
        // to AppMts, which gets the Facebook flag instead of the publisher fields.
        if (appType == "MN360") {
            App360.setup(portalId, url, mediaUrl, betaUrl, betaMediaUrl, displayName, myNewsUrl, betaMyNewsUrl, publisherCode, publisherId)
        } else {
            AppMts.setup(portalId, url, mediaUrl, betaUrl, betaMediaUrl, displayName, enableFacebookLogin)
        }

        if (legacyMode) MyNewsApp.enableLegacyMode()

        // A blank zip code skips initializeMyNewsApp entirely.
        if (defaultZipCode.isNotBlank()) initializeMyNewsApp(defaultZipCode)
        MyNewsApp.setForgotPasswordUrl(forgotPwdUrl)
        MyNewsApp.setPrivacyUrl(privacyPolicyUrl)

        if (enableOffers) {
            // The prefix gets a trailing space, so a prefix of "$" becomes "$ ".
            Offer.setCurrencyFormat(currencyPrefix + " ", "", true)
            Offer.enable()
        }

        if (disableStorySharing) {
            PortalSettings.disableStorySharing()
        }

        // Called unconditionally, so an absent analytics_id passes an empty string.
        Tracking.setPublisherAnalyticsIds(analyticsId)

        if (usesSyncronex) {
            // The endpoint is fixed in code and does not come from the config.
            Syncronex.initialize("https://syncaccess-po-etn.syncronex.com/po/etn/api/svcs/")
        }

        if (enableBannerTakeover) {
            AdSettings.enableBannerTakeover()
        }

        // Photo and video exclusion go to AppMts whatever app_type selected above.
        if (excludePhotos) {
            AppMts.excludePhotos()
        }

        if (excludeVideos) {
            AppMts.excludeVideos()
        }

        if (showTopBanner) {
            PortalSettings.showTopBanner(true)
        }

        // The flag is inverted: true here turns weather city display off.
        if (weatherBlockShowZipCode) {
            MyNewsApp.setShowWeatherCity(false)
        }

        // Both values must be non-blank; with either missing, AppConfig keeps its previous Piano
        // values and no token pull happens. The fields are set before pullTokens runs.
        if (pianoApplicationId.isNotBlank() && pianoSecret.isNotBlank()) {
            appConfig.pianoApplicationId = pianoApplicationId
            appConfig.pianoSecret = pianoSecret
            PianoSignInUtils.pullTokens()
        }

        if (customNavItemNames.isNotBlank()) {
            val navItemNamesIds = HashMap<String, String>()
            // Each ';'-separated entry should hold a ','; an entry without one, such as the
            // empty piece a trailing ';' leaves, is skipped.
            // "Sports,12;Obits,40" yields {Sports=12, Obits=40}, and a repeated
            // name keeps its last value.
            for (nameIdPair in customNavItemNames.split(";")) {
                // Only the first two comma pieces count, so "Sports,12,x" maps Sports to 12.
                val pair = nameIdPair.split(",")
                if (pair.size < 2) continue
                navItemNamesIds[pair[0]] = pair[1]
            }
            setAppSpecificNaveItemTitles(navItemNamesIds)
        }

        // Always assigned, so an absent key overwrites any earlier header text with an empty
        // string.
        appConfig.trendingNewsHeaderText = trendingNewsHeaderText

        setDPI(eeditionDpi)

        if (coverageOnly) {
            AppMts.setCoverageOnly()
        }

        // Only portal 37 gets an ad page-name map; SCORES and SCHEDULES both map to the same page
        // name.
        if (portalId.toInt() == 37) {
            val lookup = HashMap<String, String>()
            lookup[Tracking.Name360.PHOTOS.toString()] = "photos"
            lookup[Tracking.Name360.VIDEO.toString()] = "videos"
            lookup[Tracking.Name360.STANDINGS.toString()] = "standings"
            lookup[Tracking.Name360.STATS.toString()] = "stats"
            lookup[Tracking.Name360.NEWS.toString()] = "newsfeed"
            lookup[Tracking.Name360.SCORES.toString()] = "scoreboard"
            lookup[Tracking.Name360.SCHEDULES.toString()] = "scoreboard"
            AdPageNameLookUp = lookup
        }

        appConfig.enableDebugMode = enableDebugMode

        // Runs after every setting above has been applied.
        super.onCreate()
    }

    /**
     * Returns true only after every key has been read. A missing resource or an IOException is
     * logged and yields false. portal_id must parse as a Long and eedition_dpi as a Float, since
     * no other exception is caught.
     */
    private fun readConfig(): Boolean {
        try {
            val inputStream = this.resources.openRawResource(R.raw.config)
            val properties = Properties()
            properties.load(inputStream)
            appType = properties.getProperty("app_type", "")
            // The default of "0" gives portal 0 when the key is absent; a non-numeric value throws
            // NumberFormatException.
            portalId = properties.getProperty("portal_id", "0").toLong()
            url = properties.getProperty("url", "")
            mediaUrl = properties.getProperty("media_url", "")
            betaUrl = properties.getProperty("beta_url", "")
            betaMediaUrl = properties.getProperty("beta_media_url", "")
            displayName = properties.getProperty("display_name", "")
            myNewsUrl = properties.getProperty("my_news_url", "")
            betaMyNewsUrl = properties.getProperty("beta_my_news_url", "")
            publisherCode = properties.getProperty("publisher_code", "")
            publisherId = properties.getProperty("publisher_id", "")
            // toBoolean is true only for "true" in any letter case; any other text, such as "yes"
            // or "1", reads as false.
            legacyMode = properties.getProperty("legacy_mode", "false").toBoolean()
            defaultZipCode = properties.getProperty("default_zip_code", "")
            forgotPwdUrl = properties.getProperty("forgot_password_url", "")
            privacyPolicyUrl = properties.getProperty("privacy_policy_url", "")
            enableOffers = properties.getProperty("enable_offers", "false").toBoolean()
            currencyPrefix = properties.getProperty("currency_prefix", "")
            disableStorySharing = properties.getProperty("disable_story_sharing", "false").toBoolean()
            analyticsId = properties.getProperty("analytics_id", "")
            usesSyncronex = properties.getProperty("uses_syncronex", "false").toBoolean()
            enableBannerTakeover = properties.getProperty("enable_banner_takeover", "false").toBoolean()
            excludePhotos = properties.getProperty("exclude_photos", "false").toBoolean()
            excludeVideos = properties.getProperty("exclude_videos", "false").toBoolean()
            showTopBanner = properties.getProperty("show_top_banner", "false").toBoolean()
            weatherBlockShowZipCode = properties.getProperty("weather_block_show_zip_code", "false").toBoolean()
            pianoApplicationId = properties.getProperty("piano_application_id", "")
            pianoSecret = properties.getProperty("piano_secret", "")
            customNavItemNames = properties.getProperty("custom_nav_item_names", "")
            trendingNewsHeaderText = properties.getProperty("trending_news_header_text", "")
            // The current field value is passed as the default string, so an absent key reparses
            // "96.0".
            eeditionDpi = properties.getProperty("eedition_dpi", eeditionDpi.toString()).toFloat()
            coverageOnly = properties.getProperty("coverage_only", "false").toBoolean()
            enableFacebookLogin = properties.getProperty("enable_facebook_login", "false").toBoolean()
            enableDebugMode = properties.getProperty("enable_debug_mode", "false").toBoolean()
            return true
        } catch (e: Resources.NotFoundException) {
            Utils.log_e(TAG, "App config file not found", false)
        } catch (e: IOException) {
            Utils.log_e(TAG, "Unable to read app config", false)
        }
        return false
    }
}
