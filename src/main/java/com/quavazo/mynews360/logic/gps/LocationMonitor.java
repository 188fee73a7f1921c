/*
 * Collects one good current location in static shared state. Start spawns a dedicated thread that
 * prepares a looper, seeds the state with the providers' cached fixes and registers for network
 * and GPS updates. Stop removes the listener and quits that looper. Each fix goes through
 * updateLocation, which, under UPDATE_LOCK, drops inaccurate, stale or out-of-order fixes and
 * keeps a recent GPS fix over network ones. Callers poll getLastKnownLocation and permissionDenied
 * between Start and Stop, or register a one-shot callback for the next accepted fix.
 */
package com.quavazo.mynews360.logic.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Utils;

public class LocationMonitor {
	private static final String TAG = ":LocMonitor:";
	public interface iLocationListener { void done(Location location); }
	/**
	 * A one-shot callback: updateLocation clears it after delivering a fix.
	 */
	private static iLocationListener _lastLocationCallback = null;
	private static Location _lastKnownLocation = null;
	private static final Object UPDATE_LOCK = new Object();
	/**
	 * Set by Start's thread when fine location permission is missing.
	 */
	private static boolean _permissionDenied = false;

	private final static long MAX_LOCATION_AGE = 60000000000L; // 60 seconds in nanoseconds
	/**
	 * Fixes whose reported accuracy radius exceeds this are dropped.
	 */
	private final static int MINIMUM_ACCURACY = 50; // meters

	private static AsyncTask<Void, Void, Void> _task;
	/**
	 * It is volatile because Start's thread writes it while Stop reads it from the calling thread.
	 */
	private static volatile Looper _looper;

	private static LocationManager _locationManager;
	private static LocationListener _locationListener;

	/**
	 * Returns at once, and fixes arrive later on the new thread, so callers must poll or use the
	 * callback. intervalMillis and distanceMeters go to both providers; GeoOffersService passes
	 * 1000 ms and 0 m.
	 */
	public static void Start(final Context context, final long intervalMillis, final int distanceMeters) {
		_task = new AsyncTask<Void, Void, Void>() {
			@Override
			@SuppressLint("MissingPermission")
			protected Void doInBackground(Void... params) {
				Looper.prepare();
				_looper = Looper.myLooper();
				_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				_locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						updateLocation(location);
					}

					@Override
					public void onStatusChanged(String s, int i, Bundle bundle) {}

					@Override
					public void onProviderEnabled(String s) {}

					@Override
					public void onProviderDisabled(String s) {}
				};

				// Check permissions
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					_permissionDenied = true;
					return null;
				}

				// Get last location first for quick results
				Location last = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last == null) last = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				updateLocation(last);

				// Start location probing
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, distanceMeters, _locationListener);
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, distanceMeters, _locationListener);
				// Blocks this thread to dispatch listener callbacks until Stop quits the looper.
				Looper.loop();

				if (Build.VERSION.SDK_INT >= 18) Looper.myLooper().quitSafely();
				else Looper.myLooper().quit();

				return null;
			}
			// A thread of its own, which ends with its looper; a pooled thread would keep the
			// looper and refuse the next Start's Looper.prepare.
		}.executeOnExecutor(runnable -> new Thread(runnable).start());
	}

	public static void Stop() {
		// Cancelling the task interrupts the thread; quitting its looper lets the thread end.
		if (_task != null) _task.cancel(true);
		if (_locationManager != null) _locationManager.removeUpdates(_locationListener);
		if (_looper != null) _looper.quit();
	}

	/**
	 * Null until the first fix is accepted; the value is kept after Stop.
	 */
	public static Location getLastKnownLocation() {
		synchronized (UPDATE_LOCK) { return _lastKnownLocation; }
	}

	public static boolean permissionDenied() { return _permissionDenied; }

	/**
	 * Delivers the next accepted location update to the callback.
	 */
	public static void getLastKnownLocation(iLocationListener callback) { _lastLocationCallback = callback; }

	/**
	 * Runs on Start's thread, both for the seeded cached fix and for listener updates. It rejects,
	 * in order: null, no accuracy, and accuracy over 50 m. On API 18 and later it also rejects a
	 * fix older than the current one, a fix more than 60 s old by elapsed realtime, and a non-GPS
	 * fix while the current GPS fix is under five minutes old. An accepted fix replaces the
	 * current one and goes to any pending callback, which runs while UPDATE_LOCK is held.
	 */
	private static void updateLocation(Location location) {
		synchronized (UPDATE_LOCK) {
			if (location == null) { log("Error: Received null location", false, null); return; }
			if (!location.hasAccuracy()) { log("Error: Location has no accuracy for "  +location.toString(), true, null); return; }
			if (location.getAccuracy() > MINIMUM_ACCURACY) {
				log("Error: Location accuracy (" + location.getAccuracy() + ") is greater than " + MINIMUM_ACCURACY + " meters for " + location.toString(), true, null);
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (_lastKnownLocation != null && _lastKnownLocation.getElapsedRealtimeNanos() > location.getElapsedRealtimeNanos()) {
					log("Error: New location is older than current location. ("
							+location.getElapsedRealtimeNanos()
							+", "
							+_lastKnownLocation.getElapsedRealtimeNanos()
							+") New: " +location.toString() +" | Current: " +_lastKnownLocation.toString(), true, null);
					return;
				}
				if (location.getElapsedRealtimeNanos() < (SystemClock.elapsedRealtimeNanos() - MAX_LOCATION_AGE)) {
					log("Error: New location is too old. " +location.toString(), true, null);
					return;
				}
				if (_lastKnownLocation != null && !location.getProvider().equals(LocationManager.GPS_PROVIDER) && _lastKnownLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					// 5*60*1000000000 ns is five minutes, so a network fix can replace a GPS fix
					// only once that GPS fix is at least five minutes old.
					if (SystemClock.elapsedRealtimeNanos() - (5*60*1000000000L) < _lastKnownLocation.getElapsedRealtimeNanos()) {
						log("Error: Keeping current GPS location over new location. New: " +location.toString() +" | Current: " +_lastKnownLocation.toString(), true, null);
						return;
					}
				}
			}

			_lastKnownLocation = location;
			log("Last known location updated: " + _lastKnownLocation.toString(), true, null);

			if (_lastLocationCallback != null) {
				_lastLocationCallback.done(_lastKnownLocation);
				_lastLocationCallback = null;
			}
		}
	}

	/**
	 * Applies the same debug gating as the service's log but writes through Utils.log_d and
	 * Utils.log_e; every message still goes to InfoActivity.logToDisk.
	 */
	private static void log(String what, boolean debugOnly, Exception e) {
		if (MyNewsApp.DEBUG || !debugOnly) {
			if (e == null) Utils.log_d(TAG, what, false);
			else Utils.log_e(TAG, what, e, false);
		}
		InfoActivity.logToDisk(TAG, what);
	}
}
