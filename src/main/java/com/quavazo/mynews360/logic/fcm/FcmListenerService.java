/*
 * Receives FCM token changes and data messages. A new token queues FcmRegistrationIntentService to
 * refresh registrations. Each data message is copied into a Bundle and appended to a log set in
 * shared preferences. A promotional message becomes a tap-through notification. Any other message
 * goes to the first subscriber, sub-subscribers included, that claims it.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.gps.GeoOffersService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;

public class FcmListenerService extends FirebaseMessagingService
{
  private static final String TAG = ":FcmListenerService:";
  private static final int JOB_ID = 32712;

  public static final String PREFS_NAME = "gcmPrefs";
  public static final String PREFS = "noteys";

  /**
   * Only the private constructor sets this flag, so instances created through the public
   * constructor keep it false. Fcm.initialize and Fcm.getAllSubs check the flag, which is why this
   * class builds its own flagged instances for those calls.
   */
  private boolean _theRealMccoy;

  public FcmListenerService()
  {

  }

  private FcmListenerService(boolean theRealMccoy)
  {
    _theRealMccoy = theRealMccoy;
  }

  public boolean isTheRealMccoy()
  {
    return _theRealMccoy;
  }

  @Override
  public void onNewToken(String token)
  {
    Intent intent = new Intent(this, FcmRegistrationIntentService.class);
    FcmRegistrationIntentService.enqueue(this, intent);
  }

  @Override
  public void onMessageReceived(RemoteMessage message)
  {
    String from = message.getFrom();
    Map<String, String> p = message.getData();

    if(from == null || p == null)
    {
      return;
    }

    Bundle bundle = new Bundle();
    for(Map.Entry<String, String> e : p.entrySet())
    {
      bundle.putString(e.getKey(), e.getValue());
    }

    // This runs without a registration refresh and does nothing if the list is already set up.
    Fcm.initialize(new FcmListenerService(true));

    SharedPreferences prefs = MyNewsApp.getSharedPreferences(FcmListenerService.PREFS_NAME);

    SharedPreferences.Editor ed = prefs.edit();

    // The stored set is copied into a new TreeSet before adding to it. Nothing here removes
    // entries, so the set grows by one per distinct message and is ordered alphabetically by its
    // text.
    TreeSet<String> noteys = new TreeSet(prefs.getStringSet(FcmListenerService.PREFS, new TreeSet<String>()));

    noteys.add(Calendar.getInstance().getTime().toString() + " | " + from + " | " + bundle.toString());

    ed.putStringSet(FcmListenerService.PREFS, noteys);
    ed.commit();

    String type = bundle.getString("type", "");
    // The type check ignores case. AppStartHandler compares the same payload value ignoring case
    // as well.
    if(type.toLowerCase().equals("promotional"))
    {
      // The geo-offer service starts for every promotional message, even when no notification
      // follows.
      GeoOffersService.start(this);

      String body = bundle.getString("body", "");
      // A non-numeric id makes parseInt throw, which ends handling of this message.
      int id = Integer.parseInt(bundle.getString("id", "0"));

      if(!Utils.isNullEmptyOrWhiteSpace(body) && id > 0)
      {
        Intent intent = new Intent(this, SplashActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        intent.putExtras(bundle);
        // The launch intent carries the full payload plus the sender, so its extras include from,
        // type and id.
        intent.putExtra("com.quavazo.mynews360.GoToClass", "com.quavazo.mynews360.GoToFcmSpecial");
        intent.putExtra("from", from);

        stackBuilder.addNextIntent(intent);

        // The offer id is the PendingIntent request code and is also passed to createNotification.
        // With FLAG_UPDATE_CURRENT, a later message with the same id replaces the extras of the
        // earlier pending intent.
        MyNewsActivity.createNotification(this, null, body, id, stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT), null, PushNoteType.GEO_PERKS);
      }

      return;
    }

    // The list is flat, sub-subscribers included, and the first subscriber that claims the message
    // ends the search.
    ArrayList<FcmSubscriber> subs = Fcm.getAllSubs(new FcmListenerService(true));

    boolean bFound = false;
    for (FcmSubscriber subscriber : subs)
    {
      if (!subscriber.isMyMessage(from, bundle))
        continue;

      bFound = true;

      // A message claimed by a disabled subscriber is only logged, and no other subscriber is
      // tried.
      if(!subscriber.isEnabled())
      {
        Utils.log_i(TAG, "Received Message for Disabled Subscriber; From: " + from + "\nPayload: " + bundle.toString(), false);
        break;
      }

      Utils.log_i(TAG, "Received Message; From: " + from + "\nPayload: " + bundle.toString(), false);

      subscriber.handleMessage(this, bundle);

      break;
    }

    if(!bFound)
    {
      Utils.log_i(TAG, "Received message from unknown source. From: " + from + "\nPayload: " + bundle.toString(), false);
    }
  }
}
