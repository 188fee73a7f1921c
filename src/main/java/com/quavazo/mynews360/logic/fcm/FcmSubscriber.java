/*
 * Base class for one push source, identified by a sender id. Subclasses decide which messages are
 * theirs, handle messages and taps, and send the registration id to their own server. This class
 * gets the Firebase token for the sender, falls back to the id saved in preferences, and stores or
 * clears that id. Sub-subscribers are refreshed and disabled together with their parent. Being
 * enabled means the global consent flag in Fcm is set, not that an id is stored.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public abstract class FcmSubscriber
{
  private static final String TAG = ":FcmSub:";

  private static String _sharedPrefsFcmEnabled = "_FcmEnabled";
  protected static final String FCM_PREFS_NAME = "MyNews_FCM";

  protected String _happyName;
  protected String _senderId;
  protected String _registrationId;
  /**
   * This flag is kept only in memory, so prompting resets when the process restarts.
   */
  protected boolean _prompted;
  protected ArrayList<FcmSubscriber> _subSubs = new ArrayList<FcmSubscriber>();

  /**
   * Both arguments must be non-blank, or an IllegalArgumentException is thrown.
   */
  protected FcmSubscriber(String happyName, String senderId)
  {
    if(Utils.isNullEmptyOrWhiteSpace(happyName))
    {
      throw new IllegalArgumentException("That is not a happy name!");
    }

    if(Utils.isNullEmptyOrWhiteSpace(senderId))
    {
      throw new IllegalArgumentException("That is not a valid senderId!");
    }

    _happyName = happyName;
    _senderId = senderId;

    _sharedPrefsFcmEnabled = _senderId + _sharedPrefsFcmEnabled;
  }

  public ArrayList<FcmSubscriber> getAllSubs(FcmListenerService service)
  {
    // An unaccepted service gets a fresh empty list, while an accepted one gets the live list.
    if(service == null || !service.isTheRealMccoy())
    {
      return new ArrayList<FcmSubscriber>();
    }

    return _subSubs;
  }

  public void addSubSub(FcmSubscriber subscriber)
  {
    _subSubs.add(subscriber);
  }

  public String getHappyName()
  {
    return _happyName;
  }

  public String getSenderId()
  {
    return _senderId;
  }

  public String getRegistrationId()
  {
    return _registrationId;
  }

  public abstract PushNoteType[] getTypes();

  public abstract Class handleTap(Context context, Bundle extras);

  public abstract void handleMessage(Context context, Bundle extras);

  public abstract boolean isMyMessage(String from, Bundle extras);

  protected abstract String getEnablePrompt(Context context);

  protected abstract String getPromoText(Context context);

  public final String getEnablePromptMessage(Context context, boolean force)
  {
    // Without force, only the first call returns the prompt and then marks this instance as
    // prompted. With force, the prompt is always returned and the flag is left unchanged.
    if(!force && _prompted)
    {
      return null;
    }

    if(!force)
    {
      _prompted = true;
    }

    return getEnablePrompt(context);
  }

  public final String getPromoMessage(Context context)
  {
    return getPromoText(context);
  }

  /**
   * The parent is refreshed first, then each sub-subscriber. Their results are ignored, and the
   * return value is isEnabled rather than whether registration succeeded.
   */
  public final boolean updateRegistration()
  {
    updateRegistrationInternal();
    for(FcmSubscriber subSubs : _subSubs)
    {
      subSubs.updateRegistrationInternal();
    }

    return this.isEnabled();
  }

  /**
   * Uses the fresh Firebase token if there is one, otherwise the last id saved for this sender. If
   * neither exists, or the server rejects the id, the subscriber is disabled and false is
   * returned. On success the id is saved and cached in _registrationId.
   */
  protected boolean updateRegistrationInternal()
  {
    String regId;
    try
    {
      regId = requestRegistrationId();

      if (Utils.isNullEmptyOrWhiteSpace(regId))
      {
        Utils.log_e(TAG, "Unable to get RegistrationId for " + _happyName + ". Attempting to use last known Id...", false);
        regId = getRegIdFromPrefs(_senderId);
        if (Utils.isNullEmptyOrWhiteSpace(regId))
        {
          Utils.log_e(TAG, "Unable to acquire FCM registration id for " + _happyName + "; FCM Disabled!", false);
          this.disable();
          return false;
        }

        Utils.log_i(TAG, "Using last known registration id for " + _happyName + ": " + regId, false);
      }
      else
      {
        Utils.log_i(TAG, "Registration id updated for " + _happyName + ": " + regId, false);
      }

      Utils.log_i(TAG, "Sending registration id to " + _happyName + " Server", false);

      if (!updateServerRegistration(regId))
      {
        Utils.log_e(TAG, _happyName + " Server refused registrationId. FCM Disabled!", false);
        this.disable();
        return false;
      }

      saveRegIdToPrefs(true, regId);

      _registrationId = regId;

      Utils.log_i(TAG, "FCM enabled!", false);
    }
    catch(Exception e)
    {
      Utils.log_e(TAG, e.getMessage(), false);
    }

    return true;
  }

  protected abstract boolean updateServerRegistration(String registrationId);
  public boolean isEnabled()
  {
    // The result depends only on the shared consent flag, so every subscriber reports the same
    // value.
    if(!Fcm.userOkayed())
    {
      Utils.log_i(TAG, _happyName + " not enabled.", false);
    }

    return Fcm.userOkayed();
  }

  /**
   * Enabling means running a full registration refresh for this subscriber and its
   * sub-subscribers.
   */
  public boolean enable()
  {
    return this.updateRegistration();
  }

  protected String requestRegistrationId()
  {
    String regId = null;

    try
    {
      // This is a blocking call. An exception is logged and leaves regId null.
      regId = FirebaseInstanceId.getInstance().getToken(_senderId, "FCM");
    }
    catch(Exception e)
    {
      Utils.log_e(TAG, "Unable to register app for " + _happyName + ": " + e.getMessage(), false);
    }

    // A blank token is turned into null, so the caller's single blank check covers both cases.
    if(Utils.isNullEmptyOrWhiteSpace(regId))
    {
      return null;
    }

    return regId;
  }

  protected static String getRegIdFromPrefs(String senderId)
  {
    SharedPreferences prefs = MyNewsApp.getSharedPreferences(FCM_PREFS_NAME);

    // Ids are stored under the sender id as key, so a missing entry comes back as an empty string.
    return prefs.getString(senderId, "").trim();
  }

  protected void saveRegIdToPrefs(boolean enable, String regId)
  {
    SharedPreferences prefs = MyNewsApp.getSharedPreferences(FCM_PREFS_NAME);

    SharedPreferences.Editor editor = prefs.edit();
    // The id is stored under this subscriber's sender id, and commit writes it synchronously.
    editor.putString(this._senderId, regId);
    editor.commit();
  }

  protected void disable()
  {
    // Writing an empty string makes the stored id blank, so the next refresh that gets no Firebase
    // token disables the subscriber again.
    saveRegIdToPrefs(false, "");

    for(FcmSubscriber subSubs : _subSubs)
    {
      subSubs.saveRegIdToPrefs(false, "");
    }
  }
}
