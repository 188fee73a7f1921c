/*
 * Exercises settings, first-run tips, the hidden diagnostics screen, ad slots and analytics in
 * MN360 mode, all driven from HomeActivity against the test server. home launches and waits for
 * the weather reading, so later steps see a loaded start screen. settings opens Settings from the
 * side menu and draws it; story opens a known headline and waits for its WebView body. Touches go
 * through slide, which lays out the slider's activity, taps it, then lets time pass for the change
 * to take effect. info reaches the diagnostics screen by clicking the version label ten times.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.logic.ToggleSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Settings, tips, diagnostics, ads and analytics jobs (MN360 mode), each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends WithServer {
    private static HomeActivity home() {
        HomeActivity home = Host.launch(HomeActivity.class);
        // Waiting for the temperature shows the start screen has loaded its data from the server.
        Host.shown(home, "58°");
        return home;
    }

    /** Opens the side menu and its Settings row. */
    private static SettingsActivity settings(MyNewsActivity from) {
        Host.menu(from, "Settings");
        SettingsActivity settings = Host.follow(from, SettingsActivity.class);
        // Drawn here so later touches land within the views' bounds.
        Host.draw(settings);
        return settings;
    }

    /** A finger's tap on a slider. */
    private static void slide(ToggleSlider slider) {
        Host.draw((Activity) slider.getContext());
        long now = SystemClock.uptimeMillis();
        // The touch at (5, 5) falls inside the drawn slider; after the tap, 400 ms of idle time
        // let the toggle's change and any request it starts settle.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle(400);
    }

    /** The slider of the settings row showing label. */
    private static ToggleSlider row(SettingsActivity settings, String label) {
        // Searches only under the push settings list, so a label such as Breaking News resolves to
        // its push row; the slider shares the label's parent.
        return ((View) Host.find(settings.findViewById(R.id.pushSettingsInd), label).getParent()).findViewById(R.id.slider);
    }

    private static StoryActivity story(HomeActivity home) {
        Host.tap(home.getWindow().getDecorView(), "Storm knocks out power across downtown");
        StoryActivity story = Host.follow(home, StoryActivity.class);
        Host.shown(story, "Storm knocks out power across downtown");
        // The story text arrives through loadDataWithBaseURL, so waiting for it means the body and
        // its settings are in place.
        Host.until(() -> shadowOf(body(story)).getLastLoadDataWithBaseURL() != null);
        return story;
    }

    /** The story body on screen. */
    private static WebView body(StoryActivity story) {
        // The reader can hold fragments for neighbouring stories; only the resumed one is on
        // screen, and having none throws.
        for (Fragment f : story.getSupportFragmentManager().getFragments())
            if (f instanceof StoryReaderFragment && f.isResumed())
                return f.getView().findViewById(R.id.wvNewsFragmentBody);
        throw new AssertionError("no page shown");
    }

    /**
     * Depth-first search collecting every PublisherAdView in the tree; the children of an ad view
     * are not searched.
     */
    private static List<PublisherAdView> ads(View v, List<PublisherAdView> found) {
        if (v instanceof PublisherAdView)
            found.add((PublisherAdView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                ads(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    private static InfoActivity info() {
        SettingsActivity settings = settings(home());
        // Ten clicks on the version label open the hidden info screen.
        for (int i = 0; i < 10; i++)
            settings.findViewById(R.id.appversion).performClick();
        return Host.follow(settings, InfoActivity.class);
    }

    @Test
    public void settingsAreKeptAndApplied() {
        HomeActivity home = home();
        SettingsActivity settings = settings(home);
        ((Spinner) settings.findViewById(R.id.storyReaderTextSize)).setSelection(2);
        Host.idle(300);
        // The preload state is read before flipping, so only its change is asserted, whatever it
        // started as.
        boolean preload = ((ToggleSlider) settings.findViewById(R.id.preloadEedition)).isOn();
        slide(settings.findViewById(R.id.preloadEedition));
        slide(settings.findViewById(R.id.noteOkayed));
        slide(row(settings, "Breaking News"));
        Host.tap(settings.getWindow().getDecorView(), "Reset Tips");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.shown(settings, "Tips will show again.").contains("Tips will show again."));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.mynews", 0).getBoolean("firstrun", false));

        // Settings opened anew must show every change kept: Large text, flipped preload,
        // notifications on, Breaking News off and Severe Weather still on.
        SettingsActivity again = settings(settings);
        assertTrue(Host.texts(again.findViewById(R.id.storyReaderTextSize)).contains("Large"));
        assertNotEquals(preload, ((ToggleSlider) again.findViewById(R.id.preloadEedition)).isOn());
        assertTrue(((ToggleSlider) again.findViewById(R.id.noteOkayed)).isOn());
        assertFalse(row(again, "Breaking News").isOn());
        assertTrue(row(again, "Severe Weather").isOn());
        // The text size choice is applied to stories: the resumed story body's default font size
        // is 20.
        assertEquals(20, body(story(home)).getSettings().getDefaultFontSize());
    }

    @Test
    public void firstRunTipsShowOnce() {
        // a fresh start: nothing in this process has shown the tips yet
        MyNewsActivity._tipsShown = false;
        Intent started = null;
        home();
        // Host.next drains the started intents; the tips intent is kept so it can be started by
        // hand.
        for (Intent i = Host.next(); i != null; i = Host.next())
            if (i.getComponent().getClassName().equals(TipsDialogActivity.class.getName()))
                started = i;
        assertNotNull(started);
        TipsDialogActivity tips = (TipsDialogActivity) Host.start(started);
        String[][] pages = {{"Next", "Welcome! Your local news, e-edition, weather and more, all in one place."},
                {"Got it", "Open the menu to choose sections and change your settings."}};
        for (String[] page : pages) {
            // Each page shows only its own button; the tip text is the image's content
            // description, and ViewPager2 tags each page fragment as "f" plus its item id, here
            // the current position.
            assertEquals(List.of(page[0]), Host.shown(tips, t -> t.equals(List.of(page[0]))));
            int at = ((ViewPager2) tips.findViewById(R.id.tipsPager)).getCurrentItem();
            View tip = tips.getSupportFragmentManager().findFragmentByTag("f" + at).getView();
            assertEquals(page[1], tip.findViewById(R.id.tipImage).getContentDescription());
            Host.tap(tips.getWindow().getDecorView(), page[0]);
        }
        // The last page offers Skip and Enable Notifications; Skip closes the tips without
        // enabling anything.
        assertEquals(List.of("Skip", "Enable Notifications"), Host.shown(tips, t -> t.equals(List.of("Skip", "Enable Notifications"))));
        Host.tap(tips.getWindow().getDecorView(), "Skip");
        assertTrue(tips.isFinishing());

        // A second launch in the same process must start no tips activity.
        home();
        for (Intent i = Host.next(); i != null; i = Host.next())
            assertNotEquals(TipsDialogActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void hiddenDiagnosticsShowTheirInfoAndKeepActionsBehindThePin() {
        InfoActivity info = info();
        // Waits until the beacon info text has appeared, then checks the action buttons and the
        // device info.
        List<String> shown = Host.shown(info, t -> t.stream().anyMatch(x -> x.contains("Beacon Info-")));
        assertTrue(shown.toString(), shown.containsAll(List.of("Email this info", "Enable Disc Logs", "Clear Disc Logs", "Switch servers")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Device Info-")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("Beacon Info-")));
        Host.tap(info.getWindow().getDecorView(), "Switch servers");
        // Switch servers is gated behind a PIN dialog.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertTrue(Host.texts(pin.getWindow().getDecorView()).contains("This feature is password protected."));
    }

    @Test
    public void wrongPinIsRefused() {
        InfoActivity info = info();
        // The stored server URLs are captured before the wrong PIN is tried, to prove they stay
        // unchanged.
        Map<String, ?> urls = RuntimeEnvironment.getApplication().getSharedPreferences("Urls", 0).getAll();
        Host.tap(info.getWindow().getDecorView(), "Switch servers");
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // The PIN field is the first EditText found depth-first in the dialog.
        EditText code = find(pin.getWindow().getDecorView());
        code.setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused PIN clears the field, while the dialog stays open and the info screen stays
        // up.
        assertTrue(Host.until(() -> code.getText().length() == 0));
        assertTrue(pin.isShowing());
        assertFalse(info.isFinishing());
        assertEquals(urls, RuntimeEnvironment.getApplication().getSharedPreferences("Urls", 0).getAll());
    }

    /**
     * Depth-first, returning the first EditText found, or null when the tree has none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    @Test
    public void adSlotsComeFromThePortalAdSettings() {
        HomeActivity home = home();
        // the footer banner shows once its slot has loaded: a 50 dp placeholder here
        ViewGroup footer = home.findViewById(R.id.rightSideFooterAdWrapper);
        // The footer's first child is the banner, and its ad unit comes from the ad settings the
        // server returns.
        PublisherAdView banner = (PublisherAdView) footer.getChildAt(0);
        assertEquals("/6499/example/banner", banner.getAdUnitId());
        assertTrue(Host.until(() -> footer.getVisibility() == View.VISIBLE && footer.getHeight() > 0));
        assertEquals(List.of("Ad"), Host.texts(footer));
        // Pixels are turned into dp by dividing by density and rounding: for example 100 px at
        // density 2.0 gives 50.
        assertEquals(50, Math.round(footer.getHeight() / home.getResources().getDisplayMetrics().density));
        // the story page defines the in-story GPT slot
        String html = shadowOf(body(story(home))).getLastLoadDataWithBaseURL().data;
        // The story HTML defines a 300 by 250 slot for the in-story unit in the element
        // newsInsert1.
        assertTrue(html, html.contains("googletag.defineSlot('/6499/example/story-block', [300, 250], 'newsInsert1')"));
        // in the feed of four stories, one slot after the third, showing its placeholder
        Host.tap(home.getWindow().getDecorView(), "Sports");
        CategoryBlockActivity sports = Host.follow(home, CategoryBlockActivity.class);
        List<PublisherAdView> inline = new ArrayList<>();
        // The list is rebuilt on every poll so it holds only inline ads from the latest tree; the
        // feed must then hold exactly one.
        Host.until(() -> {
            inline.clear();
            for (PublisherAdView ad : ads(sports.getWindow().getDecorView(), new ArrayList<>()))
                if ("/6499/example/inline".equals(ad.getAdUnitId()))
                    inline.add(ad);
            return !inline.isEmpty();
        });
        assertEquals(1, inline.size());
        assertTrue(Host.until(() -> Host.texts(inline.get(0)).equals(List.of("Ad"))));
        // the banner loads again after the portal's rotation interval (30 s, longer than one Host.until)
        BooleanSupplier rotated = () -> footer.getChildAt(0) != banner && Host.texts(footer).equals(List.of("Ad"));
        assertTrue(Host.until(rotated) || Host.until(rotated));
    }

    @Test
    public void screenViewsAndCrashKeysAreReported() {
        HomeActivity home = home();
        settings(home);
        // the 360 tracker and the publisher's, whose id comes from the portal's custom config
        List<Map<String, String>> views = List.of(Map.of("&tid", "UA-32025052-1", "&t", "screenview", "&cd", "SettingsView"),
                Map.of("&tid", "UA-00000000-2", "&t", "screenview", "&cd", "SettingsView"));
        // Both trackers must log a SettingsView screen view; hits are compared as maps of their
        // hit parameters.
        boolean seen = Host.until(() -> GoogleAnalytics.getInstance(home).getHits().containsAll(views));
        assertTrue(GoogleAnalytics.getInstance(home).getHits().toString(), seen);
        // LastPage names the last screen shown, and DeviceId only has to be set.
        assertEquals("SettingsView", FirebaseCrashlytics.getInstance().getCustomKeys().get("LastPage"));
        assertNotNull(FirebaseCrashlytics.getInstance().getCustomKeys().get("DeviceId"));
        story(home);
        // The story opened by story() is marked read under id 7001, and the 360 tracker logs a
        // StoryReader screen view.
        assertTrue(MyNewsApp.isStoryRead(7001));
        assertTrue(GoogleAnalytics.getInstance(home).getHits().contains(Map.of("&tid", "UA-32025052-1", "&t", "screenview", "&cd", "StoryReader")));
    }
}
