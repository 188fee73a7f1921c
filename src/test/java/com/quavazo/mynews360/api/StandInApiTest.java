/*
 * Calls the app's API classes directly, with no screen, against the per-test server.
 * App360.initialize must succeed first, then the nav items must include known titles. The latest
 * run date of a publication must be today, and the last request logged must carry the publication
 * id and a ts parameter.
 */
package com.quavazo.mynews360.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavazo.mynews360.WithServer;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StandInApiTest extends WithServer {
    @Test
    public void plainAndEncryptedCallsThroughTheAppsApiClasses() {
        assertTrue(App360.initialize());
        List<String> titles = new ArrayList<>();
        for (NavItem item : NavItem.downloadNavItems(null))
            titles.add(item.getTitle());
        assertTrue(titles.toString(), titles.containsAll(List.of("Breaking News", "Local News", "Weather")));

        Rundates latest = Rundates.downloadLatest("pub-daily");
        // The first run date must be today, formatted MM/dd/yyyy.
        assertEquals(Utils.formatDate(Calendar.getInstance(), "MM/dd/yyyy"), latest.get(0));
        // The newest entry in the log is taken as the Rundates request, since it was the last call
        // made.
        StandInServer.Received call = server.received().get(server.received().size() - 1);
        assertEquals("pub-daily", call.params().get("publication_id"));
        assertTrue(call.params().containsKey("ts"));
    }
}
