/*
 * Runs the sign-up screen. It collects email, password, confirmation, first and last name and a
 * notifications choice, checks them on the IO dispatcher, registers the user through an ApiMts
 * request, then signs in with the same credentials and opens the menu screen. signUp disables the
 * button and shows a progress bar before it starts work. Every failure path goes through
 * showError, which brings the button back, so the button's enabled state also acts as a busy flag.
 * When Facebook login is on, a LoginButton is added and its results are routed through
 * callbackManager.
 */
package com.quavazo.mynews360

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.FacebookHandler
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.IFacebookHandlerCallback
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignUpActivity : MyNewsActivity() {

    private lateinit var email : EditText
    private lateinit var password : EditText
    private lateinit var confirmedPassword : EditText
    private lateinit var firstname : EditText
    private lateinit var lastname : EditText
    private lateinit var notificationsSwitch : Switch
    private lateinit var signUpButton : Button
    private lateinit var signUpProgress : ProgressBar
    /**
     * Set only when both Facebook flags are true in onCreate; otherwise it stays null and
     * onActivityResult has nothing to forward.
     */
    private var callbackManager: CallbackManager? = null

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.SIGN_UP)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentViewWithoutHeader(R.layout.activity_sign_up)

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        confirmedPassword = findViewById(R.id.confirmedPassword)
        firstname = findViewById(R.id.firstname)
        lastname = findViewById(R.id.lastname)
        notificationsSwitch = findViewById(R.id.notificationsSwitch)
        signUpButton = findViewById(R.id.signUpButton)
        signUpProgress = findViewById(R.id.signUpProgress)

        val facebookLayout = findViewById<LinearLayout>(R.id.facebookLayout)

        // If either flag is false, no Facebook button is built and facebookLayout keeps whatever
        // visibility the layout gives it.
        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled()) {
            val facebookButton = LoginButton(this)
            facebookButton.setPermissions("email")
            callbackManager = CallbackManager.Factory.create()
            FacebookHandler.execute(this, facebookButton, callbackManager!!, false, object : IFacebookHandlerCallback {
                override fun startAuthTask() {
                }

                override fun endAuthTask(isExecuted: Boolean) {
                    if (isExecuted)
                        completeSignUp()
                    else {
                        // showError is a suspend function, so it needs a coroutine; it switches to
                        // the main dispatcher itself.
                        lifecycleScope.launch {
                            showError(getString(R.string.authentication_error))
                        }
                    }
                }

                override fun onCancel() {
                }

                override fun onError(error: String) {
                    val root: View = findViewById(R.id.root)
                    Snackbar.make(root, error, Snackbar.LENGTH_LONG).show()
                }
            })
            facebookLayout.addView(facebookButton)
            facebookLayout.setVisibility(View.VISIBLE)
        }

        _hasAd = false

        lastname.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            public override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Enter and the Done, Next and Go actions on the last field all submit. A hardware
                // Enter can arrive as both a down and an up event; the enabled check in signUp
                // drops the second call. Returning false lets the editor carry on with its default
                // handling.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    signUp()
                }
                return false
            }
        })

        signUpButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                signUp()
            }
        })
    }

    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled()) {
            // Passes the activity result to the Facebook CallbackManager so its login flow can
            // finish and the handler callback can fire.
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun signUp() {
        // Repeated taps or editor actions while a request is running are ignored. Only showError
        // enables the button again; on success it stays disabled while the menu screen opens.
        if (!signUpButton.isEnabled())
            return
        signUpButton.setEnabled(false)
        signUpButton.setText("")
        signUpProgress.setVisibility(View.VISIBLE)

        // Text is read on the main thread before the coroutine starts, so the IO block never
        // touches the views.
        val e = email.getText().toString()
        val p = password.getText().toString()
        val cp = confirmedPassword.getText().toString()
        val fn = firstname.getText().toString()
        val ln = lastname.getText().toString()
        val n = notificationsSwitch.isChecked()

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Checks run in order and only the first failure is shown. For example, a valid
                // email with password "abc12" stops at the length check (5 < 6), whatever the
                // confirmation holds.
                if (e.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(e).matches() || p.isBlank()) {
                    showError(MyNewsApp.getReference().getString(R.string.email_password_required))
                    return@withContext
                }

                if (p.length < 6) {
                    showError(MyNewsApp.getReference().getString(R.string.password_too_short))
                    return@withContext
                }

                if (p != cp) {
                    showError(MyNewsApp.getReference().getString(R.string.passwords_must_match))
                    return@withContext
                }

                if (fn.isBlank() || ln.isBlank()) {
                    showError(MyNewsApp.getReference().getString(R.string.first_last_name_required))
                    return@withContext
                }

                val dlOptions = DownloadOptions()

                // registerNewUser makes the network call, so it runs here on IO. dlOptions is
                // passed in so the server's error text can be read afterwards.
                val success = registerNewUser(e, p, fn, ln, n, dlOptions)
                var signInSuccess = false
                if (success) {
                    // A successful registration is followed by a sign-in. If that sign-in fails,
                    // User.signOut is called before the error is shown.
                    signInSuccess = User.signIn(e, p)
                    if (signInSuccess)
                        completeSignUp()
                    else
                        User.signOut()
                }

                if (!success || !signInSuccess) {
                    // Uses dlOptions.PrestelError when it is non-null and non-blank, and the
                    // generic unknown_signup_error text otherwise. Only registration fills
                    // dlOptions, so a failed sign-in shows whatever registration left there.
                    val error = if (dlOptions.PrestelError == null || dlOptions.PrestelError.isBlank())
                        MyNewsApp.getReference().getString(R.string.unknown_signup_error)
                    else
                        dlOptions.PrestelError
                    showError(error)
                }
            }
        }
    }

    /**
     * Called both by the form flow and by the Facebook handler callback. It opens the menu
     * activity at the start screen from PortalSettings.
     */
    public fun completeSignUp() {
        ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
    }

    /**
     * Safe to call from any dispatcher. It puts back the Submit label that signUp cleared, hides
     * the progress bar and shows the message in a Snackbar on the root view.
     */
    public suspend fun showError(errorDesc: String) {
        withContext(Dispatchers.Main) {
            signUpButton.setEnabled(true)
            signUpButton.setText(R.string.Submit)
            signUpProgress.setVisibility(View.GONE)

            val root = findViewById<View>(R.id.root)
            Snackbar.make(root, errorDesc, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Sends params e, p, fn, ln and n, with n as "1" or "0". It returns true only when the JSON
     * reply has the Id, FirstName, LastName and Links keys and Id > 0. A null reply, a missing
     * key, a non-positive Id or an exception while reading all give false.
     */
    fun registerNewUser(email: String, password: String, firstname: String, lastname: String, enableNotifications: Boolean, dlOptions: DownloadOptions) : Boolean {
        val api = ApiMts(MTS_USER_REGISTER_PATH, 1, true, dlOptions)
        val e = email.trim{ it <= ' '}
        api.addParam("e", e)

        api.addParam("p", password)
        val f = firstname.trim{ it <= ' '}
        api.addParam("fn", f)

        val l = lastname.trim{ it <= ' '}
        api.addParam("ln", l)

        if (enableNotifications)
            api.addParam("n","1")
        else
            api.addParam("n","0")

        val objInfo = api.downloadAsJsonObject() ?: return false

        try {
            if (!objInfo.has("Id") || !objInfo.has("FirstName") || !objInfo.has("LastName") || !objInfo.has("Links"))
                return false
            if (objInfo.getLong("Id") <= 0)
                return false
        } catch (e: Exception) {
            Utils.log_e(TAG, "Invalid User Info: " + e.message, false)
            return false
        }

        return true
    }

    companion object {
        private const val TAG = ":MtsAuth:"

        private const val MTS_USER_REGISTER_PATH = "user/register/do/"
    }
}
