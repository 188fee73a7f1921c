/*
 * Runs the subscriber-perk jobs end to end against the test server, signed in as user 1001. The
 * helpers chain: home signs in when needed, offers opens the perks list from home, details opens
 * one offer from that list, and reserveCoffee reserves offer 401 and returns the reloaded screen.
 * Credit changes are checked twice, through the balance the list shows and through sent, which
 * searches the server's recorded transaction requests for offer 401. Dialogs are confirmed with
 * yes, and date builds the expected date texts relative to today.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.quavazo.mynews360.logic.gps.GeoOffersService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Offer jobs (MN360 mode, enable_offers=true), each from the launcher, signed in as the reader ($25 credit). */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest extends WithServer {
    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    private static void tap(Activity a, String text) {
        Host.tap(a.getWindow().getDecorView(), text);
    }

    /** The home screen with the reader signed in. */
    private static HomeActivity home() {
        HomeActivity home = Host.launch(HomeActivity.class);
        // Signs in only when the side menu still offers Sign In. The sign-in screen then starts a
        // new home screen, which replaces the one launched.
        if (Host.find(home._menuFrag.getView(), "Sign In") != null) {
            Host.menu(home, "Sign In");
            SignInActivity in = Host.follow(home, SignInActivity.class);
            ((EditText) in.findViewById(R.id.username)).setText("reader@example.com");
            ((EditText) in.findViewById(R.id.password)).setText("reader123");
            in.findViewById(R.id.signInButton).performClick();
            home = Host.follow(in, HomeActivity.class);
        }
        return home;
    }

    /** The perks list, opened from the home screen's block. */
    private static OffersActivity offers() {
        HomeActivity home = home();
        tap(home, "SUBSCRIBER PERKS");
        OffersActivity offers = Host.follow(home, OffersActivity.class);
        // The coffee row marks the list as loaded.
        Host.shown(offers, "Harbor Coffee Co.");
        return offers;
    }

    /** An offer's details, opened from its row in the list (the row showing text). */
    private static OfferDetailsActivity details(String text) {
        OffersActivity offers = offers();
        tap(offers, text);
        OfferDetailsActivity details = Host.follow(offers, OfferDetailsActivity.class);
        // The Map label marks the details as loaded.
        Host.shown(details, "Map");
        return details;
    }

    /** Taps Reserve on the free coffee offer (401); the screen reloads showing the reservation. */
    private static OfferDetailsActivity reserveCoffee() {
        OfferDetailsActivity details = details("Harbor Coffee Co.");
        tap(details, "Reserve");
        // The screen reloads after Reserve, so each poll asks Host.now for the current details
        // screen rather than using the one tapped.
        Host.until(() -> Host.texts(Host.now(details).getWindow().getDecorView()).contains("Cancel reservation"));
        return (OfferDetailsActivity) Host.now(details);
    }

    private boolean sent(String path, String amount) {
        // A request matches only with user 1001, campaign 401 and the exact amount string. For
        // example, -5.0 is sent when a reservation holds credit and 5.0 when a cancel returns it.
        return server.received().stream().anyMatch(r -> r.path().equals(path) && "1001".equals(r.params().get("user_id"))
                && "401".equals(r.params().get("campaign_id")) && amount.equals(r.params().get("amount")));
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String date(String pattern, int days) {
        // Today moved by days and formatted with pattern in the default locale. For example, days
        // = 60 gives the date sixty days ahead and -5 the date five days back.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
    }

    @Test
    public void perksListShowsOffersInTheirDatesAndMyCredit() {
        List<String> expected = List.of("$ 25.00", "Available until " + date("MM/dd/yyyy", 60), "Harbor Coffee Co.", "Lakeside Books", "$ 500.00");
        List<String> shown = Host.shown(offers(), t -> t.containsAll(expected));
        assertTrue(shown.toString(), shown.containsAll(expected));
        // Offer 405 shares the coffee merchant but has not started, so the name appears only once.
        assertEquals(1, Collections.frequency(shown, "Harbor Coffee Co."));  // 405 has not started
        assertFalse(shown.contains("$ 150.00"));  // 404 has ended
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("credit/get/available") && "1001".equals(r.params().get("user_id"))));
    }

    @Test
    public void offerDetailsLinksMapAndAddresses() {
        OfferDetailsActivity details = details("$ 500.00");  // 402, the first redemption row
        List<String> expected = List.of("Lakeside Books", "12 Lake Ave", "Harbor View, MI 49855", "+2", "Use up to $10 of credit toward any book.", "Website", "Map");
        assertTrue(texts(details).toString(), Host.shown(details, t -> t.containsAll(expected)).containsAll(expected));
        assertFalse(texts(details).contains("Facebook"));
        tap(details, "Website");
        // The Website tap starts an intent whose data is the offer's site URL.
        assertEquals("https://example.com/books", Host.next().getDataString());
        tap(details, "Map");
        OfferAddressesActivity addresses = Host.follow(details, OfferAddressesActivity.class);
        assertTrue(Host.shown(addresses, "1 Pier Plaza").contains("12 Lake Ave"));
        tap(addresses, "1 Pier Plaza");
        Intent map = Host.next();
        // The geo query is built as merchant name, @, street, then city, with spaces as + and
        // nothing between street and city. The intent targets the maps app package.
        assertEquals("geo:0,0?q=Lakeside+Books@1+Pier+PlazaHarbor+View,+MI+49855", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void reserveThenCancelMovesMyCredit() {
        OfferDetailsActivity details = reserveCoffee();
        // Reserving holds $5: the request amount is -5.0, and the list balance falls from $ 25.00
        // to $ 20.00.
        assertTrue(sent("transaction/create/reserve", "-5.0"));
        String reserved = "Your $ 5.00 credit is reserved for: 1 days(s), 23 hour(s)";
        // Only the start of the countdown text is compared.
        assertTrue(texts(details).toString(), Host.shown(details, t -> t.stream().anyMatch(x -> x.startsWith(reserved))).stream().anyMatch(t -> t.startsWith(reserved)));
        assertTrue(Host.shown(offers(), "$ 20.00").contains("$ 20.00"));

        // Details are opened afresh from the list and show the reservation made above.
        details = details("Harbor Coffee Co.");
        tap(details, "Cancel reservation");
        // Cancelling asks for confirmation, which is accepted here.
        yes();
        // The cancel returns the $5 as a 5.0 request. The button then reads Reserve again, and the
        // balance is back to $ 25.00.
        assertTrue(Host.until(() -> sent("transaction/create/reserve", "5.0")));
        assertTrue(Host.shown(Host.now(details), "Reserve").contains("Reserve"));
        assertTrue(Host.shown(offers(), "$ 25.00").contains("$ 25.00"));
    }

    @Test
    public void redeemWithThePassCodeShowsTheReceipt() {
        OfferDetailsActivity details = reserveCoffee();
        tap(details, "Redeem");
        RedeemOfferActivity redeem = Host.follow(details, RedeemOfferActivity.class);
        Host.shown(redeem, "Merchant pass code:");
        EditText code = redeem.findViewById(R.id.passCode);
        code.setText("1357");  // a wrong pass code is refused before anything is sent
        tap(redeem, "Redeem");
        // The refusal shows as an alert, and no redeem request reaches the server.
        assertEquals("The pass code is not correct.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.received().stream().anyMatch(r -> r.path().equals("transaction/create/redeem")));
        code.setText("2468");
        tap(redeem, "Redeem");
        // The right code leads to a confirmation naming the $ 5.00 held by the reservation.
        assertEquals("Apply $ 5.00 toward your purchase?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // After yes, a redeem request for -5.0 is sent and the receipt screen opens.
        assertTrue(Host.until(() -> sent("transaction/create/redeem", "-5.0")));
        RedeemedOfferActivity receipt = Host.follow(redeem, RedeemedOfferActivity.class);
        List<String> shown = Host.shown(receipt, "Redeemed");
        assertTrue(shown.toString(), shown.containsAll(List.of("Harbor Coffee Co.", "$ 5.00")));
        // The receipt's date starts with today's date in MMM dd, yyyy form.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(date("MMM dd, yyyy", 0))));
        // The balance stays $ 20.00, which is 25 less the 5 used, the same as after the
        // reservation.
        assertTrue(Host.shown(offers(), "$ 20.00").contains("$ 20.00"));
    }

    @Test
    public void redemptionHistoryListsPastRedemptions() {
        OfferDetailsActivity details = details("$ 500.00");  // 402, redeemed five days ago
        tap(details, "Redemption history");
        RedemptionHistory history = Host.follow(details, RedemptionHistory.class);
        // The history row reads the date five days back followed by a fixed time, and tapping that
        // row opens its receipt for $ 10.00.
        String when = date("MMM d, yyyy", -5) + " 2:20 PM";
        assertTrue(Host.shown(history, "$ 10.00").toString(), texts(history).contains(when));
        tap(history, when);
        RedeemedOfferActivity receipt = Host.follow(history, RedeemedOfferActivity.class);
        assertTrue(Host.shown(receipt, "Redeemed").containsAll(List.of("Lakeside Books", "$ 10.00")));
    }

    @Test
    public void nearAGeoOfferANotificationOpensIt() {
        // the device has location, with GPS on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = home();
        Host.menu(home, "Settings");
        SettingsActivity settings = Host.follow(home, SettingsActivity.class);
        Host.idle(500);
        Host.draw(settings);
        // The switch is the second child of the group holding the Location Services label.
        View slider = ((ViewGroup) Host.find(settings.getWindow().getDecorView(), "Location Services").getParent()).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, make one tap on the switch.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 10, 0));
        // Turning it on requests the location permission, which is granted once the request is
        // seen.
        Host.until(() -> shadowOf(settings).getLastRequestedPermission() != null);
        Host.grant(settings);

        // the device is at Ridgeline Sports (offer 403's venue) when the service's alarm goes off
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.4965);
        here.setLongitude(-87.6139);
        // The fix carries 10 m accuracy and the current wall-clock and elapsed times.
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // The next scheduled alarm is fired, and the service job then runs with the intent saved
        // in that alarm's PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        Host.idle(300);
        Host.runJob(GeoOffersService.class, shadowOf(alarm.operation).getSavedIntent());

        Notification note = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Ridgeline Sports".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElseThrow();
        assertEquals("You're near Ridgeline Sports: 20% off game-day gear today!", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        try {
            // Sending the content intent opens the offer. The checked exception from send is
            // rethrown unchecked.
            note.contentIntent.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The details screen starts from the notification rather than from an activity, so no
        // screen is given to follow from.
        OfferDetailsActivity details = Host.follow(null, OfferDetailsActivity.class);
        assertTrue(Host.shown(details, "Show this screen at Ridgeline Sports for 20% off.").contains("Ridgeline Sports"));
        // its view is tracked with the user, the device and the offer as custom dimensions 1 to 3
        assertTrue(GoogleAnalytics.getInstance(details).getHits().toString(), Host.until(() -> GoogleAnalytics.getInstance(details).getHits().stream()
                .anyMatch(hit -> "1001".equals(hit.get("&cd1")) && "403".equals(hit.get("&cd3")))));
    }
}
