/*
 * Background job queued when the token changes. It refreshes every subscriber's registration
 * through Fcm.updateRegistration, then sends a local "registrationComplete" broadcast even when
 * the refresh failed or threw.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FcmRegistrationIntentService extends JobIntentService
{
  private static final String TAG = ":FcmRegIntent:";
  /**
   * JobIntentService needs this id to stay the same for this class and not be shared with other
   * job classes in the app.
   */
  private static final int JOB_ID = 112713;
  private boolean _theRealMccoy;

  static void enqueue(Context context, Intent intent)
  {
    enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, intent);
  }

  public FcmRegistrationIntentService()
  {

  }

  private FcmRegistrationIntentService(boolean theRealMccoy)
  {
    _theRealMccoy = true;
  }

  public boolean isTheRealMccoy()
  {
    return _theRealMccoy;
  }

  @Override
  protected void onHandleWork(Intent intent)
  {
    try
    {
      // Locking on the constant TAG string makes concurrent jobs in this process run the update
      // one at a time.
      synchronized (TAG)
      {
        Fcm.updateRegistration();
      }
    }
    catch (Exception e)
    {

    }

    Intent registrationComplete = new Intent("registrationComplete");
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  }
}
