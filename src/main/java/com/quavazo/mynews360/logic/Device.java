/*
 * Gathers static device helpers: screen geometry and density conversions, heap-memory estimates, a
 * persisted per-install identifier and a Google Play services check. initialize must run first,
 * because most methods read the stored Context or DisplayMetrics and would otherwise throw a
 * NullPointerException. Screen queries ask the window manager's default display on every call and
 * keep the last positive size as a fallback. getDeviceId reads and writes the "settings"
 * preferences, so one identifier is reused across calls.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quavazo.mynews360.MyNewsApp;

import java.util.UUID;

/**
 * Provides device screen, memory and identity helpers.
 *
 */
public final class Device {
    public static final int TABLET_WIDTH_SPEC = 768;
    public static final int TABLET_WIDTH_SPEC_7 = 600;
    private static Context _context;
    private static DisplayMetrics _metrics;
    private static Dimensions _screenSize;
    /**
     * Default texture limit until setMaxTextureSize replaces it.
     */
    private static Dimensions _maxTextureSize = new Dimensions(2048, 2048);

    public static void initialize(Context context) {
        _context = context;
        // Metrics are captured once here, so every later density-based method uses the values from
        // this call.
        _metrics = context.getResources().getDisplayMetrics();
    }

    public static int convertPxToDp(Context context, int pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Truncates toward zero: 301 px at density 2.0 gives 150 dp.
        return (int) (pixels / metrics.density);
    }

    public static void setMaxTextureSize(Dimensions maxTextureSize) {
        _maxTextureSize = maxTextureSize;
    }

    public static Dimensions getMaxTextureSize() {
        return _maxTextureSize;
    }

    public static float getDIP(int value) {
        return (_metrics.density * value);
    }

    public static int getDIPInt(int value) {
        // Rounds instead of truncating: density 1.5 and value 3 give 4.5, returned as 5.
        return (int) Math.round(_metrics.density * value);
    }

    public static Dimensions getScreenSize() {
        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // A zero size keeps the previously stored value, which is null if no positive size was
        // ever read.
        if (point.x > 0 && point.y > 0) {
            _screenSize = new Dimensions(point.x, point.y);
        }

        return _screenSize;
    }

    public static Dimensions getScreenSizeNoDpi() {
        Dimensions deviceSize = getScreenSize();
        // Converts pixels to dp with truncation; 1080 x 1920 at density 3.0 gives 360 x 640.
        return new Dimensions((int) (deviceSize.getWidth() / _metrics.density), (int) (deviceSize.getHeight() / _metrics.density));
    }

    public static int getResolution() {
        Dimensions deviceSize = getScreenSize();
        return deviceSize.getWidth() * deviceSize.getHeight();
    }

    public static Point getDeviceSize() {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Check Android version and use appropriate API.
        if (MyNewsApp.getAndroidSDKVersion() < 13) {
            return getDeviceSizePre32(display);
        } else {
            display.getSize(size);
        }

        return size;
    }

    public static int getPxFromSp(int value) {
        // Applies the user's font scale as well as density, then truncates to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, _metrics);
    }

    /**
     * Code for API < 13 (Android 3.2)
     *
     * @param display
     * @return
     */
    @SuppressWarnings("deprecation")
    public static Point getDeviceSizePre32(Display display) {
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size;
    }

    /**
     * Returns a stable id for this device, creating and saving one if needed
     *
     * @return
     */
    public static String getDeviceId() {
        // Mode 0 is the private mode; saveDeviceId writes to the same file and key.
        SharedPreferences settings = _context.getSharedPreferences("settings", 0);
        String deviceId = settings.getString("device_id_uu", null);
        if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) {
            return deviceId;
        }

        // Falls back in order to a legacy value, then ANDROID_ID, then a random UUID; each result
        // is stored under "device_id_uu", so the first branch answers later calls.
        deviceId = settings.getString("device_id", null);
        if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) {
            return convertAndSaveDeviceId(deviceId);
        }

        deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) {
            return convertAndSaveDeviceId(deviceId);
        }

        deviceId = UUID.randomUUID().toString();
        if (!Utils.isNullEmptyOrWhiteSpace(deviceId)) {
            saveDeviceId(deviceId); // No conversion needed
        }

        return deviceId;
    }

    private static String convertAndSaveDeviceId(String text) {
        // Builds a name-based UUID from the bytes, so the same input always maps to the same
        // identifier; getBytes uses the platform default charset.
        UUID uuid = UUID.nameUUIDFromBytes(text.getBytes());
        String deviceId = uuid.toString();
        saveDeviceId(deviceId);
        return deviceId;
    }

    private static void saveDeviceId(String deviceId) {
        SharedPreferences settings = _context.getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("device_id_uu", deviceId);
        editor.commit();
    }

    /**
     * Returns the amount of memory this app has been allocated.
     *
     * @return
     */
    public static long getMaxMemory() {
        final int KeepAvailableSize = 15; // Keep 15MB in reserve
        // Leaves a 15 MB reserve below the VM heap limit; a 256 MB limit gives 241 MB.
        return Runtime.getRuntime().maxMemory() - (1048576L * KeepAvailableSize);
    }

    /**
     * Gets the amount of memory currently in use (excluding GC)
     *
     * @return
     */
    public static long getUsedMemory() {
        Runtime info = Runtime.getRuntime();
        // Allocated heap minus its free part, plus a fixed 1 MB allowance.
        long ramInUse = info.totalMemory() - info.freeMemory();
        final long bufferForNonGarbageCollectedObjects = 1048576L * 1; // Let's hold 1MB as non-GC
        return ramInUse + bufferForNonGarbageCollectedObjects;
    }

    public static long getAvailableMemory() {
        // Can be negative once usage passes the reserved ceiling.
        return getMaxMemory() - getUsedMemory();
    }

    /**
     * Returns whether this device is a tablet.
     * Detects if the screen width is at least 768dp
     *
     * @return
     */
    public static boolean isTablet() {
        // Compares the pixel width with 768 times density, which means a width of at least 768 dp;
        // at density 2.0 a 1600 px width passes the 1536 threshold. The width follows the current
        // orientation.
        return getScreenSize().getWidth() >= getDIP(TABLET_WIDTH_SPEC);
    }

    public static boolean is7orGreater() {
        // Same test with the 600 dp threshold.
        return getScreenSize().getWidth() >= getDIP(TABLET_WIDTH_SPEC_7);
    }

    /**
     * Checks for availability of Google Play Services
     *
     * @param context
     * @param showErrorDialog if true, will display Google Play sanctioned modal dialog
     * @return true only if services are available
     */
    public static boolean isPlayServicesAvailable(Context context, boolean showErrorDialog) {
        // Check that Google Play services is available
        GoogleApiAvailability temp = GoogleApiAvailability.getInstance();
        int resultCode = temp.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Showing the dialog casts the context to Activity; 9000 is the request code the
            // dialog reports back to that activity.
            if (showErrorDialog && temp.isUserResolvableError(resultCode)) {
                // Get the error dialog from Google Play services
                Dialog errorDialog = temp.getErrorDialog((Activity) context, resultCode, 9000);
                errorDialog.show();
            }
            // Returns false even when a dialog was shown.
            return false;
        }
        return true;
    }
}
