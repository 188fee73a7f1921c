package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Sports jobs J16-J22 and J27 from the MTS start (issue 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class SportsMtsTest extends WithServer {
    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    private static <T extends Activity> T open(MyNewsActivity from, String row, Class<T> screen) {
        Host.menu(from, row);
        T next = Host.follow(from, screen);
        Host.idle(1500);
        return next;
    }

    /** The start screen, signed out; signed in as email when it is given. */
    private static MyNewsActivity start(String email, String password) {
        MyNewsActivity start = Host.launch(MtsNewsActivity.class);
        if (Host.find(start._menuFrag.getView(), "Sign Out") != null) {
            Host.menu(start, "Sign Out");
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
        assertTrue(Host.shown(news, title).toString(), texts(news).contains("Storm knocks out power across downtown"));
        Host.tap(news.getWindow().getDecorView(), title);
        StoryActivity story = Host.follow(news, StoryActivity.class);
        assertTrue(Host.shown(story, title).toString(), texts(story).contains(title));
    }

    @Test
    public void scoresAndTheRealTimeScoresInvitation() {
        ScoresActivity scores = open(start(null, null), "Scores", ScoresActivity.class);
        List<String> t = Host.shown(scores, "Lakeside Lakers");
        int game = t.indexOf("Lakeside Lakers");
        assertTrue(t.toString(), game > 0 && t.subList(game - 1, game + 3).equals(List.of("Harbor View Hawks", "Lakeside Lakers", "35", "7")));
        Host.tap(scores.getWindow().getDecorView(), "Sign in to get real-time scores for your teams.");
        Host.follow(scores, SignInActivity.class).onBackPressed();
    }

    @Test
    public void schedulesAndAnEventsDetails() {
        SchedulesActivity schedules = open(start(null, null), "Schedules", SchedulesActivity.class);
        List<String> t = texts(schedules);
        assertTrue(t.toString(), t.contains("TBA") && !t.contains("F") && asked("portal/events/page", "desc", "False"));
        Host.tap(schedules.getWindow().getDecorView(), "TBA");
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
        Host.tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity teams = Host.follow(find, MyTeamsActivity.class);
        Host.idle(1500);
        assertTrue(texts(teams).toString(), texts(teams).contains("Lakeside Lakers"));
    }

    @Test
    public void followAndUnfollowATeam() {
        FindTeamsActivity find = open(start("fan@example.com", "fan12345"), "Find Teams", FindTeamsActivity.class);
        Host.tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity school = Host.follow(find, MyTeamsActivity.class);
        Host.idle(1500);
        Host.tap(school.findViewById(R.id.tvFollowText).getRootView(), "Follow");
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
        Host.menu(start, "Sport: All Sports");
        Host.tap(start._menuFrag.getView(), "Volleyball");
        MtsNewsActivity news = Host.follow(null, MtsNewsActivity.class);
        Host.idle(1500);
        List<String> t = texts(news);
        assertTrue(t.toString(), t.contains("Harbor View volleyball beats Ridgeline in four sets") && !t.contains("Hawks rout Lakeside 35-7"));
        assertEquals(View.VISIBLE, news.findViewById(R.id.changeFilter).getVisibility());
        ScoresActivity scores = open(news, "Scores", ScoresActivity.class);
        assertTrue(texts(scores).toString(), !texts(scores).contains("Lakeside Lakers") && asked("portal/events/page", "sport_id", "2"));
        scores.findViewById(R.id.changeFilter).performClick();
        Host.tap(scores._menuFrag.getView(), "All Sports");
    }
}
