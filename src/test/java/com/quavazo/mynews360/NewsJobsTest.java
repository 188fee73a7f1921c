/*
 * Drives the news screens in MN360 mode under Robolectric, each test starting again at
 * HomeActivity. The private helpers build on one another: home waits for the 58° tile so the home
 * blocks are loaded, openCategory taps a block on that screen, openStory taps a headline in the
 * category it opens, and shown, page and body find the reader page on screen inside
 * StoryActivity's pager. Assertions read the texts shown, the intents started, the web view loads
 * Robolectric records, and the requests the server inherited from WithServer received.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** News jobs (MN360 mode), each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest extends WithServer {
    /**
     * Looks for the text anywhere in the screen's window, not only in the content view.
     */
    private static void tap(Activity screen, String text) {
        Host.tap(screen.getWindow().getDecorView(), text);
    }

    private static List<String> texts(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    private static HomeActivity home() {
        HomeActivity home = Host.launch(HomeActivity.class);
        // The tile labelled 58° appears only once home's content has loaded, so later taps find
        // their blocks.
        Host.shown(home, "58°");
        return home;
    }

    private static StoryActivity openStory(String title) {
        // Stories with no block given come from the Local News category.
        return openStory("Local News", title);
    }

    private static StoryActivity openStory(String block, String title) {
        // Each call launches a fresh home screen, so every story is reached from the launcher.
        CategoryBlockActivity category = openCategory(block);
        tap(category, title);
        StoryActivity story = Host.follow(category, StoryActivity.class);
        Host.shown(story, title);
        return story;
    }

    private static CategoryBlockActivity openCategory(String title) {
        HomeActivity home = home();
        tap(home, title);
        return Host.follow(home, CategoryBlockActivity.class);
    }

    @Test
    public void homeBlocksOpenTheirScreens() {
        HomeActivity home = home();
        // Each pair is a block label and the simple class name of the screen its tap must start.
        String[][] blocks = {{"Breaking News", "CategoryBlockActivity"}, {"Photos", "PhotosBlockActivity"},
                {"Videos", "VideoActivity"}, {"58°", "ForcastActivity"}, {"About Us", "WebViewActivity"},
                {"Community", "ListHeaderChildSelectActivity"}, {"Puzzles", "PuzzleActivity"}};
        for (String[] block : blocks) {
            tap(home, block[0]);
            // When a tap starts no screen, assertNotNull fails with the block's label as its
            // message.
            Intent started = Host.next();
            assertNotNull(block[0], started);
            // The simple name is prefixed with the app package so that the fully qualified class
            // name is compared.
            assertEquals(block[0], "com.quavazo.mynews360." + block[1], started.getComponent().getClassName());
        }
    }

    @Test
    public void trendingHeadlineOpensTheStory() {
        HomeActivity home = home();
        assertTrue(Host.shown(home, "Storm knocks out power across downtown").contains("Storm knocks out power across downtown"));
        tap(home, "Storm knocks out power across downtown");
        StoryActivity story = Host.follow(home, StoryActivity.class);
        List<String> shown = Host.shown(story, "Storm knocks out power across downtown");
        assertTrue(shown.toString(), shown.contains("Storm knocks out power across downtown"));
        // The story must have been fetched by its id through publisher/story/get, not only shown
        // from the list.
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("publisher/story/get") && "7001".equals(r.params().get("story_id"))));
    }

    @Test
    public void categoryTabsOverviewAndSubCategoryList() {
        CategoryBlockActivity category = openCategory("Local News");
        List<String> expected = List.of("Government", "Schools", "City council approves harbor budget", "Robotics team heads to state finals");
        // Waits for both tab labels and two overview headlines at once, since they fill
        // separately.
        List<String> overview = Host.shown(category, t -> t.containsAll(expected));
        assertTrue(overview.toString(), overview.containsAll(expected));
        tap(category, "Schools");
        // Both conditions are needed: waiting for the Schools headline alone could end while the
        // old overview is still shown.
        List<String> schools = Host.shown(category, t -> t.contains("School board names new superintendent") && !t.contains("City council approves harbor budget"));
        assertTrue(schools.toString(), schools.contains("School board names new superintendent"));
        assertFalse(schools.toString(), schools.contains("City council approves harbor budget"));
        // The Schools tab asks for its list by category_id 312.
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("category/stories/list") && "312".equals(r.params().get("category_id"))));
    }

    @Test
    public void moreStoriesAtTheBottomAndNewOnesBehindTheButton() {
        CategoryBlockActivity category = openCategory("Breaking News");
        // Waits for story no. 48, then requires no. 47 to be shown and no. 49 not, so the first
        // page of the list ends at no. 48.
        assertTrue(Host.shown(category, "Police and fire briefs no. 48").toString(), texts(category).contains("Police and fire briefs no. 47"));
        assertFalse(texts(category).contains("Police and fire briefs no. 49"));
        // the user scrolls to the bottom, again if the list was still filling (a scroll then is ignored)
        ScrollView scroll = category.findViewById(R.id.itemScrollView);
        assertTrue(Host.until(() -> {
            // Moving up one pixel first makes each following jump to the bottom a real change of
            // position, so every poll produces a new scroll.
            scroll.scrollTo(0, scroll.getScrollY() - 1);
            scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
            return texts(category).contains("Police and fire briefs no. 50");
        }));
        // No. 49 showing with no. 50 means the next page was appended right after the first.
        assertTrue(texts(category).contains("Police and fire briefs no. 49"));
        // the list asks again every 30 s; a story published since then shows behind the "new stories" button
        View button = category.findViewById(R.id.newStoriesButton);
        // Polls in 500 ms steps until the button shows or 100 seconds of wall-clock time pass,
        // more than three 30-second refreshes; a timeout is not failed here but by the tap and
        // assertion below.
        for (long end = System.currentTimeMillis() + 100_000; button.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; )
            Host.idle(500);
        // The new story stays out of the list until the button is tapped.
        assertFalse(texts(category).contains("Water main break closes Front Street"));
        // The button's label has an up arrow, U+2191, on each side.
        tap(category, "\u2191 New Stories Available \u2191");
        assertTrue(Host.shown(category, "Water main break closes Front Street").contains("Water main break closes Front Street"));
    }

    @Test
    public void listHeaderShowsItsChildren() {
        HomeActivity home = home();
        tap(home, "Community");
        ListHeaderChildSelectActivity group = Host.follow(home, ListHeaderChildSelectActivity.class);
        List<String> children = Host.shown(group, t -> t.containsAll(List.of("Contact Us", "Events Calendar")));
        assertTrue(children.toString(), children.containsAll(List.of("Contact Us", "Events Calendar")));
        // a rotation: the screen is made again and holds its blocks once, none restored beside them
        ListHeaderChildSelectActivity turned = group;
        // Fragment count before the rotation, compared after it.
        int blocks = turned.getSupportFragmentManager().getFragments().size();
        turned.recreate();
        // Waits until Host.now no longer gives back the old instance, that is, until the recreated
        // screen exists.
        assertTrue(Host.until(() -> Host.now(turned) != turned));
        group = (ListHeaderChildSelectActivity) Host.now(turned);
        assertTrue(Host.shown(group, t -> t.containsAll(List.of("Contact Us", "Events Calendar"))).contains("Contact Us"));
        // An equal count means the blocks restored from the old instance were not added beside the
        // new ones.
        assertEquals(blocks, group.getSupportFragmentManager().getFragments().size());
        tap(group, "Events Calendar");
        WebViewActivity page = Host.follow(group, WebViewActivity.class);
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wvWebView)).getLastLoadedUrl().endsWith("page/events/"));
    }

    @Test
    public void readAStoryAndSwipeToTheNext() {
        StoryActivity story = openStory("County to repave Lakeshore Drive this summer");
        List<String> shown = page(story, "Dana Writer");
        assertTrue(shown.toString(), shown.containsAll(List.of("County to repave Lakeshore Drive this summer", "Dana Writer")));
        ViewPager pager = story.findViewById(R.id.pager);
        // One step on in the pager must show the next story of the list, the School board story by
        // a different author.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shown = page(story, "Lee Editor");
        assertTrue(shown.toString(), shown.containsAll(List.of("School board names new superintendent", "Lee Editor")));
    }

    @Test
    public void shareSendsTheStoryLink() {
        StoryActivity story = openStory("Robotics team heads to state finals");
        // The share button is taken from the page on screen, not from a neighbouring page the
        // pager also holds.
        shown(story).findViewById(R.id.ivShareBtn).performClick();
        Intent chooser = Host.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Robotics team heads to state finals", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must carry the story's link, recognized by the path news/7005/.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("news/7005/"));
    }

    @Test
    public void listenReadsTheStoryAloud() {
        StoryActivity story = openStory("Robotics team heads to state finals");
        View page = shown(story);
        TextToSpeech tts = null;
        // Finds the fragment whose view is the page on screen, then reads its speech engine by
        // reflection.
        for (androidx.fragment.app.Fragment f : story.getSupportFragmentManager().getFragments())
            if (f.getView() == page)
                tts = tts(f);
        // the engine reports that it is ready
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The play button is clicked only after onInit has reported success, as the engine would
        // do once it is ready.
        page.findViewById(R.id.playbtn).performClick();
        // The engine is copied into a variable that is never reassigned so the lambda can use it;
        // tts is assigned inside the loop.
        TextToSpeech engine = tts;
        // Spoken chunks are joined with spaces because the phrase may be split across several
        // speak calls.
        Host.until(() -> String.join(" ", shadowOf(engine).getSpokenTextList()).contains("robot placed second"));
        assertTrue(shadowOf(tts).getSpokenTextList().toString(), String.join(" ", shadowOf(tts).getSpokenTextList()).contains("robot placed second"));
    }

    private static TextToSpeech tts(Object fragment) {
        try {
            // Reads the private _tts field of StoryReaderFragment; if the field is renamed, the
            // test fails with an AssertionError.
            java.lang.reflect.Field f = StoryReaderFragment.class.getDeclaredField("_tts");
            f.setAccessible(true);
            return (TextToSpeech) f.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void meterRunsOutThenSignInOpensTheStory() {
        // a list no other job reads, so some story in it is unread
        StoryActivity story = openStory("Sports", "Hawks rout Lakeside 35-7");
        ViewPager pager = story.findViewById(R.id.pager);
        // free reads are used up story by story until the paywall shows
        WebView body = null;
        for (int i = 0; i < 5; i++) {
            body = body(story);
            if (shadowOf(body).getLastLoadDataWithBaseURL().data.contains("mts://login"))
                break;
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        // Fails if five swipes never reached the paywall.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("mts://login"));
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mts://login");
        // Idles 300 ms so the sign-in screen has started before it is followed.
        Host.idle(300);
        SignInActivity signIn = Host.follow(story, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.username)).setText("reader@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("reader123");
        signIn.findViewById(R.id.signInButton).performClick();
        // After a successful sign-in the app goes back to a StoryActivity, whose body must then be
        // free of the paywall link.
        StoryActivity again = Host.follow(signIn, StoryActivity.class);
        assertFalse(shadowOf(body(again)).getLastLoadDataWithBaseURL().data.contains("mts://login"));
    }

    /** The page of the reader on screen. */
    private static View shown(StoryActivity story) {
        // The resumed StoryReaderFragment is taken as the page on screen; the first one found is
        // returned.
        for (androidx.fragment.app.Fragment f : story.getSupportFragmentManager().getFragments())
            if (f instanceof StoryReaderFragment && f.isResumed())
                return f.getView();
        // Thrown when no reader fragment is resumed, for example while the pager is still
        // settling.
        throw new AssertionError("no page shown");
    }

    /** The texts of the reader's page on screen, once text is among them. */
    private static List<String> page(StoryActivity story, String text) {
        // shown is looked up again on each poll, because the page on screen can change after a
        // swipe.
        Host.until(() -> Host.texts(shown(story)).contains(text));
        return Host.texts(shown(story));
    }

    /** The story body of the reader's page on screen, once it has loaded. */
    private static WebView body(StoryActivity story) {
        // Waits until the body web view has recorded a loadDataWithBaseURL call, then returns the
        // view of the page on screen at that moment.
        Host.until(() -> shadowOf((WebView) shown(story).findViewById(R.id.wvNewsFragmentBody)).getLastLoadDataWithBaseURL() != null);
        return shown(story).findViewById(R.id.wvNewsFragmentBody);
    }

    @Test
    public void categoryLinkInAStoryOpensTheCategory() {
        HomeActivity home = home();
        tap(home, "Storm knocks out power across downtown");
        StoryActivity story = Host.follow(home, StoryActivity.class);
        WebView body = body(story);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Local News</a>"));
        // Takes the text between the first href=" in the HTML and the quote before Local News; the
        // 6 skips the six characters of href=". For a body holding href="X">Local News, link is X.
        String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">Local News"));
        // Passing the link to the web view client stands for the user tapping it in the story.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link);
        CategoryBlockActivity category = Host.follow(story, CategoryBlockActivity.class);
        List<String> t = Host.shown(category, x -> x.containsAll(List.of("Government", "Schools")));
        assertTrue(t.toString(), t.containsAll(List.of("Government", "Schools")));
    }

    @Test
    public void searchFindsStoriesReadThisSession() {
        CategoryBlockActivity category = openCategory("Local News");
        // The Schools list is opened and its headline waited for, so that its stories have loaded
        // in this session before searching.
        tap(category, "Schools");
        Host.shown(category, "School board names new superintendent");
        tap(category, "Search");
        SearchActivity search = Host.follow(category, SearchActivity.class);
        SearchView query = search.findViewById(R.id.searchView);
        // The true argument submits the query, as pressing search would.
        query.setQuery("superintendent", true);
        assertTrue(texts(search).toString(), Host.shown(search, "School board names new superintendent").contains("School board names new superintendent"));
        query.setQuery("zebra", true);
        // Waits for a text that starts with 0 stories found; only the start is matched, so any
        // text after it is allowed.
        List<String> none = Host.shown(search, t -> t.stream().anyMatch(x -> x.startsWith("0 stories found")));
        assertTrue(none.toString(), none.stream().anyMatch(t -> t.startsWith("0 stories found")));
    }

    @Test
    public void customPageOpensInTheApp() {
        HomeActivity home = home();
        tap(home, "About Us");
        WebViewActivity page = Host.follow(home, WebViewActivity.class);
        // The About Us page is loaded as a URL under the server's base URL, not as data.
        assertEquals(server.baseUrl() + "cms/page/about/", shadowOf((WebView) page.findViewById(R.id.wvWebView)).getLastLoadedUrl());
    }

    @Test
    public void puzzlesLoadTheirPage() {
        HomeActivity home = home();
        tap(home, "Puzzles");
        PuzzleActivity puzzles = Host.follow(home, PuzzleActivity.class);
        // The puzzles page is loaded as data with a base URL, so its HTML is checked rather than a
        // URL.
        assertTrue(shadowOf((WebView) puzzles.findViewById(R.id.puzzleWV)).getLastLoadDataWithBaseURL().data.contains("Puzzles"));
    }
}
