/*
 * Runs a periodic background check of geo-targeted offers and reschedules itself with an exact
 * wake-up alarm. Each run, onHandleWork calls mainTask, which downloads offers and then runs three
 * checks. First it looks at triggered offers for expiry and stale notifications. Then it compares
 * active offers with the device location, and then it finds the next start time among inactive
 * offers. Each check adjusts the shared _alarmInterval field through updateAlarmInterval, and
 * onHandleWork finally hands that interval to setAlarm. Without location consent or fine location
 * permission, only the triggered-offer check runs and the interval goes back to two hours.
 */
package com.quavazo.mynews360.logic.gps;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.OfferDetailsActivity;
import com.quavazo.mynews360.SplashActivity;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.AlarmBroadcastReceiver;
import com.quavazo.mynews360.logic.offers.Offer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * JobIntentService runs onHandleWork on a background thread, which is why checkActive may block
 * there while sleeping and polling.
 */
public class GeoOffersService extends JobIntentService {
	private static final String TAG = ":GeoOffersServ:";
	/**
	 * enqueueWork needs the same job id on every enqueue for this class.
	 */
	private static final int JOB_ID = 120327;

	private static final long GPS_BEAT = 5*60*1000; // Poll for GPS every 5 minutes
	/**
	 * 300000 / 5 * 3 = 180000 ms, and updateAlarmInterval raises every shorter request to it, so
	 * runs are spaced at least this far apart.
	 */
	private static final long MINIMUM_INTERVAL = (GPS_BEAT/5)*3; // 3 minutes

	/**
	 * Only the override path in updateAlarmInterval can move it later, and only by up to GPS_BEAT.
	 */
	private long _alarmInterval = 2*60*60*1000; // Default 2 hours; checks can only bring it nearer
	private boolean _theRealMccoy;
	/**
	 * Set by onHandleWork when consent or permission is missing, after which mainTask stops once
	 * checkTriggered is done.
	 */
	private boolean _disableActive = false;
	public boolean isTheRealMccoy() { return _theRealMccoy; }
	public GeoOffersService() {}
	private GeoOffersService(boolean fake) { _theRealMccoy = true; }

	/**
	 * Queues an intent for onHandleWork, which does not read the intent's contents.
	 */
	public static void enqueue(Context ctx, Intent work) {
		enqueueWork(ctx, GeoOffersService.class, JOB_ID, work);
	}

//*****************************************************************************************************************

	private static Bitmap createNoteIcon(Offer offer) {
		// No icon is produced when there is no advertiser or when Utils.isNEW holds for its logo.
		if (offer.getAdvertiser() == null) return null;
		if (Utils.isNEW(offer.getAdvertiser().getLogo())) return null;
		return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.checkDisc());
	}

	/**
	 * Builds a tap intent for SplashActivity carrying the details class, the offer id and a "tap"
	 * tracker. It then posts a notification, sends a "trigger" tracking event and marks the offer
	 * triggered through Offer.triggerGeoOffer. checkActive calls it once for each venue that lies
	 * inside the offer's radius.
	 */
	private void triggerOffer(Offer offer) {
		if (offer == null) {
			log("Unable to trigger null offer", false, null);
			return;
		}

		log("Triggering offer: " +offer.toString(), true, null);

		// Setup tap action
		Intent viewOffer = new Intent(GeoOffersService.this, SplashActivity.class);
		viewOffer.putExtra("com.quavazo.mynews360.GoToClass", OfferDetailsActivity.class.getName());
		viewOffer.putExtra("com.quavazo.mynews360.OfferId", offer.getId());
		GTracker tracker = GTracker.for360Event(
				Tracking.Name360.GEO_EVENT,
				"tap",
				offer.getName());
		tracker.addDim("" + User.getUserId());
		tracker.addDim("" + Device.getDeviceId());
		tracker.addDim("" + offer.getId());
		// This tracker is not sent here; it travels inside the intent, unlike firedTracker, which
		// is tracked right away.
		viewOffer.putExtra("com.quavazo.mynews360.NotificationTap", tracker);
		// offer.hashCode() is both the request code and the notification id, so each offer gets
		// its own tap intent, and FLAG_UPDATE_CURRENT refreshes the extras when the same offer
		// fires again.
		PendingIntent tapAction = PendingIntent.getActivity(GeoOffersService.this, offer.hashCode(), viewOffer, PendingIntent.FLAG_UPDATE_CURRENT);

		// Send notification
		MyNewsActivity.createNotification(
				GeoOffersService.this,
				offer.getName(),
				offer.getInfluxPushMessage(),
				offer.hashCode(),
				tapAction,
				createNoteIcon(offer),
				PushNoteType.GEO_PERKS);

		// Track the trigger event
		GTracker firedTracker = GTracker.for360Event(
				Tracking.Name360.GEO_EVENT,
				"trigger",
				offer.getName());
		firedTracker.addDim("" + User.getUserId());
		firedTracker.addDim("" + Device.getDeviceId());
		firedTracker.addDim("" + offer.getId());
		Tracking.track(firedTracker);

		// Update state
		Offer.triggerGeoOffer(offer);

		log("Offer Triggered: " + offer.toString(), true, null);
	}

	/**
	 * Starts LocationMonitor, waits for an accepted fix and compares it with every venue of every
	 * active offer. Venues inside the offer's radius trigger that offer. The nearest venue outside
	 * sets the next alarm from an estimated travel time.
	 */
	private void checkActive() {
		log("Checking Active Offers", false, null);

		// Active offers
		ArrayList<Offer> activeOffers = Offer.getActiveGeoOffers();
		if (activeOffers.size() == 0) {
			log("No Active Offers found... Done", false, null);
			return;
		}

		// Check location services
		if (!LocServices.isTurnedOn(GeoOffersService.this)) {
			log("Unable to acquire your location (location services disabled)... Done", false, null);
			return;
		}

		// Acquire the current device location
		log(activeOffers.size() + " Active Offers found... Acquiring your current location", false, null);
		LocationMonitor.Start(GeoOffersService.this, 1*1000, 0);
		Location currentLocation = null;
		int tries = 0;
		// Polls every 500 ms until LocationMonitor holds a fix that passed its filters or reports
		// denied permission; 360 tries of 500 ms cap the wait at 180 s.
		while ((currentLocation = LocationMonitor.getLastKnownLocation()) == null && !LocationMonitor.permissionDenied()) {
			try { Thread.sleep(500); }
			catch (InterruptedException e) { log("Died of boredom", false, e); }
			if (++tries > 360) break; // Disaster recovery (if 3 minutes are up)
		}
		// Stops in every case, before the permission check, so location updates and the looper
		// thread end with this run.
		LocationMonitor.Stop();
		if (LocationMonitor.permissionDenied()) {
			log("Unable to acquire your location (permission denied)... Done", false, null);
			return;
		}

		// Comparing distances
		if (currentLocation == null) {
			log("Unable to acquire your current location", false, null);
			// We can't do anything else, so just wait the regular amount
			updateAlarmInterval(GPS_BEAT);
		} else {
			Offer closestOffer = null;
			// A value of 0 stands for "no candidate yet" in the comparison below.
			float closestDistance = 0;
			int remainingCounter = 0;

			for (Offer check : activeOffers) {
				log("Checking Active Offer: " + check.toString(), true, null);

				for (com.quavazo.mynews360.logic.offers.Location venue : check.getGeoVenues()) {
					float[] results = new float[1];
					Location.distanceBetween(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(),
							venue.getLatitude(),
							venue.getLongitude(),
							results);
					log("You are " + results[0] + " meters from venue: " + venue.toString(), true, null);
					// An offer with two venues inside its radius calls triggerOffer twice in one
					// run.
					if (results[0] <= check.getGeoRadiusMeters()) {
						// Trigger offer -- update state, notification, and analytics
						triggerOffer(check);
					} else if (closestDistance == 0 || results[0] < closestDistance) {
						// Still not close enough
						remainingCounter++;
						closestDistance = results[0];
						closestOffer = check;
					}
				}
			}
			if (closestOffer == null || closestDistance <= 0) {
				log("No Active Offers remain", false, null);
			} else {
				// 1835 m per minute is about 110 km/h. For example, 9175 m gives an ETA of 5 and a
				// 300000 ms interval. Anything under 1835 m truncates to 0, which
				// updateAlarmInterval raises to three minutes.
				long ETA = (long)(closestDistance / 1835.0F); // Use linear velocity of 110km/hr for conservative estimation
				updateAlarmInterval(ETA * 60 * 1000);
				log("You are " + closestDistance + " meters from the closest active offer (ETA="+ ETA +"): " + closestOffer.toString(), true, null);
				log(remainingCounter + " Active Offers remain", false, null);
			}
		}

		log("Done checking Active Offers", false, null);
	}

	/**
	 * Finds the inactive offer whose start time today comes soonest and asks for an alarm at that
	 * moment, using override so the interval may also move later.
	 */
	private void checkInactive() {
		log("Checking Inactive Offers", false, null);

		// Get the inactive offers
		ArrayList<Offer> offers = Offer.getInactiveGeoOffers();
		if (offers.size() == 0) {
			log("No Inactive Offers found... Done", false, null);
			return;
		}
		log(offers.size() + " Inactive Offers found", false, null);
		long now = System.currentTimeMillis();
		Offer closestOffer = null;
		long closestTimeMs = 0;
		long delayMs = 0;
		for (Offer check : offers) {
			log("Checking inactive Offer: " + check.toString(), true, null);

			// This is negative when today's start has already passed; if that value wins,
			// updateAlarmInterval raises it to MINIMUM_INTERVAL.
			delayMs = check.getTodaysStartDate().getTimeInMillis() - now;
			if (closestTimeMs == 0 || delayMs < closestTimeMs) {
				closestOffer = check;
				closestTimeMs = delayMs;
			}
		}

		if (closestOffer == null) log("Error! Not possible!", false, null);
		else {
			log("First Inactive Offer will go active in " + (closestTimeMs/(60*1000)) + " minutes. Offer: " + closestOffer.toString(), true, null);
			// For example, with a current interval of 180000 ms and a start 400000 ms away, the
			// difference of 220000 ms is within GPS_BEAT, so the interval becomes 400000 ms.
			updateAlarmInterval(closestTimeMs, true);
		}

		log("Done checking inactive Offers", false, null);
	}

	/**
	 * Walks the offers from Offer.getTriggeredOffers and schedules the next run at the earliest
	 * end date among them. It then cancels the notifications whose ids were collected in the set
	 * passed to that call.
	 */
	private void checkTriggered() {
		log("Checking Triggered Offers", false, null);

		// Get triggered offers
		Set<Integer> cancelNotifyIds = new HashSet<>();
		Offer aboutToExpire = null;
		long earliestExpiryMs = 0;
		for (Offer offer : Offer.getTriggeredOffers(cancelNotifyIds, true)) {
			log("Checking Triggered Offer: " + offer, true, null);

			long orderBy = offer.getEndDate().getTimeInMillis();
			if (earliestExpiryMs == 0 || orderBy < earliestExpiryMs) {
				earliestExpiryMs = orderBy;
				aboutToExpire = offer;
			}
		}
		if (earliestExpiryMs > 0) {
			log("The next Triggered Offer to expire is: " + aboutToExpire, true, null);
			// An end date already in the past gives a negative delay, which updateAlarmInterval
			// raises to three minutes.
			updateAlarmInterval(earliestExpiryMs - System.currentTimeMillis());
		}

		// Cancel any invalidated active notifications
		if (cancelNotifyIds.size() == 0) {
			log("No invalid notifications found... Done", false, null);
			return;
		}

		log("Attempting to cancel " + cancelNotifyIds.size() + " notifications", false, null);
		// TODO: If we get over 30 notifications, do we have to sleep?

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		for (int noteId : cancelNotifyIds) {
			// Because the ids come from a set, each notification is cancelled at most once per
			// run.
			mNotificationManager.cancel(noteId);
		}

		log("Done Checking Triggered Offers", false, null);
	}

	/**
	 * Exceptions from any step propagate to onHandleWork, which logs them and still sets the
	 * alarm.
	 */
	private void mainTask() {
		// Passes an instance built with the private constructor, for which isTheRealMccoy returns
		// true, unlike the instance created through the public constructor.
		SplashActivity.initializeFromOffers(new GeoOffersService(true));
		Offer.downloadOffers();
		checkTriggered(); // Check triggered offers first (expire triggered/notifications)
		if (_disableActive) return;
		checkActive(); // Search for new offers next (triggered offers may become active)
		checkInactive(); // Check the inactive offers last (some offers may alarm soon)
	}

//*****************************************************************************************************************

	private void updateAlarmInterval(long millisUntilNext) { updateAlarmInterval(millisUntilNext, false); }
	/**
	 * Raises the request to at least MINIMUM_INTERVAL, then normally keeps the smaller of it and
	 * the current interval, so the soonest event wins. With override, a request no more than
	 * GPS_BEAT above the current interval replaces it outright. For example, a current 180000 ms
	 * and a request of 7200000 ms falls through to Math.min and stays at 180000 ms.
	 */
	private void updateAlarmInterval(long millisUntilNext, boolean override) {
		long newInterval = millisUntilNext;
		if (newInterval < MINIMUM_INTERVAL) newInterval = MINIMUM_INTERVAL;
		if (override && ((newInterval - _alarmInterval) <= GPS_BEAT)) {
			/**
			 * Just cannot Math.min() this type of scenario...
			 */
			_alarmInterval = newInterval;
		} else {
			_alarmInterval = Math.min(newInterval, _alarmInterval);
		}
	}

//*****************************************************************************************************************

	private static void setAlarm(Context ctx, long millisFromNow) {
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ctx, AlarmBroadcastReceiver.class);
		alarmIntent.putExtra("goToClass", GeoOffersService.class.getName());
		PendingIntent pending = PendingIntent.getBroadcast(ctx, 8964, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		long alarmTime = System.currentTimeMillis() + millisFromNow;
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pending);

		DateFormat dateFormatLocal = SimpleDateFormat.getDateTimeInstance();
		log("Alarm Set for " + dateFormatLocal.format(new Date(alarmTime)), false, null);
	}

	/**
	 * Starts the cycle with an alarm 10 s from now; onHandleWork sets each later alarm itself.
	 */
	public static void start(Context ctx) {
		setAlarm(ctx, 10*1000);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		try {
			// Either a missing LocServices consent or a missing runtime permission turns off the
			// active and inactive checks for this run.
			if (!LocServices.userOkayed() || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				/**
				 * Disable the "Active" and "Inactive" portions of the service.
				 * Triggered offers are still checked.
				 */
				_disableActive = true;
				_alarmInterval = 2*60*60*1000; // Back to the default 2 hours (no geo offers)
			}

			mainTask();
		} catch (Exception e) {
			log("Exception in mainTask: " + e.getMessage(), false, e);
		}
		// Sits outside the try so the next alarm is set even when mainTask throws, using whatever
		// interval the checks reached before the failure.
		setAlarm(this, _alarmInterval);
	}

	/**
	 * Messages marked debugOnly reach logcat only when MyNewsApp.DEBUG is set, but every message
	 * is passed to InfoActivity.logToDisk. Messages with an exception go to Log.e along with the
	 * stack trace.
	 */
	private static synchronized void log(String what, boolean debugOnly, Exception e) {
		if (MyNewsApp.DEBUG || !debugOnly) {
			if (e == null) Log.d(TAG, what);
			else Log.e(TAG, what, e);
		}
		InfoActivity.logToDisk(TAG, what);
	}
}
