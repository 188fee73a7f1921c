/*
 * Launching MtsNewsActivity with the mcc001 qualifier must show the sports menu rows and a story
 * with its summary from the server, after the sport list was fetched.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class StartMtsTest extends WithServer {
    @Test
    public void launcherOpensTheSportsNewsFeedFromTheServersData() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        List<String> texts = Host.shown(news, "Hawks rout Lakeside 35-7");
        assertTrue(texts.toString(), texts.containsAll(List.of("Scores", "Schedules", "My Teams",
                "Hawks rout Lakeside 35-7", "Marcus Hill scored 24 points in a 62-55 win.")));
        // Only the path is checked in the log, with no parameters, so any portal/sport/list
        // request during start-up passes.
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("portal/sport/list")));
    }
}
