/*
 * Parses one fixture string into the app's JsonObject and JsonArray wrappers and checks typed
 * access, defaulted getters and date reading. Every failing read is expected to surface as
 * JSONException, which the local assertThrows requires.
 */
package com.quavazo.mynews360.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonTest {
    /**
     * Name is an explicit JSON null rather than absent, and Offer mixes an ISO date, a month-first
     * date and the unreadable "soon".
     */
    private static final String JSON = "{\"Offer\":{\"Start\":\"2026-05-01T08:30:00\",\"End\":\"12/25/2026T10:30:00\",\"Bad\":\"soon\",\"Rate\":2.5},"
            + "\"Teams\":[{\"Id\":1},{\"Id\":2}],\"Photos\":[\"a.jpg\",\"b.jpg\"],\"Name\":null}";

    @Test
    public void nestedValuesComeBackAsTheWrapperTypes() throws JSONException {
        JsonObject root = new JsonObject(JSON);
        JsonArray teams = root.optJSONArray("Teams");
        List<Long> ids = new ArrayList<>();
        // The loop compiles only because iterating a JsonArray yields JsonObject elements.
        for (JsonObject team : teams)
            ids.add(team.getLong("Id"));
        assertEquals(List.of(1L, 2L), ids);
        assertEquals(2L, ((JsonObject) teams.get(1)).getLong("Id"));
        assertEquals(List.of("a.jpg", "b.jpg"), root.getJsonArray("Photos").toList());
        assertEquals(2.5f, root.getJsonObject("Offer").getFloat("Rate"), 0f);
        // An absent key gives null from the opt form rather than an exception.
        assertNull(root.optJsonObject("Missing"));
    }

    @Test
    public void defaultedGettersCoverMissingAndNullValues() throws JSONException {
        JsonObject root = new JsonObject(JSON);
        // The null Name falls back to the default just as an absent key does.
        assertEquals("none", root.getString("Name", "none"));
        assertEquals("none", root.getString("Missing", "none"));
        assertEquals(7L, root.getLong("Missing", 7L));
    }

    @Test
    public void datesParseAndUnreadableDatesThrow() throws JSONException {
        JsonObject offer = new JsonObject(JSON).getJsonObject("Offer");
        Calendar start = offer.getCalendar("Start");
        assertEquals(2026, start.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, start.get(Calendar.MONTH));
        assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
        Calendar end = offer.getCalendar("End");  // month first
        assertEquals(2026, end.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, end.get(Calendar.MONTH));
        // optCalendar turns an unreadable date into null, where getCalendar throws.
        assertNull(offer.optCalendar("Bad"));
        assertThrows(() -> offer.getCalendar("Bad"));
        assertThrows(() -> offer.getCalendar("Missing"));
        // Teams holds an array, so asking for it as an object throws.
        assertThrows(() -> new JsonObject(JSON).getJsonObject("Teams"));
        assertThrows(() -> new JsonObject("{not json"));
    }

    private interface Call { void run() throws Exception; }

    /**
     * Any exception other than JSONException fails the assertTrue, and a call that finishes
     * without throwing falls through to the AssertionError.
     */
    private static void assertThrows(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
            return;
        }
        throw new AssertionError("expected a JSONException");
    }
}
