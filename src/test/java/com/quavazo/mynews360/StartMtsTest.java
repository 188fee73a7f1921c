package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class StartMtsTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensTheSportsNewsFeedFromTheServersData() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        Host.idle(2000);
        List<String> texts = Host.texts(news.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Scores", "Schedules", "My Teams",
                "Hawks rout Lakeside 35-7", "Marcus Hill scored 24 points in a 62-55 win.")));
        assertTrue(server.received().stream().anyMatch(r -> r.path().equals("portal/sport/list")));
    }
}
