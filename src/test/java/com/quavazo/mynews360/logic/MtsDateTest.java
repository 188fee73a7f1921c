/*
 * Checks MtsDate read from a Jackson token stream, in both its object form and its plain-string
 * form, and from an org.json object. Also checks day truncation and null results for a date it
 * cannot parse.
 */
package com.quavazo.mynews360.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtsDateTest {
    @Test
    public void readsTheObjectAndTheScalarFormFromTheStream() throws Exception {
        JsonParser jp = new JsonFactory().createParser(
                "{\"PostDate\":{\"Date\":\"2026-03-07T18:05:00\",\"ZoneId\":\"Eastern\"},\"Other\":\"2026-03-08T09:00:00\"}");
        // After three tokens the parser stands at the object that is PostDate's value, which is
        // where fromJson starts reading.
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        MtsDate posted = MtsDate.fromJson(jp);
        assertEquals("03/07/2026 18:05", posted.getDateStr("MM/dd/yyyy HH:mm"));
        // These two tokens reach the string value of Other, so fromJson must have left the parser
        // at the end of the PostDate object.
        jp.nextToken();
        jp.nextToken();
        // 2026-03-08 falls on a Sunday.
        assertEquals("Sunday", MtsDate.fromJson(jp).getDateStr("EEEE"));
    }

    @Test
    public void truncatesToTheDayAndKeepsNullForUnreadableDates() throws Exception {
        MtsDate date = MtsDate.fromJson(new JSONObject("{\"Date\":\"2026-03-07T18:05:00\",\"ZoneId\":\"\"}"));
        Calendar day = date.getCalendarDate();
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, date.getCalendar().get(Calendar.HOUR_OF_DAY));
        // A day-first string with no time is not read, and getCalendar and getDateStr give null
        // instead of throwing.
        MtsDate bad = new MtsDate("07/03/2026", "");
        assertNull(bad.getCalendar());
        assertNull(bad.getDateStr("MM/dd/yyyy"));
    }
}
