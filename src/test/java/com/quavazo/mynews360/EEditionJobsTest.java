/*
 * Runs e-edition jobs from the launcher against the test server. These are: opening today's Harbor
 * Daily after signing in, turning pages, zooming, following page links, the interstitial ad, the
 * calendar, the gallery, the stories list, and reading a preloaded edition after the server stops.
 * Each test starts from home(), which signs out any account left by an earlier test in the same
 * JVM. Most tests then go through openDaily, which signs the subscriber in and waits until the
 * first page image is loaded. The helpers find page views through the pager's fragment tags and
 * check the server's request log through received.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.quavazo.mynews360.api.Link;
import com.quavazo.mynews360.logic.Downloader;
import com.quavazo.mynews360.logic.EEditionPageImageView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hirondelle.date4j.DateTime;

/** E-edition jobs and the e-edition's interstitial ad (MN360 mode), each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class EEditionJobsTest extends WithServer {
    /**
     * Year, month and day digits with no separators, the date part of the page ids that pageId
     * builds.
     */
    private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Taps the view showing text (or the block around it that takes clicks). */
    private static void tap(Activity screen, String text) {
        // Searches the whole window, so the first visible match in layout order anywhere on the
        // screen is the one tapped.
        Host.tap(screen.getWindow().getDecorView(), text);
    }

    /** A finger tap on the window where text shows, scrolled into view first as the user would. */
    private static void press(Activity screen, String text) {
        // Host.find returns null for text that is not visible, which would throw below; callers
        // wait for the text first.
        View v = Host.find(screen.getWindow().getDecorView(), text);
        // The immediate flag makes the scrolling parents move at once, so the window position read
        // next is the scrolled one.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch goes to the window at the view's centre, so whatever view lies on top there
        // receives it, as with a finger.
        touch(screen.getWindow().getDecorView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger tap at (x, y) of view, then the double-tap timeout passes. */
    private static void touch(View view, float x, float y) {
        // Both events share one down time and the up comes 40 ms after the down, a short tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper 400 ms lets the double-tap timeout run out, so a single tap
        // held back for a possible second tap is confirmed; Host.idle then runs what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.idle(100);
    }

    private static List<String> texts(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    /**
     * Unlike Host.until, this draws the window each round, because page images render only when
     * drawn, and it throws with the screen's texts after 20 s instead of returning false.
     */
    private static void waitFor(Activity screen, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; screen shows " + texts(screen));
            Host.draw(screen);
            Host.idle(100);
        }
    }

    /** The home screen, signed out (an earlier test in this JVM may have signed in). */
    private static HomeActivity home() {
        HomeActivity home = Host.launch(HomeActivity.class);
        View signOut = Host.find(home.getWindow().getDecorView(), "Sign Out");
        // Sign Out is found only while an account is signed in. After signing out, the next
        // started activity is cast to HomeActivity, so the app must start the home screen then.
        if (signOut != null) {
            home.findViewById(R.id.mainMenuButton).performClick();
            signOut.performClick();
            home = (HomeActivity) Host.start(Host.next());
        }
        return home;
    }

    private static void signIn(Activity from, String email, String password) {
        // Tapping a subscriber-only item must lead to the sign-in screen; Host.follow fails after
        // 30 s if it never opens.
        SignInActivity signIn = Host.follow(from, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.username)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        // The click returns at once; callers follow or wait for whatever screen the sign-in leads
        // to.
        signIn.findViewById(R.id.signInButton).performClick();
    }

    /** Today's Harbor Daily, opened from its home block by the subscriber, first page shown, tips dismissed. */
    private static EEditionReaderActivity openDaily(HomeActivity home) {
        tap(home, "The Harbor Daily");
        signIn(home, "reader@example.com", "reader123");
        EEditionReaderActivity reader = Host.follow(home, EEditionReaderActivity.class);
        // The page fragment can exist before its image loads, so both the view and isImageLoaded
        // are checked.
        waitFor(reader, "the first page", () -> page(reader, 0) != null && page(reader, 0).isImageLoaded());
        // Dismisses the tips overlay. The loop below then takes queued activity starts off the
        // queue without starting them, so later Host.next() checks see only what the test itself
        // triggers.
        reader.findViewById(R.id.tipsOverlayBg).performClick();
        while (Host.next() != null)  // the first-run tips
            Host.idle(50);
        return reader;
    }

    /** The page view of the pager's item position once it shows a page. */
    private static EEditionPageImageView page(EEditionReaderActivity reader, int position) {
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which equals
        // the position with the default ids.
        EEditionPageFragment fragment = (EEditionPageFragment) reader.getSupportFragmentManager().findFragmentByTag("f" + position);
        if (fragment == null || fragment.getView() == null)
            return null;
        EEditionPageImageView pdf = fragment.getView().findViewById(R.id.pdfView);
        // A page shows either its PDF view or its JPEG view; the PDF view is taken when visible,
        // else the JPEG view.
        return pdf.getVisibility() == View.VISIBLE ? pdf : fragment.getView().findViewById(R.id.jpegView);
    }

    private static int currentPage(EEditionReaderActivity reader) {
        return ((ViewPager2) reader.findViewById(R.id.pagesViewPager)).getCurrentItem();
    }

    private static void tapLink(EEditionReaderActivity reader, int type, String target) {
        // Taps the first link on the current page whose type matches and whose target starts or
        // ends with target, so a partial target such as 102 or ed-4 matches.
        EEditionPageImageView page = page(reader, currentPage(reader));
        for (Link link : page.getPageLinks())
            if (link.getType() == type && (link.getTarget().startsWith(target) || link.getTarget().endsWith(target))) {
                RectF box = page.getRectangle(link);
                // The link's box must lie inside the page view, or the touch at its centre would
                // land off the page.
                assertTrue(box + " is off the page", new RectF(0, 0, page.getWidth(), page.getHeight()).contains(box));
                touch(page, box.centerX(), box.centerY());
                return;
            }
        throw new AssertionError("No link to " + target);
    }

    /**
     * The base, a dash and the date daysAgo days before today; pageId("101", 1) is 101, a dash and
     * yesterday in yyyyMMdd.
     */
    private static String pageId(String base, int daysAgo) {
        return base + "-" + PAGE_DATE.format(LocalDate.now().minusDays(daysAgo));
    }

    private boolean received(String path, String key, String value) {
        // True if any request logged so far by the server had the mynews root, this path, and the
        // parameter key equal to value.
        return server.received().stream().anyMatch(r -> r.root().equals("mynews") && r.path().equals(path) && value.equals(r.params().get(key)));
    }

    @Test
    public void overviewHeadlinesOnHomeOpenForASubscriber() {
        HomeActivity home = home();
        List<String> overview = List.of("The Harbor Daily", "Harbor budget passes, adds patrol boats",
                "Storm cleanup continues downtown", "New superintendent starts in July", "Lakeshore Weekly", "Farmers market turns twenty");
        // Host.shown waits up to 20 s for all six texts; on failure the message shows the screen's
        // texts at the time of the assertion.
        assertTrue(texts(home).toString(), Host.shown(home, t -> t.containsAll(overview)).containsAll(overview));
        // The lead photo can become visible after the texts, so its visibility is polled.
        assertTrue(Host.until(() -> home.findViewById(R.id.storyimage).getVisibility() == View.VISIBLE));  // the lead story's photo
        tap(home, "New superintendent starts in July");
        // Tapping the story leads through sign-in before StoryActivity opens.
        signIn(home, "reader@example.com", "reader123");
        StoryActivity story = Host.follow(home, StoryActivity.class);
        assertTrue(texts(story).toString(), Host.shown(story, "New superintendent starts in July").contains("New superintendent starts in July"));
    }

    @Test
    public void eEditionOpensOnlyForASubscriber() {
        HomeActivity home = home();
        tap(home, "The Harbor Daily");
        // This account signs in but has no subscription, so the reader must not open: the dialog
        // shows the refusal and no activity start is queued.
        signIn(home, "fan@example.com", "fan12345");
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You do not have a subscription to this publication",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.next());

        // A fresh home() signs the account without a subscription out before the subscriber opens
        // the edition; A and B are the section tabs.
        EEditionReaderActivity reader = openDaily(home());
        assertTrue(texts(reader).toString(), texts(reader).containsAll(List.of("A", "B")));
    }

    @Test
    public void pagesTurnZoomAndFollowTheirLinks() {
        EEditionReaderActivity reader = openDaily(home());
        EEditionPageImageView first = page(reader, 0);
        // the PDF page (612 x 792 points) rendered at 4x, not the 612 x 792 JPEG
        assertEquals(2448, first.getSWidth());
        assertEquals(3168, first.getSHeight());
        // Page 101 of today was requested from the server as the first page's PDF.
        assertTrue(received("FullSection", "page", pageId("101", 0)));

        // A link of type 0 and one of type 3 are tapped; neither may queue an activity start or
        // turn the page.
        tapLink(reader, 0, "example.com/harbor-daily");
        tapLink(reader, 3, "news@example.com");
        assertNull(Host.next());
        assertEquals(0, currentPage(reader));

        // A type 1 link to page 102 turns the pager to position 1.
        tapLink(reader, 1, "102");
        assertEquals(1, currentPage(reader));
        waitFor(reader, "page 102", () -> page(reader, 1) != null && page(reader, 1).isImageLoaded());
        EEditionPageImageView second = page(reader, 1);
        float scale = second.getScale();
        // The scale before the double tap is the reference: the zoom must grow it by more than
        // half. The two down and up pairs are 100 ms apart on one point.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {  // a double tap
            second.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 200, 300, 0));
            second.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 40, MotionEvent.ACTION_UP, 200, 300, 0));
        }
        waitFor(reader, "the zoom", () -> second.getScale() > scale * 1.5f);

        View right = reader.findViewById(R.id.rightPageChangeBar);
        // A touch near the top of the right bar turns to the next page; page 103 is the first page
        // of section B, so tab B becomes selected.
        touch(right, right.getWidth() / 2f, 10);
        assertEquals(2, currentPage(reader));
        assertEquals("B", ((TabLayout) reader.findViewById(R.id.sectionTabLayout)).getTabAt(1).getText());
        assertTrue(((TabLayout) reader.findViewById(R.id.sectionTabLayout)).getTabAt(1).isSelected());

        waitFor(reader, "page 103", () -> page(reader, 2) != null && page(reader, 2).isImageLoaded());
        // A type 2 link opens its story in StoryActivity.
        tapLink(reader, 2, "ed-4");
        StoryActivity story = Host.follow(reader, StoryActivity.class);
        assertTrue(texts(story).toString(), Host.shown(story, "Hawks stay unbeaten").contains("Hawks stay unbeaten"));
    }

    @Test
    public void anInterstitialAdFollowsEveryThirdPage() {
        EEditionReaderActivity reader = openDaily(home());
        ((ViewPager2) reader.findViewById(R.id.pagesViewPager)).setCurrentItem(3);  // a swipe on from page 103
        // The ad shows at position 3, after the three pages 101 to 103, and the pager stays there.
        waitFor(reader, "the ad after page 103", () -> texts(reader).contains("Ad"));
        assertEquals(3, currentPage(reader));
    }

    @Test
    public void calendarOpensAnotherEditionButNotADayWithoutOne() {
        EEditionReaderActivity reader = openDaily(home());
        reader.findViewById(R.id.calendarBtn).performClick();
        // The calendar fragment is added after the click, so it is polled before use.
        Host.until(() -> reader.getSupportFragmentManager().findFragmentById(R.id.caldroid) != null);
        CaldroidFragment calendar = (CaldroidFragment) reader.getSupportFragmentManager().findFragmentById(R.id.caldroid);
        assertNotNull(calendar);

        LocalDate tomorrow = LocalDate.now().plusDays(1), yesterday = LocalDate.now().minusDays(1);
        // Tomorrow has no edition yet, so picking it starts nothing.
        pick(reader, calendar, tomorrow);  // no edition yet
        assertNull(Host.next());
        // On the first day of a month, yesterday is in the previous month's grid, so the calendar
        // steps back one month first.
        if (yesterday.getMonthValue() != LocalDate.now().getMonthValue()) {
            calendar.getLeftArrowButton().performClick();
            Host.idle(300);
        }
        pick(reader, calendar, yesterday);
        // Picking a day that has an edition starts a new reader activity instead of reloading this
        // one.
        Intent started = Host.next();
        assertEquals(EEditionReaderActivity.class.getName(), started.getComponent().getClassName());
        EEditionReaderActivity other = (EEditionReaderActivity) Host.start(started);
        waitFor(other, "yesterday's first page", () -> page(other, 0) != null && page(other, 0).isImageLoaded());
        // The new reader asked for yesterday's publication data by its MM/dd/yyyy run date and
        // fetched yesterday's page 101.
        assertTrue(received("publication/data/get", "rundate", yesterday.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))));
        assertTrue(received("FullSection", "page", pageId("101", 1)));
    }

    /** Taps a day in the calendar's current month grid. */
    private static void pick(Activity screen, CaldroidFragment calendar, LocalDate day) {
        // Caldroid's month pager cycles through NUMBER_OF_PAGES fragments, so the current item
        // modulo that count gives the fragment that shows the current month.
        int month = calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
        GridView grid = calendar.getFragments().get(month).getGridView();
        List<DateTime> days = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
        // The grid's dates are date4j DateTimes at midnight, so the LocalDate is rebuilt the same
        // way for indexOf to match.
        int i = days.indexOf(new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 0, 0, 0, 0));
        assertTrue(day + " not in " + days, i >= 0);
        // The cell is taken as the grid child at the same index, so every cell must be a child of
        // the grid.
        grid.performItemClick(grid.getChildAt(i), i, i);
        Host.idle(300);
    }

    @Test
    public void galleryShowsThumbnailsAndJumpsToAPage() {
        EEditionReaderActivity reader = openDaily(home());
        reader.findViewById(R.id.galleryBtn).performClick();
        GalleryActivity gallery = Host.follow(reader, GalleryActivity.class);
        ViewGroup sections = gallery.findViewById(R.id.sectionWrapper);
        // Two sections: A with two page tiles and B with one, each drawing its thumbnail.
        waitFor(gallery, "three thumbnails", () -> sections.getChildCount() == 2 && thumbnails(sections, 0) == 2 && thumbnails(sections, 1) == 1);
        assertTrue(texts(gallery).toString(), texts(gallery).containsAll(List.of("A", "B")));
        ((ViewGroup) sections.getChildAt(1).findViewById(R.id.pagesWrapper)).getChildAt(0).performClick();
        Host.idle(300);
        EEditionReaderActivity atPage = Host.follow(gallery, EEditionReaderActivity.class);
        waitFor(atPage, "page 103", () -> page(atPage, 2) != null && page(atPage, 2).isImageLoaded());
        assertEquals(2, currentPage(atPage));
    }

    /** The page tiles of a gallery section that draw a thumbnail. */
    private static int thumbnails(ViewGroup sections, int section) {
        // Draws each tile's image into a Canvas that only records a call to drawBitmap(Bitmap,
        // Matrix, Paint); a tile drawn by another drawBitmap overload is not counted.
        ViewGroup pages = sections.getChildAt(section).findViewById(R.id.pagesWrapper);
        int shown = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            // A one-element array, because the anonymous Canvas can only change state it captured
            // as effectively final.
            boolean[] drawn = {false};
            pages.getChildAt(i).findViewById(R.id.image).draw(new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                    drawn[0] = true;
                }
            });
            shown += drawn[0] ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void storiesListOpensAStory() {
        EEditionReaderActivity reader = openDaily(home());
        reader.findViewById(R.id.storiesBtn).performClick();
        MyNewsLegacyActivity stories = Host.follow(reader, MyNewsLegacyActivity.class);
        // The story list loads after the screen opens, so the test waits for one of its headlines
        // first.
        waitFor(stories, "the stories", () -> texts(stories).contains("Storm cleanup continues downtown"));
        assertTrue(texts(stories).toString(), texts(stories).containsAll(List.of("A", "B", "Harbor budget passes, adds patrol boats")));
        // press sends a touch at the row's position after scrolling it into view, rather than
        // calling click listeners as Host.tap does.
        press(stories, "Storm cleanup continues downtown");
        StoryActivity story = Host.follow(stories, StoryActivity.class);
        assertTrue(texts(story).toString(), Host.shown(story, "Storm cleanup continues downtown").contains("Storm cleanup continues downtown"));
    }

    @Test
    public void preloadedEditionOpensWithTheServerDown() {
        HomeActivity home = home();
        openDaily(home);
        // the preloader fetches every page's thumbnail and each section's first PDF
        waitFor(home, "the preload", () -> received("FullSection", "page", pageId("103", 0))
                && !ReflectionHelpers.<Map<?, ?>>getStaticField(Downloader.class, "_downloaders").containsKey("eEditionPreload"));
        // The wait above ends once page 103 was fetched and the preload downloader has left
        // Downloader's static _downloaders map. With the server stopped, anything the reader shows
        // next must come from the preload.
        server.stop();
        server = null;

        // No sign-in this time; the session from openDaily carries over.
        tap(home, "The Harbor Daily");
        EEditionReaderActivity reader = Host.follow(home, EEditionReaderActivity.class);
        ((TabLayout) reader.findViewById(R.id.sectionTabLayout)).getTabAt(1).select();
        waitFor(reader, "page 103 offline", () -> page(reader, 2) != null && page(reader, 2).isImageLoaded());
        // A width of 2448 means the preloaded PDF was rendered at 4x, not the 612-wide JPEG.
        assertEquals(2448, page(reader, 2).getSWidth());
    }
}
