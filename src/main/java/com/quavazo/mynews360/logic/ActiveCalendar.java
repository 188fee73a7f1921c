/*
 * Limits a Caldroid month picker to the dates in a Rundates list. The parsed rundates set the min
 * and max of the range, and every day between them without an edition is disabled. format turns a
 * picked Date back into the same MM/dd/yyyy text that the rundates use.
 */
package com.quavazo.mynews360.logic;

import com.quavazo.mynews360.api.Rundates;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

/**
 * A Caldroid month view where only the publication's rundates can be picked.
 */
public class ActiveCalendar extends CaldroidFragment
{
    private static final String RUNDATE_FORMAT = "MM/dd/yyyy";

    /**
     * Call before the calendar is shown. Without rundates no date can be picked.
     */
    public void setActiveDates(Rundates rundates)
    {
        TreeSet<Date> active = new TreeSet<>();
        if (rundates != null)
        {
            for (String rundate : rundates)
            {
                // Strings that do not parse are dropped. The TreeSet keeps the dates sorted and
                // free of duplicates.
                Calendar parsed = Utils.tryParseDate(rundate, RUNDATE_FORMAT);
                if (parsed != null)
                    active.add(parsed.getTime());
            }
        }

        if (active.isEmpty())
        {
            // A max date before the min date leaves every day outside the range.
            Calendar day = Calendar.getInstance();
            setMaxDate(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
            setMinDate(day.getTime());
            return;
        }

        // Days from the first to the last rundate that have no edition are disabled.
        ArrayList<Date> disabled = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTime(active.first());
        // With rundates on days 1 and 4 of a month, days 2 and 3 are disabled, and the loop stops
        // at day 4. Days match by Date equality, which works because Calendar.add keeps the parsed
        // time of day.
        while (day.getTime().before(active.last()))
        {
            if (!active.contains(day.getTime()))
                disabled.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        setMinDate(active.first());
        setMaxDate(active.last());
        // Removes the disabled days of an earlier call before the new ones are set.
        clearDisableDates();
        setDisableDates(disabled);
    }

    /**
     * The picked date as a rundate string.
     */
    public String format(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return Utils.formatDate(calendar, RUNDATE_FORMAT);
    }
}
