/*
 * Wraps a Calendar parsed from an MTS/360 date, which arrives either as a plain string or as an
 * object with Date and ZoneId fields. It can be read with a streaming Jackson parser or from an
 * org.json object. Every path ends in the two-string constructor, which parses with
 * MyNewsApp.DATE_FORMAT and keeps null when that fails, so callers must check getCalendar before
 * using it.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.MyNewsApp;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * A date from the MTS/360 API, sent as a string or as {Date, ZoneId}, held as the Calendar read
 * from it with MyNewsApp.DATE_FORMAT.
 */
public class MtsDate
{
    private final static String TAG = ":MtsDate:";

    private Calendar _calendar;

    /**
     * cal is the caller's own parse of dateString; it may be null.
     */
    public MtsDate(String dateString, String zoneId, Calendar cal)
    {
        // Only cal is kept; the two strings are not stored.
        _calendar = cal;
    }

    /**
     * Like EventBase and TeamSchedule, the date is read in the device's zone; zoneId is not
     * applied. An unreadable date gives a null calendar.
     */
    public MtsDate(String dateString, String zoneId)
    {
        this(dateString, zoneId, parse(dateString));
    }

    private static Calendar parse(String dateString)
    {
        try
        {
            // Calendar.getInstance uses the device's default zone, and any exception, including
            // one from a null dateString, yields null.
            Calendar cal = Calendar.getInstance();
            cal.setTime(MyNewsApp.DATE_FORMAT.parse(dateString));
            return cal;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads the value at the parser's current token: a scalar is the date string itself; an object
     * is read up to its matching closing brace, taking "Date" and "ZoneId". Returns null on a
     * parse error.
     */
    public static MtsDate fromJson(JsonParser jp)
    {
        try
        {
            if (jp.currentToken().isScalarValue())
                return new MtsDate(jp.getValueAsString(), "");

            String date = "";
            String zoneId = "";
            // The current token is the object's opening brace, so the loop starts inside it at
            // level 0. subLevel counts nested objects, so that only the matching closing brace
            // ends the loop, leaving the parser on it.
            int subLevel = 0;
            tokens: while (!jp.isClosed())
            {
                // A null token at end of input throws on the scalar check below and is caught as
                // an invalid date.
                JsonToken t = jp.nextToken();

                if (JsonToken.START_OBJECT.equals(t))
                {
                    subLevel++;
                }
                else if (JsonToken.END_OBJECT.equals(t))
                {
                    if (subLevel == 0)
                        break tokens;
                    subLevel--;
                }
                else if (t.isScalarValue())
                {
                    // Field-name tokens are not scalar, so only values reach here. For example,
                    // {"Date":"d","ZoneId":"z"} sets date to d and zoneId to z, then stops at the
                    // final brace.
                    if ("Date".equals(jp.getCurrentName()))
                        date = jp.getValueAsString();
                    else if ("ZoneId".equals(jp.getCurrentName()))
                        zoneId = jp.getValueAsString();
                }
            }
            return new MtsDate(date, zoneId);
        }
        catch (Exception e)
        {
            Utils.log_e(TAG, "Invalid date: " + e.getMessage(), false);
            return null;
        }
    }

    public static MtsDate fromJson(JSONObject o)
    {
        return new MtsDate(o.optString("Date"), o.optString("ZoneId"));
    }

    /**
     * A copy of c at midnight of the same day.
     */
    public static Calendar getCalendarDate(Calendar c)
    {
        // Cloned so the caller's calendar is untouched; for example, 14:35:20.500 becomes
        // 00:00:00.000 on the same day.
        Calendar date = (Calendar) c.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    public Calendar getCalendar() { return _calendar; }

    public Calendar getCalendarDate() { return getCalendarDate(_calendar); }

    /**
     * Null when there is no calendar.
     */
    public String getDateStr(String format)
    {
        return Utils.formatDate(_calendar, format);
    }
}
