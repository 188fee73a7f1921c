/*
 * Walks the team screens of the mcc001 start against the per-test server. Every test launches
 * MtsNewsActivity again and takes a side-menu row; a team is reached through Find Teams, then a
 * school, then that team's row. Assertions use from to take a fixed run of texts that begins at a
 * known text, so they check order and neighbours, not just presence. Tabs on TeamViewActivity are
 * switched by tapping their titles, and each check first waits with Host.shown for a text only
 * that tab shows.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A team, a player, standings and stat leaders and a team's sponsor ad from the MTS start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class TeamsMtsJobsTest extends WithServer {
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Opens the side menu of the start screen, taps the row and follows to the screen it opens. */
    private static <T extends Activity> T open(String row, Class<T> screen) {
        MyNewsActivity start = Host.launch(MtsNewsActivity.class);
        Host.menu(start, row);
        return Host.follow(start, screen);
    }

    /** Harbor View's football team, found through Find Teams. */
    private static TeamViewActivity hawks() {
        return harborView("Harbor View Hawks");
    }

    /** The Harbor View team whose row in the school's list shows the text, found through Find Teams. */
    private static TeamViewActivity harborView(String row) {
        FindTeamsActivity find = open("Find Teams", FindTeamsActivity.class);
        Host.tap(root(find), "Harbor View");
        MyTeamsActivity school = Host.follow(find, MyTeamsActivity.class);
        Host.tap(root(school), row);
        TeamViewActivity team = Host.follow(school, TeamViewActivity.class);
        // Waits for the Roster tab title, so callers get a team screen whose tabs have loaded.
        Host.shown(team, "Roster");
        return team;
    }

    /** The texts from first on, the given number of them. */
    private static List<String> from(List<String> texts, String first, int count) {
        int at = texts.indexOf(first);
        // Fails with the whole list if first is missing (at is -1) or if fewer than count texts
        // follow it; for example, 10 texts with first at 7 and count 5 fail, since 12 > 10.
        assertTrue(first + " in " + texts, at >= 0 && at + count <= texts.size());
        return texts.subList(at, at + count);
    }

    @Test
    public void aTeamsNewsRosterScheduleAndStats() {
        TeamViewActivity team = hawks();
        List<String> t = Host.shown(team, "Hawks rout Lakeside 35-7");
        // The header gives team, school and sport, in that order.
        assertEquals(List.of("Harbor View Hawks", "Harbor View", "Varsity Football"), from(t, "Harbor View Hawks", 3));
        Host.tap(root(team), "Roster");
        // A roster row reads number, last name, first name, position and grade.
        assertEquals(List.of("7", "Stone", "Eli", "QB", "12"), from(Host.shown(team, "Stone"), "7", 5));
        Host.tap(root(team), "Schedule");
        t = Host.shown(team, "Harbor View Hawks Football Schedule");
        // a game at the Hawks' field, then, scrolled to, one at Lakeside's
        assertEquals(List.of("Ridgeline Rams", "Hawks Field", "7:00 PM", "28 - 14", "W"), from(t, "Ridgeline Rams", 5));
        View schedule = Host.find(root(team), "Harbor View Hawks Football Schedule");
        // Climbs from the title text to the ListView that holds it, because the title is a row
        // inside that list.
        while (!(schedule instanceof ListView))
            schedule = (View) schedule.getParent();
        ((ListView) schedule).setSelection(2);  // below its title row and the first game
        // A ListView builds only the rows in view, so the test waits for the row scrolled to
        // before reading it.
        assertEquals(List.of("@ Lakeside Lakers", "Lakeside Park", "7:00 PM", "35 - 7", "W"), from(Host.shown(team, "@ Lakeside Lakers"), "@ Lakeside Lakers", 5));
        Host.tap(root(team), "Stats");
        t = Host.shown(team, "Passing Yards");
        // Team totals come as a category title followed by pairs of stat name and value.
        assertEquals(List.of("Passing", "Passing Yards", "610", "Passing Touchdowns", "7", "Rushing", "Rushing Yards", "253", "Carries", "45"),
                from(t, "Passing", 10));
        // Searches only after the Leaders heading, because Rushing Yards also appears in the
        // totals; a leader row is stat, player and value.
        assertEquals(List.of("Rushing Yards", "Jon Park", "218"), from(t.subList(t.indexOf("Leaders"), t.size()), "Rushing Yards", 3));

        team.findViewById(R.id.llswitchholder).performClick();  // the full tables

        // another sport's team then shows its own stat categories in its tables
        TeamViewActivity volleyball = harborView("Varsity Volleyball");
        // The tap is limited to the tab strip, because the side menu also has a Stats row.
        Host.tap(volleyball.findViewById(R.id.pstsTabs), "Stats");
        Host.shown(volleyball, "Kills");
        volleyball.findViewById(R.id.llswitchholder).performClick();
        t = Host.texts(root(volleyball));
        // Volleyball's full tables must show its Attacking category and no football Passing.
        assertTrue(t.toString(), t.contains("Attacking") && !t.contains("Passing"));
    }

    @Test
    public void aTeamsSponsorAdShowsAboveItsNews() {
        TeamViewActivity team = hawks();
        ViewGroup sponsor = team.findViewById(R.id.adWrapperTop);
        // Waits until the ad view's text shows; after that the wrapper must hold exactly the label
        // and the ad.
        assertTrue(Host.until(() -> Host.texts(sponsor).contains("Ad")));
        assertEquals(List.of("Brought to you by", "Ad"), Host.texts(sponsor));
        // The ad view is the wrapper's second child, after the label, and its unit id ends in the
        // team's sport.
        assertEquals("/6499/example/sponsor/football", ((PublisherAdView) sponsor.getChildAt(1)).getAdUnitId());
    }

    @Test
    public void aPlayersProfileAndStats() {
        TeamViewActivity team = hawks();
        Host.tap(root(team), "Roster");
        Host.shown(team, "Stone");
        Host.tap(root(team), "Stone");
        PlayerActivity player = Host.follow(team, PlayerActivity.class);
        List<String> t = Host.shown(player, "Eli Stone");
        // The second line joins number, position, grade and team, separated by two spaces each.
        assertEquals(List.of("Eli Stone", "#7  QB  12  Harbor View Hawks", "Passing", "Rushing"), from(t, "Eli Stone", 4));
        // Stat abbreviations come first, then their values; the player screen shows values as
        // decimals, 610.0 against 610 on the team's tab.
        assertEquals(List.of("PYD", "PTD", "610.0", "7.0"), from(t, "PYD", 4));
    }

    @Test
    public void aSortedRosterOpensThePlayerOfTheTappedRow() {
        TeamViewActivity team = hawks();
        Host.tap(root(team), "Roster");
        Host.shown(team, "Stone");
        ((Spinner) team.findViewById(R.id.filterSpinner)).setSelection(4);  // Grade: Park (11) moves above Stone (12)
        // The first check excludes a missing Park, whose indexOf of -1 would otherwise sort above
        // Stone.
        Host.shown(team, t -> t.indexOf("Park") >= 0 && t.indexOf("Park") < t.indexOf("Stone"));
        // After sorting, the tapped row must open its own player, Jon Park, and not whoever held
        // that position before.
        Host.tap(root(team), "Park");
        PlayerActivity player = Host.follow(team, PlayerActivity.class);
        assertTrue(Host.shown(player, "Jon Park").contains("Jon Park"));
    }

    @Test
    public void leagueStandingsForASport() {
        // Standings and Stats both open a sport picker before the list.
        SportsSelectViewActivity sports = open("Standings", SportsSelectViewActivity.class);
        Host.tap(root(sports), "Football");
        StandingsActivity standings = Host.follow(sports, StandingsActivity.class);
        // Each conference gives its name, the League and Overall column titles, then each team
        // with its league and overall records; the list is read directly, without waiting.
        assertEquals(List.of("Iron Range Conference", "League", "Overall", "Pine Hollow Panthers", "0-1-0", "1-1-0", "Lakeside Lakers", "1-0-0", "1-1-0",
                "Lake Superior Conference", "League", "Overall", "Harbor View Hawks", "1-0-0", "2-0-0", "Ridgeline Rams", "0-1-0", "0-2-0"),
                Host.texts(standings.findViewById(R.id.lvItemsList)));
    }

    @Test
    public void aSportsStatLeaders() {
        SportsSelectViewActivity sports = open("Stats", SportsSelectViewActivity.class);
        Host.tap(root(sports), "Basketball");
        Stats3Activity leaders = Host.follow(sports, Stats3Activity.class);
        // Leaders come first as a names column of player and team pairs, then as a table with
        // headers PTS and REB and one row of values per player in the same order, for example 24.0
        // and 5.0 for Marcus Hill.
        assertEquals(List.of("Scoring", "Players", "Marcus Hill", "Harbor View Hawks", "Leo Dunn", "Pine Hollow Panthers", "Sid Nash", "Pine Hollow Panthers",
                "Owen Reed", "Harbor View Hawks", "PTS", "REB", "24.0", "5.0", "20.0", "4.0", "15.0", "9.0", "14.0", "11.0"),
                from(Host.shown(leaders, "Marcus Hill"), "Scoring", 20));
    }
}
