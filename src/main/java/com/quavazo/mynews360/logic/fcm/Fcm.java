/*
 * Holds the process-wide list of push subscribers and coordinates their registration and enabling.
 * initialize fills the list once, based on which app features are enabled, and refreshes
 * registrations unless it is called on behalf of the listener service. A single consent flag in
 * shared preferences gates updateRegistration and is what FcmSubscriber.isEnabled reports.
 * promptToEnable walks the disabled subscribers on a background thread. It shows one yes/no dialog
 * at a time on the UI thread and blocks on a semaphore until each answer or enable attempt is
 * finished.
 */
package com.quavazo.mynews360.logic.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.PopUps.LoadingPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class Fcm
{
  private static final String TAG = ":FCM:";

  /**
   * AppStartHandler and FcmListenerService read this shared list. It stays empty until initialize
   * runs, so any lookup made before then finds no subscriber.
   */
  public static ArrayList<FcmSubscriber> Subscribers = new ArrayList();

  /**
   * The flag is set before any other work, so a second initialize call returns at once even if the
   * first call failed partway.
   */
  private static boolean _initialized = false;
  private static final String PREFS_NAME = "MyNews_FCM_PERMS";
  private static final String PREFS_OKAYED = "MyNews_FCM_OKAYED";

  protected static boolean subscribeToTopics(Context context, String registrationId)
  {
    boolean success = true;
    return success;
  }

  private Fcm()
  {
  }

  /**
   * Only a service whose flag is set is accepted. The public FcmListenerService constructor leaves
   * that flag false, so such an instance throws here.
   */
  public static void initialize(FcmListenerService service)
  {
    if(service == null || !service.isTheRealMccoy())
    {
      throw new RuntimeException("No!");
    }

    // Passing true skips updateRegistration, so handling an incoming message does not start a
    // registration refresh.
    Fcm.initialize(true);
  }

  public static void initialize()
  {
    Fcm.initialize(false);
  }

  private static void initialize(boolean fromService)
  {
    if(_initialized)
    {
      return;
    }

    _initialized = true;

    Utils.log_i(TAG, "FCM Initializing", false);

    SplashActivity.initializeFromFcm(new Fcm());

    // The order of adding decides which subscriber wins in the first-match loops: Mts first, then
    // MyNews, then 360.
    if (AppMts.isEnabled())
    {
      Subscribers.add(new SubscriberMts());
    }

    if(App360.isEnabled())
    {
      Subscribers.add(new SubscriberMyNews());
      Subscribers.add(new Subscriber360());
    }

    if (!fromService)
    {
      updateRegistration();
    }
  }

  public static ArrayList<FcmSubscriber> getAllSubs(FcmListenerService service)
  {
    if(service == null || !service.isTheRealMccoy())
    {
      // When the service is not accepted, the caller gets the live Subscribers list itself rather
      // than a copy.
      return Subscribers;
    }

    // Builds a flat list that goes one level deep, with each subscriber followed by its
    // sub-subscribers. For example, [A with A1 and A2, B] becomes [A, A1, A2, B].
    ArrayList<FcmSubscriber> ret = new ArrayList<FcmSubscriber>();
    for(FcmSubscriber sub : Subscribers)
    {
      ret.add(sub);
      ArrayList<FcmSubscriber> subSubs = sub.getAllSubs(service);
      ret.addAll(subSubs);
    }

    return ret;
  }

  public static boolean updateRegistration()
  {
    // Without stored consent, no subscriber is touched and the method returns false.
    if(!Fcm.userOkayed())
    {
      Utils.log_e(TAG, "Unable to update registration; Permission denied by user. FCM Disabled!", false);
      return false;
    }

    Utils.log_i(TAG, "Updating FCM Registration", false);

    boolean bRet = true;

    for (FcmSubscriber sub : Subscribers)
    {
      if(!sub.isEnabled())
      {
        continue;
      }

      // A failure does not stop the loop, so the remaining subscribers are still updated, and the
      // result is true only if every enabled one succeeded.
      if (!sub.updateRegistration())
        bRet = false;
    }

    return bRet;
  }

  /**
   * Each call re-evaluates isEnabled, so the two lists reflect the consent state at the moment of
   * the call.
   */
  public static ArrayList<FcmSubscriber> getEnabled()
  {
    ArrayList<FcmSubscriber> ret = new ArrayList<FcmSubscriber>();
    for(FcmSubscriber sub : Subscribers)
    {
      if(sub.isEnabled())
      {
        ret.add(sub);
      }
    }

    return ret;
  }

  public static ArrayList<FcmSubscriber> getDisabled()
  {
    ArrayList<FcmSubscriber> ret = new ArrayList<FcmSubscriber>();
    for(FcmSubscriber sub : Subscribers)
    {
      if(!sub.isEnabled())
      {
        ret.add(sub);
      }
    }

    return ret;
  }

  public interface OnComplete
  {
    void done(boolean complete);
  }

  public static void promptToEnable(final Activity context, final OnComplete onComplete)
  {
    // With force false, a subscriber that was already prompted in this process is skipped.
    promptToEnable(context, onComplete, false);
  }

  public static void promptToEnable(final Activity context, final OnComplete onComplete, final boolean force)
  {
    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
    {
      // The semaphore starts at zero, so the background loop blocks after posting each dialog. It
      // continues after a No, after a failed Play Services check, or when the enable flow
      // finishes.
      private Semaphore _syncro = new Semaphore(0);

      // This flag is set only when Play Services are missing after a Yes. It stops the loop and
      // keeps onPostExecute from also reporting success after done(false) was already sent.
      private Boolean _done = false;

      @Override
      protected Void doInBackground(Void... args0)
      {
        for(final FcmSubscriber subscriber : Fcm.Subscribers)
        {
          try
          {
            // With FcmSubscriber's isEnabled, the consent stored by one Yes makes later
            // subscribers report enabled, so they are skipped without a prompt.
            if (subscriber.isEnabled())
            {
              continue;
            }

            // A null or blank prompt skips the subscriber. Without force, that happens on every
            // call after the first for the same instance.
            final String message = subscriber.getEnablePromptMessage(context, force);
            if (Utils.isNullEmptyOrWhiteSpace(message))
            {
              continue;
            }

            context.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                final YesNoPopUpDialog fcmEnableDialog = YesNoPopUpDialog.create(context);

                fcmEnableDialog.build(message);

                YesNoPopUpDialog.YesNoPopUpDialogCallback callback = new YesNoPopUpDialog.YesNoPopUpDialogCallback()
                {
                  @Override
                  public void onYesClick()
                  {
                    // Consent is stored before the Play Services check, so it stays true even when
                    // that check fails.
                    Fcm.okay(true);

                    context.runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        if (!Device.isPlayServicesAvailable(context, true))
                        {
                          if (onComplete != null)
                          {
                            onComplete.done(false);
                          }

                          _done = true;
                          _syncro.release();
                          return;
                        }

                        // The shared semaphore is passed along, so the enable flow releases it on
                        // success or when the user declines a retry.
                        Fcm.enable(context, subscriber, _syncro);
                      }
                    });
                  }

                  @Override
                  public void onNoClick()
                  {
                    // A No releases the loop without storing consent.
                    _syncro.release();
                  }

                  @Override
                  public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem)
                  {
                    return clickedItem == YesNoPopUpDialog.ClickedItem.OFF_BUTTON;
                  }

                  @Override
                  public void onOffClick()
                  {
                  }
                };

                fcmEnableDialog.setCallback(callback);

                fcmEnableDialog.show();
              }
            });

            if (_done)
            {
              break;
            }

            // wait until the user has answered the prompt for this subscriber
            _syncro.acquire();
          }
          catch (Exception e)
          {

          }
        }

        return null;
      }

      @Override
      public void onPostExecute(Void result)
      {
        // When the loop ends without a Play Services failure, true is reported, even if every
        // prompt was answered No.
        if(_done)
        {
          return;
        }

        if (onComplete != null)
        {
          onComplete.done(true);
        }
      }
    };

    // The thread-pool executor lets the enable task started from a dialog run while this task is
    // blocked on the semaphore.
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  /**
   * Calls enable on the calling thread for every subscriber and ignores failures. It returns false
   * only when Play Services are unavailable, otherwise true.
   */
  public static boolean enableAll(Activity context)
  {
    if(!Device.isPlayServicesAvailable(context, true))
    {
      return false;
    }

    for(FcmSubscriber subscriber : Subscribers)
    {
      try
      {
        subscriber.enable();
      }
      catch(Exception e)
      {

      }
    }

    return true;
  }

  public static void enable(Activity context, FcmSubscriber subscriber)
  {
    enable(context, subscriber, null);
  }

  /**
   * Shows a loading dialog and calls subscriber.enable on a pool thread. On failure it offers a
   * retry dialog whose Yes calls this method again. The semaphore, when given, is released when
   * the chain ends in success or in a No.
   */
  private static void enable(final Activity context, final FcmSubscriber subscriber, final Semaphore syncro)
  {
    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
    {
      LoadingPopUpDialog _dialog;

      @Override
      protected void onPreExecute()
      {
        _dialog = LoadingPopUpDialog.create(context);

        _dialog.build("Enabling Notifications...");

        _dialog.show();
      }

      @Override
      protected Boolean doInBackground(Void... args0)
      {
        try
        {
          subscriber.enable();
        }
        catch(Exception e)
        {
          Utils.log_e(TAG, e.getMessage(), false);
          return false;
        }

        // An exception yields false. Otherwise success is whatever isEnabled reports after enable.
        return subscriber.isEnabled();
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
        if (_dialog != null)
        {
          _dialog.hide();
        }

        if (result.booleanValue())
        {
          if(syncro != null)
          {
            syncro.release();
          }
          return;
        }

        YesNoPopUpDialog confirmEnabledDialog = YesNoPopUpDialog.create(context);
        confirmEnabledDialog.build("An unknown error prevented us from enabling notifications.\n\n Should we try again?");
        YesNoPopUpDialog.YesNoPopUpDialogCallback callback = new YesNoPopUpDialog.YesNoPopUpDialogCallback()
        {
          @Override
          public void onYesClick()
          {
            Fcm.enable(context, subscriber, syncro);
          }

          @Override
          public void onNoClick()
          {
            if(syncro != null)
            {
              syncro.release();
            }
          }

          @Override
          public boolean onComplete(YesNoPopUpDialog.ClickedItem ci)
          {
            return ci == YesNoPopUpDialog.ClickedItem.OFF_BUTTON;
          }

          @Override
          public void onOffClick()
          {
          }
        };

        confirmEnabledDialog.setCallback(callback);
        confirmEnabledDialog.show();
      }
    };

    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  /**
   * Builds a text report with one indented block per subscriber, showing its name, whether it is
   * enabled, and its registration id. The id is null until a registration has succeeded.
   */
  public static String getFcmInfo()
  {
    String toReturn = "\nFcm Push Notification Info-";

    ArrayList<FcmSubscriber> fcmSubs = Subscribers;

    for (FcmSubscriber sub : fcmSubs)
    {
      toReturn += "\n\t" + sub.getHappyName() + "-";
      toReturn += "\n\t\tEnabled: " + sub.isEnabled();
      toReturn += "\n\t\tRegId: " + sub.getRegistrationId();
      toReturn += "\n";
    }

    return toReturn;
  }

  public static boolean userOkayed()
  {
    SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);

    // The default is false, so okay(true) must run before any registration is attempted.
    return prefs.getBoolean(PREFS_OKAYED, false);
  }

  public static void okay(boolean okayed)
  {
    SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);

    // commit writes synchronously, so the value is saved before this method returns.
    prefs.edit().putBoolean(PREFS_OKAYED, okayed).commit();
  }

  public static class Topics
  {
    /**
     * The topic name is computed once, when Topics is first loaded.
     */
    public static final String DailyDelivery = App360.getPublisherCode() + "_daily";
  }
}
