/*
 * Holds the Piano access and refresh tokens in memory and in the "pianoAuth" prefs, and uses them
 * against Piano endpoints and the app's login endpoint. pullTokens loads the saved pair into the
 * shared fields. isValidAccessToken checks the access token against the user access list.
 * refreshTokens trades the refresh token for a new pair, saves it and rechecks it, and signIn
 * passes the pair on for User to finish. Every call reads the shared fields, so the tokens must be
 * pulled or saved first.
 */
package com.quavazo.mynews360.logic

import android.content.SharedPreferences

import com.quavazo.mynews360.MyNewsApp

import java.nio.charset.Charset

import kotlin.jvm.JvmStatic

object PianoSignInUtils {
    private const val LOGIN_URL = "/piano/user/auth/"
    private const val USER_DATA_URL = "https://api.tinypass.com/api/v3/user/access/list"
    private const val REFRESH_URL = "https://id.tinypass.com/id/api/v1/identity/vxauth/token"
    private const val PREFS_NAME = "pianoAuth"
    private const val PREFS_ACCESS = "accessToken"
    private const val PREFS_REFRESH = "refreshToken"
    var accessToken: String? = null
    var refreshToken: String? = null

    const val REDIRECT_URL = "piano-sdk-for-android://oauth"
    /**
     * Resolved once, when this object is first used.
     */
    private val appConfig: AppConfig = AppConfig.getInstance(MyNewsApp.getReference())

    /**
     * True only when the access list answers with a count of at least 1 and a non-empty accesses
     * array. No response counts as false.
     */
    @JvmStatic fun isValidAccessToken(dlOptions: DownloadOptions?): Boolean {
        val options: DownloadOptions = dlOptions ?: DownloadOptions()
        options.addHeader("Authorization", "Bearer ${accessToken}")
        val qb = QueryBuilder()
        qb.addParam("aid", appConfig.pianoApplicationId)
        val result = Download.streamAsJsonObject(qb.appendTo(USER_DATA_URL), options)
        if (result == null) {
            return false
        }
        if (result.optInt("count") < 1) {
            return false
        }
        val accesses = result.optJsonArray("accesses")
        if (accesses == null || accesses.length() == 0) {
            return false
        }
        return true
    }

    /**
     * Sends the device id and both tokens to the login endpoint. The result is whatever
     * User.completeSignIn returns, or false when there is no response.
     */
    @JvmStatic fun signIn(dlOptions: DownloadOptions?): Boolean {
        val api = Api360(LOGIN_URL, 1, true, dlOptions)
        api.addParam("device_id", Device.getDeviceId());
        api.addParam("token", accessToken)
        api.addParam("refresh", refreshToken)
        val result = api.downloadAsJsonObject()
        if (result != null) {
            return User.completeSignIn(result)
        }
        return false
    }

    @JvmStatic fun refreshTokens(dlOptions: DownloadOptions?): Boolean {
        // Without both tokens there is nothing to exchange, so no request is made.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return false
        }
        val qb = QueryBuilder()
        qb.addParam("client_id", appConfig.pianoApplicationId)
        qb.addParam("redirect_uri", REDIRECT_URL)
        qb.addParam("grant_type", "refresh_token")
        qb.addParam("refresh_token", refreshToken)
        // The client id and secret travel in the POST body together with the refresh token.
        qb.addParam("client_secret", appConfig.pianoSecret)
        // With null options the refresh form goes out on fresh ones. Encoding errors are ignored.
        val options: DownloadOptions = dlOptions ?: DownloadOptions()
        try {
            options.setPostData(qb.toString().toByteArray(Charset.forName("UTF-8")))
        } catch (e:Exception) {
        }
        var json = Download.streamAsJsonObject(REFRESH_URL, options)
        // The form belongs to the refresh alone: the access check and sign-in that follow on the
        // caller's options are plain requests.
        options.setPostData(null)
        if (json != null) {
            // optString returns an empty string for a missing key, so a bad response leaves the
            // tokens held as they were, and nothing is saved.
            val access = json.optString("access_token")
            val refresh = json.optString("refresh_token")
            if (!access.isNullOrBlank() && !refresh.isNullOrBlank()) {
                saveTokens(access, refresh)
                // True only if the new token also passes the access check; the new pair stays
                // saved even when that check fails.
                return isValidAccessToken(dlOptions)
            }
        }
        return false
    }

    /**
     * The fields change at once, while apply() writes to disk in the background. A null value
     * removes its key from the prefs.
     */
    @JvmStatic fun saveTokens(access: String?, refresh: String?) {
        val prefs: SharedPreferences = MyNewsApp.getSharedPreferences(PREFS_NAME)
        val editor = prefs.edit()
        accessToken = access
        refreshToken = refresh
        editor.putString(PREFS_ACCESS, access)
        editor.putString(PREFS_REFRESH, refresh)
        editor.apply()
    }

    /**
     * Missing keys give null, which refreshTokens treats as nothing to refresh.
     */
    fun pullTokens() {
        val prefs: SharedPreferences = MyNewsApp.getSharedPreferences(PREFS_NAME)
        accessToken = prefs.getString(PREFS_ACCESS, null)
        refreshToken = prefs.getString(PREFS_REFRESH, null)
    }
}
