/*
 * Asks the user for an email address and, once a valid one is entered, passes it to a listener
 * held in the companion object and closes. The caller must call setOnCompleteListener before this
 * screen opens, because the listener is static and not carried in the intent. The Enter key, the
 * keyboard's Done action and the Continue button all go through saveEmail. If the screen is
 * destroyed before a valid address was saved, the Facebook session is cleared.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils

class RequestEmailActivity : MyNewsActivity() {  
  /**
   * Set in onCreate; saveEmail reads it, so it must not run before onCreate.
   */
  private lateinit var emailBox: EditText
  
  interface OnEmailComplete { 
    fun done(email: String)
  }
  
  /**
   * Becomes true only after a valid address is saved; onDestroy reads it to decide whether to log
   * out of Facebook.
   */
  private var emailEntered: Boolean = false
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentViewWithoutHeader(R.layout.activity_request_email)
    _hasAd = false
    emailBox = findViewById(R.id.emailBox)
    emailBox.setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // && binds tighter than ||, so this means (a non-null Enter key event) or (the Done
        // action). Returning false lets the editor's default handling still run.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
          saveEmail()
        }
        return false
      }
    })
    val btnContinue = findViewById<Button>(R.id.continueButton)
    btnContinue.setOnClickListener(object :View.OnClickListener {
      override fun onClick(v: View?) {
        saveEmail()
      }
    })
    val btnCancel = findViewById<Button>(R.id.cancelButton)
    btnCancel.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        finish()
      }
    })
  }
  
  override fun onDestroy() {
    super.onDestroy()
    // Any exit without a valid address (Cancel, Back or the system finishing the screen) removes
    // the Facebook access token and logs out.
    if (!emailEntered) {
      AccessToken.setCurrentAccessToken(null)
      if (LoginManager.getInstance() != null) {
        LoginManager.getInstance().logOut()
      }
    }
  }
  
  private fun saveEmail() {
    val emailAddress = emailBox.text.toString().trim()
    if (!emailAddress.isBlank() && Utils.isValidEmail(emailAddress)) {
      emailEntered = true
      // If no listener is set, the address is dropped, but the screen still finishes.
      onComplete?.done(emailAddress)
      finish()
    } else {
      Snackbar.make(findViewById<View>(R.id.root), R.string.invalid_email, Snackbar.LENGTH_LONG).show()
    }
  }
  
  override fun getTrackingName(): GTracker {
    return GTracker.for360(Tracking.Name360.EMAIL)
  }
  
  companion object {    
    /**
     * A static field, so it outlives this activity and stays set until it is replaced.
     */
    private var onComplete: OnEmailComplete? = null
    
    fun setOnCompleteListener(onCompleteListener: OnEmailComplete?) {
      onComplete = onCompleteListener
    }
  }
}
