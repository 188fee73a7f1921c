/*
 * Turns push data messages whose "type" is "tagnews" or "weatheralert" into system notifications
 * that launch SplashActivity, with extras naming the screen to open, and registers the device's
 * push token with the server. isMyMessage claims a message by its type alone. handleMessage then
 * checks that the user enabled the matching PushNoteType, builds a PendingIntent through a
 * TaskStackBuilder, may download a story thumbnail, and passes everything to
 * MyNewsActivity.createNotification. updateServerRegistration sends device, token, platform and
 * user and returns the server's "isRegistered" flag. The protected constructor lets a subclass
 * pass its own log name while keeping this sender id.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quavazo.mynews360.CategoryBlockActivity;
import com.quavazo.mynews360.ForcastActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.WeatherAlertDetails;
import com.quavazo.mynews360.WeatherAlertsActivity;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Weather;
import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

public class Subscriber360 extends FcmSubscriber {

    /**
     * Query-style endpoint handed to Api360 when the push token is registered.
     */
    private static final String MTS_REGISTRATION_PATH = "user/auth/push/?";
    private static final String TAG = ":FcmSub360:";

    public static final String MTS_SENDER_ID = "YOUR_FCM_SENDER_ID";

    public Subscriber360() {
        super("Fcm360", MTS_SENDER_ID);
    }

    /**
     * Used by SubclassMts-style subclasses to set their own log name; the sender id passed up is
     * still MTS_SENDER_ID.
     */
    protected Subscriber360(String logName) {
        super(logName, MTS_SENDER_ID);
    }

    @Override
    public boolean isMyMessage(String from, Bundle data) {
        // Lowercasing makes the match case-insensitive, and a missing type becomes "", which
        // matches neither value. The sender in "from" is not checked here.
        String type = data.getString("type", "").toLowerCase();
        return type.equals("tagnews") || type.equals("weatheralert");
    }

    @Override
    public void handleMessage(Context context, Bundle data) {
        String type = data.getString("type", "");

        if ("tagnews".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.BREAKING_NEWS))
                return;

            String title = data.getString("title", "");
            String message = data.getString("body", "");
            // A missing id defaults to "0", which fails the id <= 0 test below, so no notification
            // is posted.
            int id = Integer.parseInt(data.getString("id", "0"));

            if (Utils.isNullEmptyOrWhiteSpace(title) || Utils.isNullEmptyOrWhiteSpace(message) || id <= 0)
                return;

            Intent intent =  new Intent(context, SplashActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // The launch target is always SplashActivity; these extras carry the destination class
            // name and the story id to open.
            intent.putExtra("com.quavazo.mynews360.GoToClass", CategoryBlockActivity.class.getName());
            intent.putExtra("com.quavazo.mynews360.OpenToStoryId", id);

            GTracker.for360(Tracking.Name360.CATEGORY, "CategoryView From Push Notification").addTo(intent);

            stackBuilder.addNextIntent(intent);

            // The story id is the request code, so each story gets its own PendingIntent, while a
            // repeat push for the same story replaces the earlier extras because of
            // FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

            // The story is fetched only for a thumbnail; if it is null or has no media, the
            // notification is posted with no image.
            MyNews360Story story = MyNews360Story.Companion.downloadStory(id);

            Bitmap image = null;
            if (story != null && story.hasMedia())
                image = story.getMedia().get(0).downloadAsBitmap(ImageSize.SMALL_48.toInt(), DownloadOptions.checkDisc());

            MyNewsActivity.createNotification(context, title, message, id, pendingIntent, image, PushNoteType.BREAKING_NEWS);
        }
        else if ("weatheralert".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.WEATHER))
               return;

            // A missing id gives 0, and the lookup below is still attempted with it.
            int alertId = Integer.parseInt(data.getString("id", "0"));

            String title;
            String description;
            PendingIntent pendingIntent;

            // With a known alert, the text comes from the alert and a tap opens its details;
            // otherwise the payload text is used and a tap opens the forecast screen.
            WeatherAlert alert = WeatherAlert.getAlert(alertId);
                if (alert != null) {
                    title = alert.getTitle();
                    description = alert.getDescription();

                Intent intent = new Intent(context, SplashActivity.class);

                intent.putExtra("alertId", alert.getId());
                intent.putExtra("com.quavazo.mynews360.GoToClass", WeatherAlertDetails.class.getName());
                // Class names joined by ", ", forecast first, then the alert list, to be placed
                // beneath the details screen.
                intent.putExtra("com.quavazo.mynews360.AddBackStack", ForcastActivity.class.getName() + ", " + WeatherAlertsActivity.class.getName());

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(intent);

                pendingIntent = stackBuilder.getPendingIntent(alertId, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                // On this path the payload's "body" field serves as the title.
                title = data.getString("body", "");
                description = data.getString("description", "");

                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra("com.quavazo.mynews360.GoToClass", ForcastActivity.class.getName());

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(intent);

                pendingIntent = stackBuilder.getPendingIntent(alertId, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Weather notifications never carry an image, and this branch makes no blank-text
            // check before posting.
            MyNewsActivity.createNotification(context, title, description, alertId, pendingIntent, null, PushNoteType.WEATHER);
        }
    }

    @Override
    protected boolean updateServerRegistration(String registrationToken) {
        Api api360 = new Api360(MTS_REGISTRATION_PATH, 1, true, null);
        // Replaces the encryption key this request uses.
        api360.overrideEncryptionKey("LocalPushStandInKey24Chr");
        api360.addParam("d", Device.getDeviceId());
        api360.addParam("t", registrationToken);
        api360.addParam("o", "Android");
        // A signed-out user is sent as user 0.
        api360.addParam("u", User.isSignedIn() ? User.getUserId() : 0L);

        boolean result = false;

        // Any exception from the download or parse is logged and the result stays false, as it
        // does when the reply is null or lacks "isRegistered".
        try {
            JsonObject res = api360.downloadAsJsonObject();
            if (res != null && res.has("isRegistered"))
                result = res.getBoolean("isRegistered");
        }
        catch (Exception e) {
            Utils.log_e(TAG, "Server Registration Error: " + e.getMessage(), false);
        }

        return result;
    }

    @Override
    public Class handleTap(Context context, Bundle data) {

        return null;
    }

    @Override
    protected String getEnablePrompt(Context context) {
        return null;
    }

    @Override
    protected String getPromoText(Context context) {
        return null;
    }

    @Override
    public PushNoteType[] getTypes() {
        // The weather type is offered only while Weather.isEnabled() is true; otherwise breaking
        // news is the single type.
        if (Weather.isEnabled())
            return new PushNoteType[] {
                    PushNoteType.BREAKING_NEWS,
                    PushNoteType.WEATHER
            };
        else
            return new PushNoteType[]{
                    PushNoteType.BREAKING_NEWS
            };
    }
}
