/*
 * Handles the default push messages, those with no "type", that announce delivery of a
 * publication's daily edition. handleMessage requires DAILY_DELIVERY to be enabled and non-blank
 * msg, publicationId and pub_name. It builds a tap intent that reaches EEditionReaderActivity
 * through SplashActivity, downloads the front page for a thumbnail, posts the notification and
 * then starts the e-edition preloader for that publication. Registration sends query parameters to
 * the MyNews server and counts a reply containing the ok pushnote marker as success. The enable
 * prompt inserts the publisher name into a resource string.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quavazo.mynews360.EEditionReaderActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.api.FrontPage;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.PostInitUtils;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.QueryBuilder;
import com.quavazo.mynews360.logic.Utils;

public class SubscriberMyNews extends FcmSubscriber {

    private static final String TAG = ":FcmSubMyNews:";
    private static final String MY_NEWS_SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Computed once when the class initialises, from App360's formatted base URL.
     */
    private static final String MY_NEWS_REGISTRATION_PATH = App360.getUrlMyNewsFormatted() + "iPhone/Default.aspx?";

    public SubscriberMyNews() {
        super("FcmMyNews", MY_NEWS_SENDER_ID);
    }

    @Override
    public boolean isMyMessage(String from, Bundle data) {
        String type = data.getString("type", "").toLowerCase();
        // Only messages whose "type" is missing or empty are claimed, leaving typed messages to
        // the other subscribers.
        return type.isEmpty(); //I am the default, so all else should be blocked
    }

    @Override
    public void handleMessage(Context context, Bundle data) {
        if (!PushNoteType.isEnabled(PushNoteType.DAILY_DELIVERY))
            return;

        String msg = data.getString("msg", "");
        String pubId = data.getString("publicationId", "");
        String pubName = data.getString("pub_name", "");

        // All three fields are required; any blank one drops the message silently.
        if (Utils.isNullEmptyOrWhiteSpace(msg) || Utils.isNullEmptyOrWhiteSpace(pubId) || Utils.isNullEmptyOrWhiteSpace(pubName))
            return;

        Intent intent =  new Intent(context, SplashActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        intent.putExtra("com.quavazo.mynews360.GoToClass", EEditionReaderActivity.class.getName());
        intent.putExtra("com.quavazo.mynews360.PublicationId", pubId);

        stackBuilder.addNextIntent(intent);

        // The publication id's hash is both request code and notification id; FLAG_CANCEL_CURRENT
        // cancels an existing PendingIntent with that code before creating the new one, so the old
        // notification's tap intent stops working.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(pubId.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT);

        byte[] rawImageData = FrontPage.Companion.download(pubId);
        Bitmap image = null;

        // A null download leaves the image null and the notification is posted without one.
        if (rawImageData != null)
            image = Image.convertToBitmap(rawImageData, pubId, ImageSize.THUMB_10);

        // The body is built from the publication name, so "Evening Edition" gives "Tap here to
        // read the Evening Edition".
        MyNewsActivity.createNotification(context, msg, "Tap here to read the " + pubName, pubId.hashCode(), pendingIntent, image, PushNoteType.DAILY_DELIVERY);

        // The preloader is started only after the notification has been posted.
        PostInitUtils.initializeEEditionPreloader(pubId);
    }

    @Override
    protected boolean updateServerRegistration(String registrationToken) {

        //Register with the MyNews server
        QueryBuilder params = new QueryBuilder();
        params.addParam("method", "registerPushNote");
        params.addParam("devId", Device.getDeviceId());
        params.addParam("appId", MyNewsApp.getPackageNam());
        params.addParam("devToken", registrationToken);

        String feedback = Utils.convertBytesToString(Download.stream(MY_NEWS_REGISTRATION_PATH + params.toString(), null));

        // Success requires this exact substring in the reply; any other text, including an error
        // page, returns false.
        if (feedback.contains("pushnote response=\"ok\""))
            return true;
        else
            return false;
    }

    @Override
    public Class handleTap(Context context, Bundle data) {
        return null;
    }

    @Override
    protected String getEnablePrompt(Context context) {
        // A null publisher leaves the name empty, so the "[|PublisherName|]" placeholder is
        // replaced by "".
        String publisher = MyNewsApp.getPublisher(true) == null ? "" : MyNewsApp.getPublisher(true).getPublisher();
        return context.getResources().getString(R.string.PushNotificationMessage).replace("[|PublisherName|]", publisher);
    }

    @Override
    protected String getPromoText(Context context) {
        return getEnablePrompt(context);
    }

    @Override
    public PushNoteType[] getTypes() {
        return new PushNoteType[] { PushNoteType.DAILY_DELIVERY };
    }
}
