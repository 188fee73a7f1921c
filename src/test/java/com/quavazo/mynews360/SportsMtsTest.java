package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

/** Sports jobs J16-J22 and J27 from the MTS start (issue 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class SportsMtsTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /** The screen's texts once it shows text (within 10 s). */
    private static List<String> shown(Activity a, String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (!texts(a).contains(text) && System.currentTimeMillis() < end)
            Host.idle(100);
        return texts(a);
    }

    /** Opens the side menu and taps the row with that label. */
    private static void menu(MyNewsActivity from, String row) {
        from.findViewById(R.id.mainMenuButton).performClick();
        Host.idle(100);
        tap(from._menuFrag.getView(), row);
    }

    /** Taps the visible view showing that text. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("No '" + text + "' in " + Host.texts(root));
        // As a touch would: the nearest clickable view, list row, or (block rows) view taking the touch
        for (View row = v; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.hasOnClickListeners()) {
                row.performClick();
                break;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            if (row.dispatchTouchEvent(down)) {
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            }
        }
        Host.idle(300);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static <T extends Activity> T open(MyNewsActivity from, String row, Class<T> screen) {
        menu(from, row);
        T next = Host.follow(from, screen);
        Host.idle(1500);
        return next;
    }

    /** The start screen, signed out; signed in as email when it is given. */
    private static MyNewsActivity start(String email, String password) {
        MyNewsActivity start = Host.launch(MtsNewsActivity.class);
        if (find(start._menuFrag.getView(), "Sign Out") != null) {
            menu(start, "Sign Out");
            start = Host.follow(null, MtsNewsActivity.class);
        }
        if (email == null)
            return start;
        SignInActivity in = open(start, "Sign In", SignInActivity.class);
        ((EditText) in.findViewById(R.id.username)).setText(email);
        ((EditText) in.findViewById(R.id.password)).setText(password);
        in.findViewById(R.id.signInButton).performClick();
        MyNewsActivity back = Host.follow(in, MtsNewsActivity.class);
        Host.idle(1000);
        return back;
    }

    private boolean asked(String path, String key, String value) {
        return server.received().stream().anyMatch(r -> r.path().equals(path) && value.equalsIgnoreCase(r.params().get(key)));
    }

    @Test
    public void sportsNewsFeedAndAStoryFromIt() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        String title = "Hawks open basketball season with win over Pine Hollow";
        assertTrue(shown(news, title).toString(), texts(news).contains("Storm knocks out power across downtown"));
        tap(news.getWindow().getDecorView(), title);
        StoryActivity story = Host.follow(news, StoryActivity.class);
        assertTrue(shown(story, title).toString(), texts(story).contains(title));
    }

    @Test
    public void scoresAndTheRealTimeScoresInvitation() {
        ScoresActivity scores = open(start(null, null), "Scores", ScoresActivity.class);
        List<String> t = texts(scores);
        int game = t.indexOf("Lakeside Lakers");
        assertTrue(t.toString(), game > 0 && t.subList(game - 1, game + 3).equals(List.of("Harbor View Hawks", "Lakeside Lakers", "35", "7")));
        tap(scores.getWindow().getDecorView(), "Sign in to get real-time scores for your teams.");
        Host.follow(scores, SignInActivity.class).onBackPressed();
    }

    @Test
    public void schedulesAndAnEventsDetails() {
        SchedulesActivity schedules = open(start(null, null), "Schedules", SchedulesActivity.class);
        List<String> t = texts(schedules);
        assertTrue(t.toString(), t.contains("TBA") && !t.contains("F") && asked("portal/events/page", "desc", "False"));
        System.out.println("SCHED " + t);
        tap(schedules.getWindow().getDecorView(), "TBA");
        EventDetailsActivity event = Host.follow(schedules, EventDetailsActivity.class);
        Host.idle(1000);
        String page = shadowOf((WebView) event.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("value='5007'") && page.contains("js/widgets/main.js"));
    }

    @Test
    public void findASchoolByBrowsingAndByPhrase() {
        FindTeamsActivity find = open(start(null, null), "Find Teams", FindTeamsActivity.class);
        assertTrue(texts(find).toString(), texts(find).containsAll(List.of("Harbor View", "Ridgeline", "Pine Hollow", "Lakeside")));
        EditText phrase = find.findViewById(R.id.etSearchPhrase);
        phrase.setText("zzz");
        Host.idle(2500);
        assertTrue(texts(find).toString(), texts(find).contains("No teams were found."));
        phrase.setText("Lakers");
        Host.idle(2500);
        assertTrue(texts(find).toString(), texts(find).contains("Lakeside") && !texts(find).contains("Ridgeline"));
        tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity teams = Host.follow(find, MyTeamsActivity.class);
        Host.idle(1500);
        assertTrue(texts(teams).toString(), texts(teams).contains("Lakeside Lakers"));
    }

    @Test
    public void followAndUnfollowATeam() {
        FindTeamsActivity find = open(start("fan@example.com", "fan12345"), "Find Teams", FindTeamsActivity.class);
        tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity school = Host.follow(find, MyTeamsActivity.class);
        Host.idle(1500);
        System.out.println("SCHOOL " + texts(school));
        tap(school.findViewById(R.id.tvFollowText).getRootView(), "Follow");
        Host.idle(1000);
        assertTrue(asked("user/follow/team", "t", "14"));
        MyTeamsActivity mine = open(school, "My Teams", MyTeamsActivity.class);
        assertTrue(texts(mine).toString(), texts(mine).contains("Lakeside Lakers"));
        mine.findViewById(R.id.ivFanImage).performClick();
        Host.idle(1000);
        assertTrue(asked("user/unfollow/team", "t", "14"));
    }

    @Test
    public void aSchoolsTeamsAndMyTeams() {
        MyTeamsActivity mine = open(start("reader@example.com", "reader123"), "My Teams", MyTeamsActivity.class);
        assertEquals(List.of("Harbor View Hawks", "Varsity Football", "Harbor View Hawks", "Varsity Volleyball"),
                Host.texts(mine.findViewById(R.id.ralmvTeamSearchList)));
    }

    @Test
    public void theSportFilter() {
        MyNewsActivity start = start(null, null);
        menu(start, "Sport: All Sports");
        tap(start._menuFrag.getView(), "Volleyball");
        MtsNewsActivity news = Host.follow(null, MtsNewsActivity.class);
        Host.idle(1500);
        List<String> t = texts(news);
        System.out.println("FILTER " + t);
        assertTrue(t.toString(), t.contains("Harbor View volleyball beats Ridgeline in four sets") && !t.contains("Hawks rout Lakeside 35-7"));
        assertEquals(View.VISIBLE, news.findViewById(R.id.changeFilter).getVisibility());
        ScoresActivity scores = open(news, "Scores", ScoresActivity.class);
        assertTrue(texts(scores).toString(), !texts(scores).contains("Lakeside Lakers") && asked("portal/events/page", "sport_id", "2"));
        scores.findViewById(R.id.changeFilter).performClick();
        tap(scores._menuFrag.getView(), "All Sports");
    }
}
