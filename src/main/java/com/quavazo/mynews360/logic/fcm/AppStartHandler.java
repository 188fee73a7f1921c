/*
 * Picks the screen to open when the app starts from a tapped push notification, based on the
 * notification's extras. Promotional messages from one fixed sender are handled by downloading the
 * offer, choosing a details activity and writing the values that activity needs into the same
 * Bundle. Any other message goes to the first subscriber in Fcm.Subscribers that claims it. A null
 * result means no specific screen is chosen.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.OfferDetailsActivity;
import com.quavazo.mynews360.OffersActivity;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Type;

import java.util.ArrayList;
import java.util.Calendar;

public class AppStartHandler
{
  public static Class handle(Context context, Bundle extras)
  {
    if(extras == null)
    {
      return null;
    }

    String from = extras.getString("from", "");

    // Both lookups default to an empty string, so a message with no from or no type falls through
    // to the subscriber branch.
    if("YOUR_FCM_SENDER_ID".equals(from) && "promotional".equalsIgnoreCase(extras.getString("type", "")))
    {
      // A missing id becomes 0 and skips the lookup, but a non-numeric id makes Integer.parseInt
      // throw out of this method.
      int id = Integer.parseInt(extras.getString("id", "0"));
      if(id > 0)
      {
        // The download is tried up to three times with two 800 ms pauses between tries, so the
        // caller's thread can wait about 1.6 s plus the download time.
        Offer offer = Offer.downloadOffer(id);
        if(offer == null)
        {
          try
          {
            Thread.sleep(800);
          }
          catch (Exception e)
          {
          }

          offer = Offer.downloadOffer(id);
          if(offer == null)
          {
            try
            {
              Thread.sleep(800);
            }
            catch (Exception e)
            {
            }

            offer = Offer.downloadOffer(id);
          }
        }

        if(offer == null)
        {
          return null;
        }

        if(offer.getType() == Type.USED_INFLUX || offer.getType() == Type.GEO_TARGETING)
        {
          // The offer id and back-stack class are written into the caller's Bundle, so the caller
          // must pass these same extras to the returned activity.
          extras.putLong("com.quavazo.mynews360.OfferId", offer.getId());
          extras.putString("com.quavazo.mynews360.AddBackStack", OffersActivity.class.getName());
          return OfferDetailsActivity.class;
        }
        else if(offer.getType() == Type.PUSH_NOTIFICATION)
        {
          // The pattern gives an abbreviated month, day, year and a 12-hour time with AM/PM.
          extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
          return AlertDetailsActivity.class;
        }
      }
    }
    else
    {
      // Only the first subscriber whose isMyMessage matches handles the tap, and exceptions from
      // it are swallowed. This branch ends by returning null whatever handleTap returns.
      ArrayList<FcmSubscriber> subs = Fcm.Subscribers;
      for (FcmSubscriber subscriber : subs)
      {
        if (!subscriber.isMyMessage(from, extras))
        {
          continue;
        }

        try
        {
          subscriber.handleTap(context, extras);
        }
        catch (Exception e)
        {
        }
        break;
      }
    }

    return null;
  }
}
