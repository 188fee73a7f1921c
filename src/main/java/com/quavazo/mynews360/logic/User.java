/*
 * Holds the signed-in user's state in static fields shared by the whole app, and controls how that
 * state is filled and cleared. A sign in builds a request URL, downloads a JSON object from it,
 * parses that into the static fields, and stores the URL and TripleDes-encrypted credentials in
 * shared preferences so that initialize can replay the request at the next start. When a Piano
 * application id and secret are configured, initialize uses Piano token calls instead. signOut
 * resets the fields and clears the stored data, while subscriptions, team links and credit are all
 * read from this shared state.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.offers.Credit;

import java.util.ArrayList;

public class User
{
    private static final String TAG = "===User===";

    private static final String USER_PREFS_NAME = "MyNewsCMS_User";

    private static final String MTS_USER_AUTH_PATH = "cms/user/auth";
    private static final String MTS_USER_INFO_PATH = "user/info/get/";

    private static final String MTS_USER_FACEBOOK_AUTH_PATH = "user/auth/get/";

    /**
     * Starts at 0 and signOut sets it to -1; isSignedIn treats only values above zero as signed
     * in, and parse only stores ids of at least 1.
     */
    private static long _userId;
    private static String _myNewsId;
    private static String _firstName = "";
    private static String _lastName = "";
    private static boolean _smsOn;
    /**
     * parse and signOut replace this list rather than editing it, and getSubscriptions always
     * hands out a copy.
     */
    private static ArrayList<Subscription> _subscriptions = new ArrayList<>();
    private static ArrayList<Long> _teamLinks = new ArrayList<>();

    /**
     * Filled only by downloadCredit; signOut leaves it set, but getCredit returns null whenever no
     * user is signed in.
     */
    private static Credit _credit = null;

    private User()
    {

    }
    public static void initialize()
    {
        // Every initialization starts with no team links; only a successful parse fills them
        // again.
        _teamLinks = new ArrayList<>();

        String encryptedSignInString;
        
        AppConfig appConfig = AppConfig.Companion.getInstance(MyNewsApp.getReference());

        // Piano is configured: sign in through its tokens, sign out if that fails
        if (!appConfig.getPianoApplicationId().equals("") && !appConfig.getPianoSecret().equals("")) {
            // The callback maps a failed autoSignIn to null rather than false, and the check below
            // treats null and false alike, so either one ends in signOut.
            Boolean result =  SplashActivity.attempt(new SplashActivity.iDlAttempter<Boolean>() {
                @Override public Boolean down(DownloadOptions dlNext) {
                    if (autoSignIn(dlNext)) {
                        return true;
                    }
                    else {
                        return null;
                    }
                }
            });


            if (result == null || !result)
                signOut();

            // Returning here means the stored sign-in URL is never replayed while Piano is
            // configured.
            return;
        }
        // otherwise replay the stored sign in request
        else
            encryptedSignInString = getEncryptedSignInString();

        // A missing or blank stored URL means nothing is replayed. Null credentials make
        // completeSignIn fall back to the stored encrypted ones.
        if (!Utils.isNullEmptyOrWhiteSpace(encryptedSignInString))
            completeSignIn(encryptedSignInString, null, null);
    }

    // needs a valid or refreshed access token before signing in
    private static boolean autoSignIn(DownloadOptions dlNext) {
        // Short-circuit order matters: refreshTokens runs only when the current token is not
        // valid, and signIn runs only after one of those two checks succeeded.
        if (   (PianoSignInUtils.isValidAccessToken(dlNext)
            || PianoSignInUtils.refreshTokens(dlNext))
            && PianoSignInUtils.signIn(dlNext))
            return true;
        else
           return false;
    }

    /**
     * Rejects null or empty input before any network call. It returns true only when the
     * downloaded info parses to a user id of at least 1.
     */
    public static boolean signIn(String email, String password)
    {
        if (email == null || password == null || email.length() == 0 || password.length() == 0)
            return false;

        Api api;

        if (App360.isEnabled())
        {
            api = new Api360(MTS_USER_AUTH_PATH, true);
        }
        else
        {
            api = new ApiMts(User.MTS_USER_AUTH_PATH, true);
            // Only the ApiMts path overrides the key, using the same constant that
            // saveEncryptedSignInString uses for the stored credentials.
            api.overrideEncryptionKey(User.MTS_USER_ENCRYPTION_KEY);
        }

        api.addParam("e", email);
        api.addParam("p", password);
        api.addParam("device_id", Device.getDeviceId());

        // The built URL is both downloaded now and saved as the sign-in string for replay at the
        // next start.
        String url = api.buildFullUrl();
        
        return completeSignIn(url, email, password);
    }

    /**
     * Keeps the list free of duplicates; the long is boxed to Long for the contains check.
     */
    public static void addTeamLink(long auth)
    {
        if (_teamLinks.contains(auth))
            return;

        _teamLinks.add(auth);
    }

    public static void removeTeamLink(long auth)
    {
        if (!_teamLinks.contains(auth))
            return;

        // Explicit boxing selects remove(Object), so the link is removed by value and never by
        // index.
        _teamLinks.remove(Long.valueOf(auth));
    }

    public static Credit getCredit()
    {
        if (!isSignedIn())
            return null;

        return _credit;
    }

    /**
     * Downloads credit for the current user id and caches the result, even when it is null.
     */
    public static Credit downloadCredit()
    {
        if (!isSignedIn())
            return null;

        _credit = Credit.downloadCredit(_userId);

        return _credit;
    }

    public static boolean isFollowing(long auth)
    {
        return _teamLinks.contains(auth);
    }

    public static ArrayList<Long> getTeamLinks()
    {
        // Returns the live list, so a caller that changes it changes the follow state directly,
        // until parse or signOut replaces the list.
        return _teamLinks;
    }

    public static boolean hasTeamLinks()
    {
        return getTeamLinks().size() > 0;
    }

    public static void signOut()
    {
        // -1 makes isSignedIn return false right away.
        _userId = -1;
        _firstName = "";
        _lastName = "";
        _subscriptions = new ArrayList<>();
        _teamLinks = new ArrayList<>();
        _smsOn = false;

        // Passing null as the URL leaves no sign-in string to replay, so the next initialize stays
        // signed out.
        saveEncryptedSignInString(null, null, null);

        try
        {
            // The save helper skips null credentials, so the stored username and password have to
            // be removed here explicitly.
            MyNewsApp.getSharedPreferences(USER_PREFS_NAME).edit()
                     .remove("EncryptedUsername").remove("EncryptedPassword").commit();
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Unable to clear stored credentials: " + e.getMessage(), false);
        }
    }

    /**
     * Reads every value into locals first and assigns the static fields only after all reads
     * succeed and the id is valid. A missing Id, FirstName, LastName, isAuthed or isSMSOn field,
     * or an id below 1, therefore leaves the previous user untouched. MyNewsId, Subscriptions and
     * Links are optional.
     */
    private static boolean parse(JsonObject info)
    {
        if (info == null)
            return false;

        long userId;
        String myNewsId;
        String firstName;
        String lastName;
        boolean smsOn;
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        ArrayList<Long> teamLinks = new ArrayList<>();

        try
        {
            userId = info.getLong("Id");
            myNewsId = info.optString("MyNewsId", null);

            firstName = info.getString("FirstName");
            lastName = info.getString("LastName");
            info.getBoolean("isAuthed");
            smsOn = info.getBoolean("isSMSOn");

            if (info.optJSONArray("Subscriptions") != null)
                subscriptions = Subscription.parse(info.getJsonArray("Subscriptions"));

            JsonArray teamLinksJson = info.optJsonArray("Links");
            if (teamLinksJson != null)
            {
                for (int x = 0; x < teamLinksJson.length(); x++)
                {
                    // A non-numeric entry throws and fails the whole parse, not just this link.
                    long teamLinkId = teamLinksJson.getLong(x);

                    teamLinks.add(teamLinkId);
                }
            }

        }
        catch (Exception e)
        {
            return false;
        }

        // For example, a response with Id 0 passes every read but returns false here, with no
        // field changed.
        if (userId < 1)
            return false;

        _userId = userId;
        _myNewsId = myNewsId;
        _firstName = firstName;
        _lastName = lastName;
        _smsOn = smsOn;
        _subscriptions = subscriptions;
        _teamLinks = teamLinks;

        return true;
    }


    /**
     * Rejects a missing Facebook id, and an email that is blank or that reads "null" in any letter
     * case after trimming. Unlike signIn, it always uses ApiMts without a key override.
     */
    public static boolean registerInWithFacebook(
            String facebookId, String email, String firstName, String lastName)
    {
        if (facebookId == null || facebookId.length() == 0 ||
                email == null || email.trim().length() == 0 ||
                email.trim().toLowerCase().equals("null"))
            return false;

        Api api = new ApiMts(MTS_USER_FACEBOOK_AUTH_PATH, true);
        api.addParam("f", facebookId);
        api.addParam("fe", email);
        api.addParam("fn", firstName);
        api.addParam("fl", lastName);
        api.addParam("fr", "true");

        String url = api.buildFullUrl();

        return completeFacebookSignIn(url);
    }

    /**
     * Unlike completeSignIn, this saves the URL only after a successful parse, and a failure here
     * does not sign out.
     */
    private static boolean completeFacebookSignIn(String url)
    {
        // stream
        JsonObject info = Download.streamAsJsonObject(url, null);

        if (info == null)
            return false;

        try
        {
            if (!parse(info))
                return false;

            // keep track of the info used to stream so we can try to download it again
            // use null because we dont need them
            saveEncryptedSignInString(url, null, null);

            FirebaseCrashlytics.getInstance().setUserId(""+_userId);
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Invalid User Info: " + e.getMessage(), false);

            return false;
        }

        return true;
    }

    /**
     * When called from initialize, email and password are null and are replaced by the stored
     * decrypted ones, so Syncronex can still authenticate. Syncronex errors are swallowed so they
     * never block the sign in. The URL and credentials are saved before parsing, so they are
     * stored even if the response then fails to parse.
     */
    private static boolean completeSignIn(String url, String email, String password)
    {
        // stream
        JsonObject info = Download.streamAsJsonObject(url, null);

        if (info == null)
            return false;

        try
        {
            if (Utils.isNEW(email) || Utils.isNEW(password))
            {
                email = getEncryptedUsername();
                password = getEncryptedPassword();
            }

            if (Syncronex.usingSycronex() && !Utils.isNEW(email) && !Utils.isNEW(password))
                Syncronex.authenticate(email, password);
        }
        catch (Exception e)
        {
        }

        // keep track of the info used to stream so we can try to download it again
        saveEncryptedSignInString(url, email, password);

        return completeSignIn(info);
    }


    /**
     * Takes JSON that is already downloaded. parse catches its own read errors, so this catch
     * mainly covers the Crashlytics call, and reaching it also signs the user out.
     */
    public static boolean completeSignIn(JsonObject info) {
        try {
            if (!parse(info))
                return false;

            // Tags Crashlytics reports with the numeric user id as a decimal string.
            FirebaseCrashlytics.getInstance().setUserId("" + _userId);

        } catch (Exception e) {
            Utils.log_e(TAG, "Invalid User Info: " + e.getMessage(), false);
            signOut();
            return false;
        }

        return true;
    }

    /**
     * Always overwrites the URL but writes each credential only when it is present, so a replay
     * without credentials keeps the previously stored ones. commit writes synchronously.
     */
    private static void saveEncryptedSignInString(String url, String email, String password)
    {
        try
        {
            SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences(USER_PREFS_NAME).edit();
            editor.putString("EncryptedSignInString", url);

            if (!Utils.isNEW(email))
                editor.putString("EncryptedUsername",
                                 TripleDes.encryptToBase64(email, MTS_USER_ENCRYPTION_KEY));

            if (!Utils.isNEW(password))
                editor.putString("EncryptedPassword",
                                 TripleDes.encryptToBase64(password, MTS_USER_ENCRYPTION_KEY));

            editor.commit();
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Unable to save encrypted sign in string: " + e.getMessage(), false);
        }
    }

    private static String getEncryptedSignInString()
    {
        try
        {
            SharedPreferences preferences = MyNewsApp.getSharedPreferences(USER_PREFS_NAME);

            return preferences.getString("EncryptedSignInString", null);
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Unable to get encrypted sign in string: " + e.getMessage(), false);
        }

        return null;
    }

    private static String getEncryptedUsername()
    {
        try
        {
            SharedPreferences preferences = MyNewsApp.getSharedPreferences(USER_PREFS_NAME);

            // Any failure while reading or decrypting is logged, and the method then returns null.
            return TripleDes.decryptFromBase64(
                    preferences.getString("EncryptedUsername", null),
                    MTS_USER_ENCRYPTION_KEY);
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Unable to get encrypted username: " + e.getMessage(), false);
        }

        return null;
    }

    private static String getEncryptedPassword()
    {
        try
        {
            SharedPreferences preferences = MyNewsApp.getSharedPreferences(USER_PREFS_NAME);

            // Mirrors getEncryptedUsername with the password key; failures are logged and null is
            // returned.
            return TripleDes.decryptFromBase64(
                    preferences.getString("EncryptedPassword", null),
                    MTS_USER_ENCRYPTION_KEY);
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Unable to get encrypted password: " + e.getMessage(), false);
        }

        return null;
    }

    public static boolean isSignedIn()
    {
        return _userId > 0;
    }

    public static long getUserId()
    {
        return _userId;
    }

    public static String getMyNewsId()
    {
        return _myNewsId;
    }

    // this is the full name
    public static String getUserName()
    {
        // With no user loaded, both names are empty, so this returns a single space.
        return _firstName + " " + _lastName;
    }

    public static Subscription getSubscription(String publicationId)
    {
        ArrayList<Subscription> subscriptions = getSubscriptions();

        for (Subscription subscription : subscriptions)
        {
            if (subscription.getPublicationId().equals(publicationId)) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * Returns a new list on every call, so callers can add to or remove from it without touching
     * _subscriptions; the Subscription objects themselves are shared. While in beacon range, it
     * adds a generated subscription for each latest publication that has none. Matching here uses
     * exact id equality, while createSubscription looks publications up ignoring case.
     */
    public static ArrayList<Subscription> getSubscriptions()
    {
        ArrayList<Subscription> userSubs = new ArrayList<>();

        userSubs.addAll(_subscriptions);

        // ALSO ADD ALL SUBS IF IN RANGE
        if (Beacons.inBeaconRange() && MyNewsApp.getPublisher(true) != null)
        {
            for (Publication publication : MyNewsApp.getPublisher(true).getLatestPublications())
            {
                boolean hasSub = false;

                for (Subscription sub : userSubs)
                {
                    if (sub.getPublicationId().equals(publication.getId()))
                    {
                        hasSub = true;
                        break;
                    }
                }

                if (!hasSub)
                {
                    // Publications without run dates produce null and are skipped.
                    Subscription subscription = createSubscription(publication);
                    if (subscription != null)
                        userSubs.add(subscription);
                }
            }
        }

        return userSubs;
    }

    public static boolean hasSubscriptions()
    {
        ArrayList<Subscription> subscriptions = getSubscriptions();

        return subscriptions != null && subscriptions.size() != 0;
    }

    public static boolean hasSubscription(String publicationId)
    {
        ArrayList<Subscription> subscriptions = getSubscriptions();

        if (subscriptions == null || subscriptions.size() == 0)
            return false;

        for (Subscription subscription : subscriptions)
        {
            if (subscription.getPublicationId().equals(publicationId))
                return true;
        }

        return false;
    }

    public static Subscription createSubscription(Publication publication)
    {
        return createSubscription(publication.getId(), publication.getName());
    }

    /**
     * Returns null when there is no publisher, no latest publications, no publication whose id
     * matches ignoring case, or a match without run dates. Otherwise it builds a subscription from
     * fixed arguments plus the matched publication's run dates.
     */
    public static Subscription createSubscription(String id, String pub)
    {
        if (MyNewsApp.getPublisher(true) == null || MyNewsApp.getPublisher(true).getLatestPublications() == null)
            return null;

        Publication publication = null;

        for (Publication p : MyNewsApp.getPublisher(true).getLatestPublications())
        {
            if (p.getId().equalsIgnoreCase(id))
            {
                publication = p;
                break;
            }
        }

        if (publication == null || publication.getRundates() == null ||
            publication.getRundates().size() == 0)
            return null;

        return Subscription.create("", "", id, pub, "", "12-31-9999",
                                   true, false, false, true,
                                   "None", "None", publication.getRundates());
    }

    private static void saveUserInfo()
    {


    }

    private static final String MTS_USER_ENCRYPTION_KEY = "LocalUserStandInKey24Chr";
}
