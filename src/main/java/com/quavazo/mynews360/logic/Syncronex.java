/*
 * Tracks a reader's metered article allowance against a remote service whose base URL is given to
 * initialize. All state lives in one static instance, loaded lazily from shared preferences and
 * written back after changes, so counts survive restarts. authenticate exchanges credentials for a
 * user id, downloadViewCount posts session and user to the meter endpoint and refreshes the count,
 * prompt flag and pending extra view, and canAccessContent spends those in order: prompt, then
 * extra view, then counted views. initialize must run in each process, because static fields are
 * not part of the stored form.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.quavazo.mynews360.MyNewsApp;

import java.io.Serializable;

public class Syncronex implements Serializable
{
    /**
     * Preference file name; the instance is stored there as a hex string under the key "this".
     */
    private static final String SET_PREFS = "Syncronex";
    private static final String TAG = ":Syncronex:";
    private static final String AUTH_URL = "subscribers/";
    private static final String METER_URL = "meter/standard/";

    private static String _url;
    /**
     * Shared instance, null until a method loads it through deSerialize; authenticate reloads it
     * on every call.
     */
    private static Syncronex _this;
    private String _sessionId;
    private String _userId;
    /**
     * Decremented on each metered read without a floor, so it can drop below zero;
     * getViewsRemaining reports such values as 0.
     */
    private int _viewsRemaining;
    /**
     * Pending free view, set when the meter reports the user authorized; the next canAccessContent
     * consumes it without touching the count.
     */
    private boolean _additionalView;
    /**
     * Set when the meter returns status 103; makes the next canAccessContent deny once and clear
     * it.
     */
    private boolean _showPrompt;

    /**
     * True when Utils.isNEW does not treat _url as empty; authenticate and canAccessContent throw
     * when this is false.
     */
    public static boolean usingSycronex()
    {
        return !Utils.isNEW(_url);
    }

    /**
     * Reads _this directly, so state must already be loaded; e.g. -2 remaining plus an extra view
     * gives -1, reported as 0, while 3 plus an extra gives 4.
     */
    public static int getViewsRemaining()
    {
        int viewsLeft = _this._viewsRemaining + (_this._additionalView?1:0);

        if(viewsLeft < 0)
        {
            viewsLeft = 0;
        }

        return viewsLeft;
    }

    public static void initialize(String url)
    {
        _url = url;
        Log.i(TAG, "Initialized");
    }

    /**
     * Loads state if needed and, only when no extra view is pending, asks the meter whether one is
     * granted and stores the answer.
     */
    public static void initializePost()
    {
        Utils.log_i(TAG, "Download Count", false);

        if(_this == null)
        {
            _this = deSerialize(); //make sure its loaded
        }
        if(!_this._additionalView)
        {
            _this._additionalView = downloadViewCount();
            _this.serialize();
        }
    }

    /**
     * Sends HTTP Basic credentials to the subscriber endpoint and keeps the returned "iD" as the
     * user id; returns true when that id is set. An exception during the request is only logged
     * and leaves the earlier id in place.
     */
    public static boolean authenticate(String userId, String password)
    {
        if(!usingSycronex())
        {
            throw new RuntimeException(new IllegalAccessException("You must only call this method if syncronex is being used by the current publisher."));
        }

        _this = deSerialize();

        try
        {
            String creds = String.format("%s:%s",userId, password);
            byte[] credsBytes = creds.getBytes("UTF-8");
            // The "user:password" pair is encoded as UTF-8; NO_WRAP keeps the Base64 text on one
            // line, as a header value needs.
            String base64 = new String(Base64.encode(credsBytes, Base64.NO_WRAP));

            DownloadOptions options = DownloadOptions.saveResponse(false);
            options.addHeader("Authorization", "Basic " + base64);

            JsonObject subscriberInfo = Download.streamAsJsonObject(_url + AUTH_URL + userId + "?format=JSON", options);
            if(subscriberInfo != null)
            {
                _this._userId = subscriberInfo.optString("iD", null);
            }
            else
            {
                // A null response clears any earlier login and saves that at once.
                _this._userId = null;
                _this.serialize();
            }
        }
        catch(Exception ex)
        {
            Utils.log_e(TAG + "Auth:", "" + ex.getMessage(), false);
        }

        // The meter is queried after login so the request carries the new user id; the OR keeps an
        // extra view already pending even if this reply is not authorized.
        _this._additionalView = (_this._additionalView || downloadViewCount() );
        _this.serialize();

        Utils.log_i(TAG, "Authenticated: " + !Utils.isNEW(_this._userId) + " | " + Math.max((_this._additionalView?1:0), _this._viewsRemaining) + " view remaining", false);

        return (!Utils.isNEW(_this._userId));
    }

    public static boolean canAccessContent()
    {
        if(!usingSycronex())
        {
            throw new RuntimeException(new IllegalAccessException("You must only call this method if syncronex is being used by the current publisher."));
        }

        if(_this == null)
        {
            _this = deSerialize();
        }

        if(_this._showPrompt)
        {
            _this._showPrompt = false;
            _this.serialize();
            Utils.log_i(TAG, "Show prompt. Views remaining: " + _this._viewsRemaining, false);
            return false;
        }

        if(_this._additionalView)
        {
            _this._additionalView = false;
            _this.serialize();
            Utils.log_i(TAG, "Content Access Granted. Views remaining: " + _this._viewsRemaining, false);
            return true;
        }

        // The refresh runs in the background and is not awaited, so this call decides on the
        // cached count; the fresh value applies from the next call.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... v)
            {
                downloadViewCount();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //make sure the view count is the latest

        // The count drops whether or not access is granted; e.g. 1 remaining grants and leaves 0,
        // and the next call denies and leaves -1 unless a refresh has replaced it.
        boolean allowExtatAccess = (_this._viewsRemaining > 0);
        _this._viewsRemaining--;
        _this.serialize();

        Utils.log_i(TAG, "Content Access " + ((allowExtatAccess)?"Granted":"Denied") + ". Views remaining: " + _this._viewsRemaining, false);
        return allowExtatAccess;
    }

    /**
     * Posts the session and user ids to the meter endpoint and updates session, count and prompt
     * flag from the reply; returns true when the reply says authorized. A null reply returns false
     * and changes nothing.
     */
    private static boolean downloadViewCount()
    {
        if(_this == null)
        {
            _this = deSerialize();
        }

        DownloadOptions options = DownloadOptions.saveResponse(false);

        try
        {
            // Null session or user ids are sent as empty strings.
            String postBody = "{" + "\"sessionId\": \"" +  ((_this._sessionId == null)?"":"" + _this._sessionId) + "\", ";
            postBody += "\"userId\": \"" + ((_this._userId == null)?"":"" + _this._userId) + "\", ";
            postBody += "\"contentId\": \"mobile\", ";
            postBody += "\"referrer\": \"\", ";
            postBody += "\"clientInfo\": \"Android Device\"";
            postBody += "}";

            options.addHeader("Content-Type", "application/json; charset=UTF-8");
            options.setPostData(postBody.getBytes("UTF-8"));
        }
        catch(Exception ex)
        {
            Utils.log_e(TAG + "Down:", "" + ex.getMessage(), false);
        }

        JsonObject meterData = Download.streamAsJsonObject(_url + METER_URL + "?format=JSON", options);
        if(meterData == null)
        {
            return false;
        }

        String oldSession = _this._sessionId;
        boolean authorized = meterData.optBoolean("authorized", false);
        // A missing statusCode counts as 200.
        int status = meterData.optInt("statusCode", 200);
        _this._sessionId = meterData.optString("sessionIdentifier", null);
        // Without remainingViewCount, an authorized reply with status 0 gets 150 and any other
        // gets 0; an authorized reply always ends with at least 1, so authorized with count 0
        // gives 1.
        _this._viewsRemaining = Math.max(meterData.optInt("remainingViewCount", (authorized && status == 0)?150:0 ), 1*((authorized)?1:0));

        if(!Utils.safeEquals(oldSession, _this._sessionId))
        {
            Utils.log_i(TAG, "Session Updated", false);
        }

        // Only sets the prompt; canAccessContent is what clears it.
        if(status == 103)
        {
            _this._showPrompt = true;
        }

        _this.serialize();

        if(authorized)
        {
            return true;
        }

        // This zeroing comes after the save above, so it reaches storage only when a later call
        // serializes.
        _this._viewsRemaining = 0;
        return false;
    }

    /**
     * Writes the whole instance with commit, which blocks until written; static fields such as
     * _url are not included.
     */
    private void serialize()
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences(SET_PREFS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("this", Utils.SerializeToHex(this));
        editor.commit();
    }

    /**
     * Gives a fresh instance with null ids, zero views and no flags when nothing usable is stored
     * or the stored object is not of this class.
     */
    private static Syncronex deSerialize()
    {
        SharedPreferences prefs = MyNewsApp.getSharedPreferences(SET_PREFS);
        Object obj = Utils.DeserializeFromHex(prefs.getString("this", null));
        if(obj == null || !(obj instanceof Syncronex))
        {
            return new Syncronex();
        }
        return (Syncronex)obj;
    }
}
