/*
 * Forwards broadcasts to the GeoOffersService work queue. A boot-completed action is always
 * forwarded. Any other intent is forwarded only when its goToClass extra names GeoOffersService.
 * An intent with no usable class name is logged and dropped. Any intent that gets past these
 * checks ends by setting the result code to OK.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.gps.GeoOffersService;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
  private static final String TAG = ":AlarmReceiver:";
  public static final String GO_TO_CLASS = "goToClass";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if(intent == null)
    {
      Utils.log_d(TAG, "Null Intent - Exiting", false);
      return;
    }

    Utils.log_d(TAG, "10-4 | " + intent, false);

    if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
    {
      GeoOffersService.enqueue(context, intent);
    }
    else
    {
      String goToClass = intent.getStringExtra(GO_TO_CLASS);
      // A value shorter than five characters counts as missing, so an empty or truncated extra
      // exits before the class-name comparison.
      if (goToClass == null || goToClass.length() < 5)
      {
        Utils.log_d(TAG, "No class found - Exiting", false);
        return;
      }

      if (GeoOffersService.class.getName().equals(goToClass))
      {
        GeoOffersService.enqueue(context, intent);
      }
    }

    setResultCode(Activity.RESULT_OK);
  }
}
