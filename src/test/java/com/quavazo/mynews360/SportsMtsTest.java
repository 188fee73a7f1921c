/*
 * Drives the sports screens of the MTS start, chosen by the mcc001 resource qualifier, under
 * Robolectric. Each test enters at MtsNewsActivity through start, which signs out first if the
 * side menu offers Sign Out and then signs in through SignInActivity when an email is given; other
 * screens are then reached through side-menu rows with open and myTeams. Checks combine the texts
 * shown with asked, which searches the requests the inherited server received for a path and a
 * parameter value.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Sports jobs from the MTS start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class SportsMtsTest extends WithServer {
    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    private static <T extends Activity> T open(MyNewsActivity from, String row, Class<T> screen) {
        // Taps the side-menu row, then waits for the screen it starts.
        Host.menu(from, row);
        return Host.follow(from, screen);
    }

    /** My Teams, from the side menu's row. */
    private static MyTeamsActivity myTeams(MyNewsActivity from) {
        Host.menu(from, "My Teams");
        return Host.follow(null, MyTeamsActivity.class);
    }

    /** The rows of the teams list once they are expected. */
    private static List<String> teams(MyTeamsActivity screen, List<String> expected) {
        // The predicate needs an exact match, order and repeats included, so the wait lasts until
        // the list shows exactly the expected rows.
        return Host.shown(screen.findViewById(R.id.ralmvTeamSearchList), t -> t.equals(expected));
    }

    /** The start screen, signed out; signed in as email when it is given. */
    private static MyNewsActivity start(String email, String password) {
        MyNewsActivity start = Host.launch(MtsNewsActivity.class);
        // find gives null when the menu has no Sign Out row, meaning no one is signed in.
        if (Host.find(start._menuFrag.getView(), "Sign Out") != null) {
            Host.menu(start, "Sign Out");
            // Signing out starts MtsNewsActivity again, so start is replaced by the new instance.
            start = Host.follow(null, MtsNewsActivity.class);
        }
        // With no email the test stays signed out.
        if (email == null)
            return start;
        SignInActivity in = open(start, "Sign In", SignInActivity.class);
        ((EditText) in.findViewById(R.id.username)).setText(email);
        ((EditText) in.findViewById(R.id.password)).setText(password);
        in.findViewById(R.id.signInButton).performClick();
        // A successful sign-in returns to MtsNewsActivity, which becomes the start screen.
        return Host.follow(in, MtsNewsActivity.class);
    }

    private boolean asked(String path, String key, String value) {
        // Values are compared ignoring case, so a sent false matches False; a missing key gives
        // null, and equalsIgnoreCase(null) is false.
        return server.received().stream().anyMatch(r -> r.path().equals(path) && value.equalsIgnoreCase(r.params().get(key)));
    }

    @Test
    public void sportsNewsFeedAndAStoryFromIt() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        String title = "Hawks open basketball season with win over Pine Hollow";
        // Waits for the basketball headline, then checks that a news story shows in the same feed.
        assertTrue(Host.shown(news, title).toString(), texts(news).contains("Storm knocks out power across downtown"));
        // the bottom of the feed (once it has filled) asks for the next page, from the story after the first 25 on
        ScrollView scroll = news.findViewById(R.id.itemScrollView);
        assertTrue(Host.until(() -> {
            // Jumping to the top first makes each poll a fresh scroll to the bottom, which counts
            // even if the feed was still filling on the last poll.
            scroll.scrollTo(0, 0);
            scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
            // With pages of 25 stories, the second page starts at 26.
            return asked("portal/news/all", "from", "26");
        }));
        Host.tap(news.getWindow().getDecorView(), title);
        StoryActivity story = Host.follow(news, StoryActivity.class);
        assertTrue(Host.shown(story, title).toString(), texts(story).contains(title));
    }

    @Test
    public void scoresAndTheRealTimeScoresInvitation() {
        ScoresActivity scores = open(start(null, null), "Scores", ScoresActivity.class);
        List<String> t = Host.shown(scores, "Lakeside Lakers");
        int game = t.indexOf("Lakeside Lakers");
        // game > 0 keeps game - 1 a valid index; the four texts from the one before the team name
        // are expected to read Harbor View Hawks, Lakeside Lakers, 35, 7.
        assertTrue(t.toString(), game > 0 && t.subList(game - 1, game + 3).equals(List.of("Harbor View Hawks", "Lakeside Lakers", "35", "7")));
        Host.tap(scores.getWindow().getDecorView(), "Sign in to get real-time scores for your teams.");
        // The invitation must open SignInActivity; going back leaves it.
        Host.follow(scores, SignInActivity.class).onBackPressed();
    }

    @Test
    public void schedulesAndAnEventsDetails() {
        SchedulesActivity schedules = open(start(null, null), "Schedules", SchedulesActivity.class);
        List<String> t = Host.shown(schedules, "TBA");
        // Besides the texts, the schedule request must have carried desc=False, matched ignoring
        // case.
        assertTrue(t.toString(), t.contains("TBA") && !t.contains("F") && asked("portal/events/page", "desc", "False"));
        Host.tap(schedules.getWindow().getDecorView(), "TBA");
        EventDetailsActivity event = Host.follow(schedules, EventDetailsActivity.class);
        Host.until(() -> shadowOf((WebView) event.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf((WebView) event.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL().data;
        // The event page must name event 5007 and load the widget script.
        assertTrue(page, page.contains("value='5007'") && page.contains("js/widgets/main.js"));
    }

    @Test
    public void findASchoolByBrowsingAndByPhrase() {
        FindTeamsActivity find = open(start(null, null), "Find Teams", FindTeamsActivity.class);
        List<String> schools = List.of("Harbor View", "Ridgeline", "Pine Hollow", "Lakeside");
        assertTrue(texts(find).toString(), Host.shown(find, t -> t.containsAll(schools)).containsAll(schools));
        // p=12 selects the schools of this portal.
        assertTrue(asked("portal/schools/list", "p", "12"));  // the schools of this portal
        EditText phrase = find.findViewById(R.id.etSearchPhrase);
        // A phrase matching no school replaces the list with the empty-state message.
        phrase.setText("zzz");
        assertTrue(texts(find).toString(), Host.shown(find, "No teams were found.").contains("No teams were found."));
        phrase.setText("Lakers");
        // Waits until the list has narrowed: Lakeside shown and Ridgeline gone.
        List<String> t = Host.shown(find, x -> x.contains("Lakeside") && !x.contains("Ridgeline"));
        assertTrue(t.toString(), t.contains("Lakeside") && !t.contains("Ridgeline"));
        Host.tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity teams = Host.follow(find, MyTeamsActivity.class);
        assertTrue(texts(teams).toString(), Host.shown(teams, "Lakeside Lakers").contains("Lakeside Lakers"));
    }

    @Test
    public void followAndUnfollowATeam() {
        // Following needs a signed-in user, so the fan account is used.
        FindTeamsActivity find = open(start("fan@example.com", "fan12345"), "Find Teams", FindTeamsActivity.class);
        Host.tap(find.getWindow().getDecorView(), "Lakeside");
        MyTeamsActivity school = Host.follow(find, MyTeamsActivity.class);
        Host.tap(school.getWindow().getDecorView(), "Follow");
        // The follow request names team 14.
        assertTrue(Host.until(() -> asked("user/follow/team", "t", "14")));
        // the followed team in My Teams; unfollowed there, it is gone the next time My Teams opens
        MyTeamsActivity mine = myTeams(school);
        assertEquals(List.of("Lakeside Lakers", "Varsity Football"), teams(mine, List.of("Lakeside Lakers", "Varsity Football")));
        // Tapping the fan image on the followed team sends the unfollow request for team 14.
        mine.findViewById(R.id.ivFanImage).performClick();
        assertTrue(Host.until(() -> asked("user/unfollow/team", "t", "14")));
        // My Teams is opened again from the first My Teams screen, and must now show only the
        // empty-state message.
        List<String> none = Host.shown(myTeams(mine), "No teams to show. Use Find Teams to follow a team.");
        assertTrue(none.toString(), none.contains("No teams to show. Use Find Teams to follow a team.") && !none.contains("Lakeside Lakers"));
    }

    @Test
    public void aSchoolsTeamsAndMyTeams() {
        MyTeamsActivity mine = myTeams(start("reader@example.com", "reader123"));
        // The reader's account already follows two teams; each school name is listed once per
        // team.
        List<String> expected = List.of("Harbor View Hawks", "Varsity Football", "Harbor View Hawks", "Varsity Volleyball");
        assertEquals(expected, teams(mine, expected));
    }

    @Test
    public void theSportFilter() {
        MyNewsActivity start = start(null, null);
        Host.menu(start, "Sport: All Sports");
        // Choosing Volleyball in the side menu starts MtsNewsActivity again with the filter
        // applied.
        Host.tap(start._menuFrag.getView(), "Volleyball");
        MtsNewsActivity news = Host.follow(null, MtsNewsActivity.class);
        List<String> t = Host.shown(news, x -> x.contains("Harbor View volleyball beats Ridgeline in four sets") && !x.contains("Hawks rout Lakeside 35-7"));
        assertTrue(t.toString(), t.contains("Harbor View volleyball beats Ridgeline in four sets") && !t.contains("Hawks rout Lakeside 35-7"));
        // The change-filter control shows only while a sport other than All Sports is chosen.
        assertEquals(View.VISIBLE, news.findViewById(R.id.changeFilter).getVisibility());
        ScoresActivity scores = open(news, "Scores", ScoresActivity.class);
        List<String> volleyball = Host.shown(scores, "Ridgeline Rams");
        // The scores list must follow the filter: no football team and a request with sport_id 2.
        assertTrue(volleyball.toString(), !volleyball.contains("Lakeside Lakers") && asked("portal/events/page", "sport_id", "2"));
        scores.findViewById(R.id.changeFilter).performClick();
        // Sets the filter back to All Sports through the menu.
        Host.tap(scores._menuFrag.getView(), "All Sports");
    }
}
