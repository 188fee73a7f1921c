/*
 * Handles MTS pushes of types alert, entry, event and tagnews, accepting only messages from the
 * inherited sender id. handleMessage builds one SplashActivity intent marked with ForMts, and each
 * type branch first returns if its PushNoteType is disabled, then sets the notification type, text
 * and routing extras. Unknown types return early. Blank text or a message of three characters or
 * fewer is rejected before a one-shot PendingIntent and the notification are built. Registration
 * uses ApiMts with the parent's parameters, except that the user id is sent without a sign-in
 * check. The enable prompt and promo text share one string resource.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.EventDetailsActivity;
import com.quavazo.mynews360.MtsNewsActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.StoryPortal;

public class SubscriberMts extends Subscriber360 {

    private static final String TAG = ":FcmSubMts:";
    private static final String MTS_REGISTRATION_PATH = "user/auth/push/?";

    /**
     * Lowercase values compared against the lowercased "type"; "tagnews" also passes
     * Subscriber360.isMyMessage, which ignores the sender, so the sender test here is what narrows
     * it.
     */
    protected static final String[] MY_TYPES = new String[]{"alert", "entry", "event", "tagnews"};

    public SubscriberMts(){
        super("FcmMts");
    }

    @Override
    public boolean isMyMessage(String from, Bundle data) {
        // Messages from any other sender are refused before the type is read.
        if (!_senderId.equals(from))
            return false;

        String type = data.getString("type", "").toLowerCase();
        for(String check : MY_TYPES)
            if (check.equals(type))
                return true;

        return false;
    }

    @Override
    public void handleMessage(Context context, Bundle data) {
        String type = data.getString("type", "");
        String title = data.getString("team", ""); //punny, 'team' became 'title'
        String message = "";
        // The id defaults to 0 when absent; the alert branch replaces it with a hash.
        int id = (int)Utils.getExtraNumber(data, "id", 0);

        PushNoteType noteType;
        Bitmap image = null;

        // Built before the type switch so every branch adds its extras to the same intent.
        Intent intent =  new Intent(context, SplashActivity.class);
        intent.putExtra("com.quavazo.mynews360.ForMts", true);

        if ("alert".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.MTS_ALERT))
                return;

            noteType = PushNoteType.MTS_ALERT;
            title =  data.getString("teamType", "");
            message = data.getString("title", "");
            // Equal teamType strings give equal ids, so a second alert for the same team type
            // reuses the first one's PendingIntent and notification id.
            id = title.hashCode();
            intent.putExtra("com.quavazo.mynews360.GoToClass", AlertDetailsActivity.class.getName());
            intent.putExtra("title", title);
            intent.putExtra("body", message);
        }
        else if ("entry".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.MTS_SCHEDULE))
                return;

            noteType = PushNoteType.MTS_SCHEDULE;
            // With both fields missing this yields " - ", three characters, which the length check
            // below rejects.
            message = data.getString("title", "") + " - " + data.getString("body", "");
            intent.putExtra("com.quavazo.mynews360.GoToClass", EventDetailsActivity.class.getName());
            intent.putExtra("eventId", id);
            // Only schedule entries ask the details screen to translate.
            intent.putExtra("translate", true);
        }
        else if ("event".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.MTS_SCORES))
                return;

            noteType = PushNoteType.MTS_SCORES;
            message = data.getString("title", "") + " - " + data.getString("body", "");
            intent.putExtra("com.quavazo.mynews360.GoToClass", EventDetailsActivity.class.getName());
            intent.putExtra("eventId", id);
        }
        else if ("tagnews".equalsIgnoreCase(type)) {
            if (!PushNoteType.isEnabled(PushNoteType.MTS_NEWS))
                return;

            noteType = PushNoteType.MTS_NEWS;

            // The portal is downloaded for a thumbnail before the text checks, so this download
            // happens even when the message is later rejected.
            StoryPortal portal = StoryPortal.downloadById(id);
            if (portal != null && portal.hasMedia())
                image = portal.getMedia().get(0).downloadAsBitmap(ImageSize.SMALL_48.toInt(), DownloadOptions.checkDisc());

            message = data.getString("body", "");
            intent.putExtra("com.quavazo.mynews360.GoToClass", MtsNewsActivity.class.getName());
            intent.putExtra("com.quavazo.mynews360.OpenToStoryId", id);
        }
        else
            return;

        // For every type except alert the title comes from "team"; the message must be longer than
        // three characters.
        if (Utils.isNullEmptyOrWhiteSpace(title) || Utils.isNullEmptyOrWhiteSpace(message) || message.length() <= 3)
            return;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // FLAG_ONE_SHOT makes the PendingIntent usable once; FLAG_UPDATE_CURRENT swaps in the new
        // extras when an equal one with this id already exists.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        MyNewsActivity.createNotification(context, title, message, id, pendingIntent, image, noteType);
    }

    @Override
    protected boolean updateServerRegistration(String registrationToken) {
        Api api = new ApiMts(MTS_REGISTRATION_PATH, true);
        api.addParam("d", Device.getDeviceId());
        api.addParam("t", registrationToken);
        api.addParam("o", "Android");
        // Unlike the parent, the user id is sent whether or not anyone is signed in.
        api.addParam("u", User.getUserId());

        boolean result = false;

        try {
            JsonObject res = api.downloadAsJsonObject();
            if (res != null && res.has("isRegistered"))
                result = res.getBoolean("isRegistered");
        }
        catch (Exception e) {
            // Exceptions are logged and registration reports false, as it also does for a null
            // reply or a missing "isRegistered" key.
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
        return context.getResources().getString(R.string.PushNotificationMessageMts);
    }

    @Override
    protected String getPromoText(Context context) {
        return getEnablePrompt(context);
    }

    @Override
    public PushNoteType[] getTypes() {
        // All four MTS types are always listed, with no feature check.
        return new PushNoteType[] {
            PushNoteType.MTS_ALERT,
            PushNoteType.MTS_SCHEDULE,
            PushNoteType.MTS_SCORES,
            PushNoteType.MTS_NEWS
        };
    }
}
