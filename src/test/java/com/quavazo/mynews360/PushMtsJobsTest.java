/*
 * Checks push handling from the MTS start under the mcc001 resource qualifier, with the same
 * Robolectric host and request-recording server as the MN360 push tests. notificationsOn reaches
 * Settings from MtsNewsActivity's menu, taps the notification toggle and waits for the
 * user/auth/push registration. Each test then delivers team alert, entry, event or news pushes
 * through Host.push and follows the opened notification to its screen. One test instead checks
 * that a push from an unknown sender posts nothing.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/** MTS pushes (a team's push, and a pushed story of the news feed) from the MTS start, with notifications allowed in Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001", shadows = Host.PlayServices.class)
public class PushMtsJobsTest extends WithServer {
    /**
     * Every accepted push here names this sender; the last test uses a different one on purpose.
     */
    private static final String SENDER = "YOUR_FCM_SENDER_ID";
    private static List<String> texts(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** The MTS start screen, with notifications allowed through the settings toggle. */
    private MtsNewsActivity notificationsOn() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        Host.menu(news, "Settings");
        SettingsActivity settings = Host.follow(news, SettingsActivity.class);
        // Layout first, so the touch point (1, 1) falls within the toggle's bounds; a down and an
        // up 40 ms apart then make a tap.
        Host.draw(settings);
        View toggle = settings.findViewById(R.id.noteOkayed);
        long now = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, 1, 0));
        // Paths are compared exactly here, and only the CMS registration is awaited before the
        // test goes on.
        Host.until(() -> server.received().stream().anyMatch(r -> r.path().equals("user/auth/push")));
        return news;
    }

    @Test
    public void teamAlertScheduleAndScorePushesOpenTheirScreens() {
        notificationsOn();
        List<StandInServer.Received> reg = server.received().stream().filter(r -> r.path().equals("user/auth/push")).collect(Collectors.toList());
        // The toggle must register exactly once; the whole request list is the failure message.
        assertEquals(server.received().toString(), 1, reg.size());
        assertEquals("Android", reg.get(0).params().get("o"));

        Host.push(SENDER, "type", "alert", "team", "Harbor View Hawks", "teamType", "Varsity Football", "title", "Practice moved to 4 PM");
        AlertDetailsActivity alert = Host.follow(Host.open(Host.notification("Practice moved to 4 PM")), AlertDetailsActivity.class);
        // Waits until both the team type and the alert title are on screen together.
        assertTrue(texts(alert).toString(), Host.shown(alert, t -> t.containsAll(List.of("Varsity Football", "Practice moved to 4 PM")))
                .containsAll(List.of("Varsity Football", "Practice moved to 4 PM")));

        Host.push(SENDER, "type", "entry", "team", "Ridgeline Rams", "id", "5006", "title", "Rams at Lakers", "body", "moved to 6 PM");
        Host.push(SENDER, "type", "event", "team", "Harbor View Hawks", "id", "5005", "title", "Hawks 14, Panthers 7", "body", "3rd quarter");
        // Two pushes for different teams each post their own notification, titled as title, " - ",
        // body; the entry's is only looked up to prove it exists, while the event's is opened.
        Host.notification("Rams at Lakers - moved to 6 PM");
        EventDetailsActivity event = Host.follow(Host.open(Host.notification("Hawks 14, Panthers 7 - 3rd quarter")), EventDetailsActivity.class);
        // The event page is HTML loaded into the WebView; its data must carry the event push's id
        // 5005, not the entry's 5006.
        Host.until(() -> shadowOf((WebView) event.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf((WebView) event.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("value='5005'"));
    }

    @Test
    public void pushedTeamNewsOpensTheStoryInSportsNews() {
        notificationsOn();
        String title = "Hawks open basketball season with win over Pine Hollow";
        Host.push(SENDER, "type", "tagnews", "team", "Harbor View Hawks", "id", "7008", "body", title);
        // A team news push opens MtsNewsActivity first, which then opens the story itself.
        Activity news = Host.follow(Host.open(Host.notification(title)), MtsNewsActivity.class);
        StoryActivity story = Host.follow(news, StoryActivity.class);
        assertTrue(Host.shown(story, title).toString(), texts(story).contains(title));
        // The story is fetched from the server under the pushed id.
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("publisher/story/get") && "7008".equals(r.params().get("story_id"))));
    }

    @Test
    public void aTeamPushFromAnotherSenderShowsNothing() {
        notificationsOn();
        // Same content as the first alert but another sender: the notification manager must hold
        // no notification at all.
        Host.push("another-sender", "type", "alert", "team", "Harbor View Hawks", "teamType", "Varsity Football", "title", "Practice moved to 4 PM");
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
    }
}
