/*
 * Drives the MN360 app from its launcher under Robolectric to check push registration, how each
 * kind of pushed message opens its screen, and turning on location and beacon monitoring. Tests
 * inherit a server from WithServer and read the requests it has received through asked, which
 * matches on the end of the path. Most push tests first call notificationsOn, which opens
 * Settings, flips the notification toggle and waits until both registration requests have arrived.
 * Only then does Host.push deliver a message, whose notification is found by its text, opened and
 * followed to its activity. locationOn plays the permission, result and dialog steps in the order
 * the settings screen asks for them.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/** Push, location and beacon jobs (MN360 mode), each from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class PushJobsTest extends WithServer {
    /**
     * Every push in these tests names this sender when it is handed to Host.push.
     */
    private static final String SENDER = "YOUR_FCM_SENDER_ID";
    private static List<String> texts(Activity screen) {
        // Collects the texts of the whole view tree under the screen's window decor view.
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** A finger's tap on a toggle slider (drawn first, as the display does). */
    private static void slide(Activity screen, View slider) {
        // Layout and drawing come before the touch, as on a device, so the slider has bounds for
        // the point (1, 1) to fall inside.
        Host.draw(screen);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, make a tap rather than a drag; the
        // final 0 is the meta state, meaning no modifier keys.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static SettingsActivity settings(HomeActivity home) {
        Host.menu(home, "Settings");
        return Host.follow(home, SettingsActivity.class);
    }

    /** The start screen, with notifications allowed through the settings toggle, once the device is registered with both servers. */
    private HomeActivity notificationsOn() {
        HomeActivity home = Host.launch(HomeActivity.class);
        SettingsActivity settings = settings(home);
        slide(settings, settings.findViewById(R.id.noteOkayed));
        // Waits for both registrations: the CMS one ending in user/auth/push and the MyNews one
        // ending in iPhone/Default.aspx, so tests that count requests see neither still in flight.
        Host.until(() -> !asked("user/auth/push").isEmpty() && !asked("iPhone/Default.aspx").isEmpty());
        return home;
    }

    private List<StandInServer.Received> asked(String path) {
        // Matches by suffix, so the request is found whatever prefix the server saw before the
        // path; the MTS tests compare paths exactly instead.
        return server.received().stream().filter(r -> r.path().endsWith(path)).collect(Collectors.toList());
    }

    @Test
    public void settingsToggleRegistersTheDeviceWithBothServers() {
        notificationsOn();
        List<StandInServer.Received> cms = asked("user/auth/push"), myNews = asked("iPhone/Default.aspx");
        // Flipping the toggle once must register exactly once; the full list of received requests
        // is the failure message.
        assertEquals(server.received().toString(), 1, cms.size());
        assertEquals("Android", cms.get(0).params().get("o"));
        // Both t and d must be present and non-empty; t is the token that the MyNews request has
        // to carry.
        assertTrue(cms.get(0).params().toString(), !cms.get(0).params().get("t").isEmpty() && !cms.get(0).params().get("d").isEmpty());
        assertEquals(1, myNews.size());
        assertEquals("registerPushNote", myNews.get(0).params().get("method"));
        // The same token reaches both servers: the MyNews request's devToken equals the CMS
        // request's t.
        assertEquals(cms.get(0).params().get("t"), myNews.get(0).params().get("devToken"));
    }

    @Test
    public void lastTipsPageEnablesNotifications() {
        // The static flag outlives a single test in the same process, so it is cleared for the
        // tips activity to be started again.
        MyNewsActivity._tipsShown = false;  // a fresh start: the first-run tips show
        Host.launch(HomeActivity.class);
        Activity tips = null;
        // Drains every intent the launch started and starts the tips activity by hand when its
        // class appears; other intents are skipped.
        for (Intent i = Host.next(); i != null; i = Host.next())
            if (i.getComponent().getClassName().equals(TipsDialogActivity.class.getName()))
                tips = Host.start(i);
        // Walks all three tip pages; the last button should register the device just as the
        // settings toggle does.
        for (String button : List.of("Next", "Got it", "Enable Notifications"))
            Host.tap(tips.getWindow().getDecorView(), button);
        Host.until(() -> !asked("user/auth/push").isEmpty());
        // One registration only, even though the tips screen and not Settings asked for it.
        assertEquals(server.received().toString(), 1, asked("user/auth/push").size());
    }

    @Test
    public void breakingNewsAndWeatherAlertPushesOpenTheStoryAndTheAlert() {
        notificationsOn();
        String title = "Farmers market opens for the season";
        // Data is given as alternating keys and values; the notification is later found by its
        // body text.
        Host.push(SENDER, "type", "tagnews", "title", "Local News", "body", title, "id", "7010");
        // A tagnews push leads to StoryActivity once its notification is opened.
        StoryActivity story = Host.follow(Host.open(Host.notification(title)), StoryActivity.class);
        // Host.shown waits for the title and returns the texts it saw, which serve as the failure
        // message.
        assertTrue(Host.shown(story, title).toString(), texts(story).contains(title));

        Host.push(SENDER, "type", "weatheralert", "id", "3101", "body", "Gale Warning", "description", "Winds");
        WeatherAlertDetails alert = Host.follow(Host.open(Host.notification("Gale Warning")), WeatherAlertDetails.class);
        // The detail line is not in the pushed data, so its presence shows the screen loaded alert
        // 3101 on its own.
        assertTrue(Host.shown(alert, "Gale Warning").toString(), texts(alert).toString().contains("Northwest winds 25 to 35 knots"));
    }

    @Test
    public void dailyEditionPushOpensTheReader() {
        notificationsOn();
        // A push with msg and publicationId and no type is an edition alert; its notification text
        // is built from pub_name rather than msg.
        Host.push(SENDER, "msg", "Your paper is here", "publicationId", "pub-daily", "pub_name", "The Harbor Daily");
        Activity reader = Host.follow(Host.open(Host.notification("Tap here to read the The Harbor Daily")), EEditionReaderActivity.class);
        // The publication id reaches the reader as an intent extra under the app's
        // package-qualified key.
        assertEquals("pub-daily", reader.getIntent().getStringExtra("com.quavazo.mynews360.PublicationId"));
        // The reader then asks the server for that publication's front page.
        assertTrue(Host.until(() -> asked("publication/front/get").size() > 0));
    }

    @Test
    public void promotionalPushOpensTheOffer() {
        notificationsOn();
        // The body is also the notification text used to find it.
        Host.push(SENDER, "type", "promotional", "id", "403", "body", "20% off game-day gear today");
        OfferDetailsActivity offer = Host.follow(Host.open(Host.notification("20% off game-day gear today")), OfferDetailsActivity.class);
        // This text comes from offer 403 as the app loads it, not from the push.
        String details = "Show this screen at Ridgeline Sports for 20% off.";
        assertTrue(Host.shown(offer, details).toString(), texts(offer).contains(details));
    }

    /** Location and scanning turned on from the settings toggle: the user allows location, Bluetooth and "Always". */
    private static HomeActivity locationOn() {
        // Declares location and Bluetooth LE hardware and an enabled GPS provider before launch,
        // so the app's checks pass and it goes on to ask for permission.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = Host.launch(HomeActivity.class);
        SettingsActivity settings = settings(home);
        // The label's parent row holds the slider, so the slider is found from the label text.
        View row = Host.find(settings.getWindow().getDecorView(), "Location Services");
        slide(settings, ((View) row.getParent()).findViewById(R.id.slider));
        // Waits until the screen has asked for a permission, then grants fine location and reports
        // that grant back to the activity with the same request code, as the system would.
        Host.until(() -> shadowOf(settings).getLastRequestedPermission() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int request = shadowOf(settings).getLastRequestedPermission().requestCode;
        settings.onRequestPermissionsResult(request, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle(300);
        // The activity the screen started for a result is answered with RESULT_OK, the user
        // allowing that step; idling lets the answer be handled before the dialog is read.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Host.idle(300);
        // The last dialog asks when to scan; choosing Always should start monitoring the region
        // with this unique id.
        AlertDialog when = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("When should we look for nearby venue messages?", shadowOf(when).getMessage().toString());
        Host.tap(when.getWindow().getDecorView(), "Always");
        Host.until(() -> watched().contains("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"));
        return home;
    }

    /** The beacon regions the app watches. */
    private static List<String> watched() {
        // Reads from the application's BeaconManager instance, the same one the app registers its
        // regions with.
        return BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getMonitoredRegions()
                .stream().map(Region::getUniqueId).collect(Collectors.toList());
    }

    @Test
    public void locationAndBeaconScanningTurnOn() {
        locationOn();
        assertTrue(watched().toString(), watched().contains("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"));
    }

    @Test
    public void venueWelcomeMessageAndFreeAccessInside() {
        locationOn();
        // The region is entered after leaving the app, and a notification is then expected for it.
        Host.leave();
        String stadium = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        ((MyNewsApp) RuntimeEnvironment.getApplication()).didEnterRegion(new Region(stadium, Identifier.parse(stadium), null, null));
        // Opening the welcome notification goes through a splash screen that then starts
        // HomeActivity.
        Activity splash = Host.open(Host.notification("Welcome to Harbor View Stadium! Enjoy free access to every edition while you are here."));
        HomeActivity again = Host.follow(splash, HomeActivity.class);
        Host.shown(again, "The Harbor Daily");
        Host.tap(again.getWindow().getDecorView(), "The Harbor Daily");
        SignInActivity signIn = Host.follow(again, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.username)).setText("fan@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("fan12345");
        // The test ends once the reader activity is followed from the sign-in screen.
        signIn.findViewById(R.id.signInButton).performClick();
        Host.follow(signIn, EEditionReaderActivity.class);
    }
}
