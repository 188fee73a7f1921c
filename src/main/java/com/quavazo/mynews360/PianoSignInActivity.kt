/*
 * Runs an OAuth authorization-code sign-in inside a WebView: onCreate loads an authorize URL built
 * from the app's client id, and the WebViewClient checks every navigation. When a navigation hits
 * the custom redirect URI with a code query parameter, parseSignInResponse stores the code in
 * _accessCode, and a coroutine on the IO dispatcher calls validateResponse, which exchanges the
 * code for tokens and saves them through PianoSignInUtils. Success calls done(), which either
 * opens the menu activity or reports true to the listener kept in the companion object, while Back
 * reports false. The listener is static, so it must be set before this activity starts, and both
 * done and Back clear it.
 */
package com.quavazo.mynews360

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PianoSignInUtils
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.QueryBuilder
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PianoSignInActivity : MyNewsActivity() {

    companion object {

        /**
         * Held in the companion object, so it outlives any one activity instance; when null,
         * done() falls back to launching the menu activity.
         */
        private var onComplete: SignInActivity.OnComplete? = null

        fun setOnCompleteListener(onCompleteListener: SignInActivity.OnComplete?) {
            onComplete = onCompleteListener
        }
    }

    private val appConfig = AppConfig.getInstance(this)
    /**
     * Written only by parseSignInResponse and read by validateResponse, so it stays null until a
     * redirect carrying a code has been seen.
     */
    private var _accessCode: String? = null

    override fun getTrackingName(): GTracker =
        GTracker.for360(Tracking.Name360.SIGN_IN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.activity_piano_sign_in)

        val webView = findViewById<WebView>(R.id.authWebView)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            // For old phones
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean = handleUri(url)

            // For newer phones
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = handleUri(request.url.toString())


            // Returning true tells the WebView the app has taken over this URL and it must not
            // load it; returning false lets the WebView load it as usual.
            private fun handleUri(url: String): Boolean {
                // Show progress bar
                findViewById<View>(R.id.logInProgressBg).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.logInProgress).visibility = View.VISIBLE

                // Every navigation, not only the redirect, shows the spinner first; a URL without
                // a code then hides it again, and a redirect without a code shows the error.
                return if (parseSignInResponse(url)) {
                    // lifecycleScope cancels this coroutine if the activity is destroyed before
                    // the token exchange finishes.
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            // Validating the token on a background thread.
                            if (validateResponse() && PianoSignInUtils.signIn(null)) {
                                // Switches to the main thread, so done() starts the next activity
                                // and finishes this one there.
                                withContext(Dispatchers.Main) {
                                    done()
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    hideProgressBar()
                                    Snackbar.make(findViewById(R.id.root),
                                        getString(R.string.unable_to_sign_in), Snackbar.LENGTH_LONG)
                                        .show()
                                }
                            }
                        }
                    }

                    true
                } else {
                    // Hide progress bar
                    hideProgressBar()

                    // A redirect without a code, for example one carrying only an error parameter,
                    // fails parseSignInResponse and ends up here.
                    if (url.startsWith("piano-sdk-for-android://oauth")) {
                        Snackbar.make(findViewById(R.id.root),
                            getString(R.string.unable_to_sign_in), Snackbar.LENGTH_LONG)
                            .show()
                    }

                    false
                }
            }
        }

        val activityDialogUrl = getOauthSignInUrl()

        webView.loadUrl(activityDialogUrl)
    }

    /**
     * The redirect_uri sent here must match the one sent again in validateResponse, because the
     * OAuth token exchange checks that both are the same.
     */
    private fun getOauthSignInUrl(): String {
        val queryParams = QueryBuilder()
        queryParams.addParam("client_id", appConfig.pianoApplicationId)
        queryParams.addParam("redirect_uri", "piano-sdk-for-android://oauth")
        queryParams.addParam("disable_sign_up", "true")
        queryParams.addParam("response_type", "code")

        return "https://id.tinypass.com/id/api/v1/identity/vxauth/authorize?$queryParams"
    }

    /**
     * Only the first "code" parameter is taken; for a redirect ending in "?code=abc", _accessCode
     * becomes "abc" and the method returns true.
     */
    fun parseSignInResponse(response: String?): Boolean {
        if (response != null && response.startsWith("piano-sdk-for-android://oauth")) {
            val uri = Uri.parse(response)

            for (parameter in uri.queryParameterNames) {
                if ("code" == parameter) {
                    _accessCode = uri.getQueryParameter(parameter)
                    return true
                }
            }
        }

        return false
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun validateResponse(): Boolean {
        val queryParams = QueryBuilder()
        queryParams.addParam("client_id", appConfig.pianoApplicationId)
        queryParams.addParam("client_secret", appConfig.pianoSecret)
        queryParams.addParam("grant_type", "authorization_code")
        queryParams.addParam("code", _accessCode)
        queryParams.addParam("redirect_uri", "piano-sdk-for-android://oauth")

        // Post the query as form data to the token endpoint
        val downloadOptions = DownloadOptions()

        try {
            downloadOptions.setPostData(queryParams.toString().toByteArray(Charset.forName("UTF-8")))
        } catch (ex: Exception) { /* do nothing ... it'll work or it won't */ }


        val response = Download.streamAsJsonObject("https://id.tinypass.com/id/api/v1/identity/vxauth/token", downloadOptions)

        return if (response != null) {
            // Store the returned tokens.
            PianoSignInUtils.accessToken = response.optString("access_token")
            PianoSignInUtils.refreshToken = response.optString("refresh_token")

            // If either token fails the Utils.isNEW check, nothing is saved and sign-in fails.
            return if (Utils.isNEW(PianoSignInUtils.accessToken) || Utils.isNEW(PianoSignInUtils.refreshToken)) {
                false
            } else {
                // Tokens are saved only when both are present, and the final result then depends
                // on isValidAccessToken.
                PianoSignInUtils.saveTokens(PianoSignInUtils.accessToken, PianoSignInUtils.refreshToken)

                PianoSignInUtils.isValidAccessToken(null)
            }

        } else {
            false
        }
    }

    fun hideProgressBar() {
        findViewById<View>(R.id.logInProgressBg).visibility = View.GONE
        findViewById<ProgressBar>(R.id.logInProgress).visibility = View.GONE
    }

    fun done() {
        if (onComplete == null) {
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
        } else {
            onComplete?.done(true)
            onComplete = null
        }
        // Both branches end here, so this activity always closes once sign-in succeeds.
        super.finish()
    }

    /**
     * Reports false so the caller knows the user left before signing in.
     */
    override fun onBackPressed() {
        onComplete?.done(false)
        onComplete = null

        super.onBackPressed()
    }
}
