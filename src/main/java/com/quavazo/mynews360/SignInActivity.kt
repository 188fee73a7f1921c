/*
 * Runs the sign-in screen: it collects credentials, checks them off the main thread, and then
 * either opens the start screen or reports back to a waiting caller. onCreate wires the views and,
 * depending on the MTS settings, switches the username field to email input, adds a Facebook login
 * button and shows the sign-up and member views. signIn shows a spinner and calls User.signIn on
 * the IO dispatcher. Success goes to completeSignIn on the main thread, and failure goes to
 * showError, which restores the button. A static OnComplete listener set through the companion
 * gets true from completeSignIn or false from a back press, and both clear it after calling it.
 */
package com.quavazo.mynews360

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.FacebookHandler
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.IFacebookHandlerCallback
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInActivity : MyNewsActivity() {

    /**
     * Created only when MTS and Facebook login are both enabled, so onActivityResult can skip
     * forwarding while it is null.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * These four views are assigned in onCreate and read by signIn and showError, so those must
     * not run before onCreate.
     */
    private lateinit var signInButton: Button
    private lateinit var logInProgress: ProgressBar
    private lateinit var password: EditText
    private lateinit var username: EditText

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.SIGN_IN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithoutHeader(R.layout.activity_sign_in)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        signInButton = findViewById(R.id.signInButton)
        logInProgress = findViewById(R.id.logInProgress)
        val signUpButton = findViewById<TextView>(R.id.signUp)
        val facebookLayout = findViewById<LinearLayout>(R.id.facebookLayout)
        val whyBeAMember = findViewById<TextView>(R.id.whyBeAMember)
        val memberBenefits = findViewById<LinearLayout>(R.id.memberBenefits)
        val forgotPassword = findViewById<TextView>(R.id.forgotPassword)

        // show the forgot password link only if a url is configured
        if (MyNewsApp.getForgotPasswordUrl().isNotBlank()) {
            forgotPassword.visibility = View.VISIBLE
        }


        // If we are using MTS then, handle things differently
        if (AppMts.isEnabled()) {
            username.setHint(R.string.Email)
            username.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        // if mts and facebook is enabled in the settings
        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled()) {
            // The button is built in code and added to facebookLayout below, which is made visible
            // only in this branch.
            val loginButton = LoginButton(this)
            loginButton.setPermissions("email")

            callbackManager = CallbackManager.Factory.create()

            // callbackManager is handed over here, and onActivityResult feeds it results so the
            // Facebook flow can finish.
            FacebookHandler.execute(
                this,
                loginButton,
                callbackManager,
                false,
                object : IFacebookHandlerCallback {
                    override fun startAuthTask() {
                    }

                    override fun endAuthTask(loginSuccess: Boolean) {
                        if (loginSuccess) {
                            completeSignIn()
                        } else {
                            // showError suspends, so it is launched in lifecycleScope; it also
                            // re-enables the sign-in button, although this path never disabled it.
                            lifecycleScope.launch { showError(getString(R.string.authentication_error)) }
                        }
                    }

                    override fun onError(errorMessage: String) {
                        Snackbar.make(findViewById(R.id.root), errorMessage, Snackbar.LENGTH_LONG).show()
                    }

                    override fun onCancel() {
                    }

                })

            facebookLayout.addView(loginButton)
            facebookLayout.visibility = View.VISIBLE
        }

        // if we are using MTS...
        if (AppMts.isEnabled() && !AppMts.isCoverageOnly()) {
            signUpButton.visibility = View.VISIBLE
            signUpButton.setOnClickListener { ActivityLauncher.launchWithBackstack(this@SignInActivity, SignUpActivity::class.java, null) }
            whyBeAMember.visibility = View.VISIBLE
            memberBenefits.visibility = View.VISIBLE
        }

        // don't reserve space for an ad on this screen
        _hasAd = false




        // Since && binds tighter than ||, either a hardware Enter key-down or any of the Done,
        // Next or Go IME actions starts sign-in. Returning false leaves the event unconsumed.
        password.setOnEditorActionListener { _, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                signIn()
            }
            false
        }

        signInButton.setOnClickListener { signIn() }

        forgotPassword.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(MyNewsApp.getForgotPasswordUrl())
            startActivity(intent)
        }
    }

    override fun onPause() {
        // The keyboard is hidden before super.onPause runs.
        hideKeyboard()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled() && callbackManager != null) {
            // Forwards results to the Facebook callback manager before the base class sees them.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun signIn() {
        // change the button states and start the spinner
        signInButton.isEnabled = false
        // The label is cleared so the spinner stands in its place; showError puts the Submit text
        // back.
        signInButton.text = ""
        logInProgress.visibility = View.VISIBLE
        // Both fields are read here on the main thread, because the coroutine below runs on IO and
        // must not touch the views.
        val u = username.text.toString()
        val p = password.text.toString()

        // attempt the sign in
        lifecycleScope.launch(Dispatchers.IO) {
            var errorDesc: String
            // first check to see if we even have user name or password
            // if not, no need to try to sign in
            if (u.isBlank() || p.isBlank()) {
                errorDesc = if (AppMts.isEnabled())
                    MyNewsApp.getReference().getString(R.string.invalid_email_or_password) else
                    MyNewsApp.getReference().getString(R.string.invalid_username_or_password)
                showError(errorDesc)
            } else {
                val success = User.signIn(u, p)

                // was the sign in successful?
                if (success) {
                    // completeSignIn starts an activity and finishes this one, so it is switched
                    // onto the main thread.
                    withContext(Dispatchers.Main) {
                        completeSignIn()
                    }
                } else {
                    // On a failed attempt, User.signOut runs before the same invalid-credentials
                    // message is shown.
                    User.signOut()
                    errorDesc = if (AppMts.isEnabled())
                        MyNewsApp.getReference().getString(R.string.invalid_email_or_password) else
                        MyNewsApp.getReference().getString(R.string.invalid_username_or_password)
                    showError(errorDesc)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    internal fun completeSignIn() {
        // With no listener, the menu activity opens at the configured start screen. With a
        // listener, it gets true and is cleared so a later back press cannot report again. Either
        // way, this screen then finishes.
        if (onComplete == null)
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
        else {
            onComplete!!.done(true)
            onComplete = null
        }
        super.finish()
    }

    internal suspend fun showError(errorDesc: String) {
        // This is called both from the IO coroutine and from main-thread callbacks, and
        // withContext(Main) keeps the view updates on the main thread in both cases.
        withContext(Dispatchers.Main) {
            signInButton.isEnabled = true
            signInButton.text = getString(R.string.Submit)
            logInProgress.visibility = View.GONE
            Snackbar.make(this@SignInActivity.findViewById(R.id.root), errorDesc, Snackbar.LENGTH_LONG).show()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Leaving by back tells a waiting caller that sign-in did not succeed, then drops the
        // listener.
        if (onComplete != null) {
            onComplete!!.done(false)
            onComplete = null
        }
        super.onBackPressed()
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnComplete {
        fun done(success: Boolean)
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances and must be set before this
         * screen is launched for the result to reach the caller.
         */
        private var onComplete: OnComplete? = null

        /**
         * Passing null removes any pending listener.
         */
        fun setOnCompleteListener(onCompleteListener: OnComplete?) {
            SignInActivity.onComplete = onCompleteListener
        }
    }
}
