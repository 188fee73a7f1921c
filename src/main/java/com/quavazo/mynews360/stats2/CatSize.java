/*
 * Measures how wide each column of a stat table must be by setting text into sample TextViews, and
 * holds the results for CatFrag3 and its adapters. calculateStatWidths fills one StatSize per stat
 * with data, abbreviation and name widths, then sizes the player column and its row height, and
 * finally calculateUseWidths picks each column's width and sums the totals that forceFit relies
 * on. The class is Serializable so it can travel through fragment arguments.
 */
package com.quavazo.mynews360.stats2;

import android.widget.TextView;

import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CatSize
implements Serializable
{
	//region Variables
	public static final int MARGIN = Device.getPxFromSp(8); // difference from the contents and left of column
	/**
	 * Cap on the player column width at 40% of the screen width, for example 432 px on a 1080 px
	 * wide screen; every calculateStatWidths call computes it again.
	 */
	public static float DATA_MAX_WIDTH = Device.getScreenSize().getWidth() * .40f;

	public boolean FitsOnScreen;
	public int RosterUseWidth;
	public int RosterUseHeight;
	public HashMap<Long, StatSize> StatSizes;

	private int _totalDataWidth;
	private int _totalDataWidthAbbrev;
	//endregion

	//region Constructor
	private CatSize()
	{
		StatSizes = new HashMap<>();
	}
	//endregion

	public static CatSize calculateStatWidths(final Iterable<RosterStatMin> rosterStats, StatCategoryMin statCat, String rosterHeaderText, TextView height1, TextView dataWidth)
	{
		return calculateStatWidths(rosterStats, statCat, rosterHeaderText, height1, dataWidth, dataWidth, false);
	}

	@SuppressWarnings("SameParameterValue")
	public static CatSize calculateStatWidths(final Iterable<RosterStatMin> rosterStats, StatCategoryMin statCat, String rosterHeaderText, TextView height1, TextView dataWidth, TextView lastName, boolean players)
	{
		DATA_MAX_WIDTH = Device.getScreenSize().getWidth() * .40f;
		final CatSize catSize = new CatSize();

		for (Stat stat : statCat.getStats())
		{
			float dWidth = 0;
			for (RosterStatMin rosterStat : rosterStats)
			{
				// A column's data width is the widest value any player shows for that stat, or 0
				// for an empty roster.
				float curDataWidth = calculateTextViewWidth(rosterStat.getStatString(stat.Id), dataWidth);
				if (curDataWidth > dWidth)
				{
					dWidth = curDataWidth;
				}
			}

			StatSize size = new StatSize();
			size.DataWidth = (int)Math.ceil(dWidth);
			size.AbbrevWidth = (int)Math.ceil(calculateTextViewWidth(stat.Abbreviation, height1));
			size.NameWidth = (int) Math.ceil(calculateTextViewWidth(stat.Name, height1));
			catSize.StatSizes.put(stat.Id, size);
		}

		AtomicInteger rosterHeight;
		// Both names refer to one AtomicInteger, which calculateRosterDataWidth raises to the
		// tallest first-plus-last-name height.
		AtomicInteger temp = rosterHeight = new AtomicInteger(0);
		catSize.RosterUseWidth = calculateRosterDataWidth(rosterStats, rosterHeaderText, height1, dataWidth, lastName, rosterHeight);
		catSize.RosterUseHeight = temp.get();

		catSize.calculateUseWidths();

		return catSize;
	}

	public static float calculateTextViewWidth(String text, TextView textView)
	{
		return calculateTextViewWidth(text, textView, null);
	}

	public static float calculateTextViewWidth(String text, TextView textView, AtomicInteger actualHeight)
	{
		textView.setText(text);
		// Measure specs of 0 are UNSPECIFIED, so the view reports the width its text needs; 2 px
		// is added to every result.
		textView.measure(0, 0);
		if (actualHeight != null)
		{
			actualHeight.set(Utils.isNEW(text) ? 0 : textView.getMeasuredHeight());
		}
		return textView.getMeasuredWidth() + 2;
	}

	private static int calculateRosterDataWidth(final Iterable<RosterStatMin> rosterStats, String header, TextView textView, TextView textView2, TextView textView3, AtomicInteger requiredHeight)
	{
		float headerWidth = calculateTextViewWidth(header, textView);
		float maxWidth = 0;
		float nameWidth, firstNameWidth;
		AtomicInteger height1 = new AtomicInteger(0);
		AtomicInteger height2 = new AtomicInteger(0);
		for (RosterStatMin rosterStat : rosterStats)
		{
			nameWidth = calculateTextViewWidth(rosterStat.getLastNameForStats(), textView3, height1);
			if (nameWidth > maxWidth)
			{
				maxWidth = nameWidth;
			}

			firstNameWidth = calculateTextViewWidth(rosterStat.getFirstNameForStats(), textView2, height2);
			if ((firstNameWidth = Math.max(nameWidth, firstNameWidth)) > maxWidth)
			{
				maxWidth = firstNameWidth;
			}

			if (height1.get() + height2.get() > requiredHeight.get())
			{
				requiredHeight.set(height1.get() + height2.get());
			}

		}

		// The result is the widest of the header and all first and last names, capped at
		// DATA_MAX_WIDTH; for example, a header of 120, a longest name of 500 and a cap of 432
		// give 432.
		return (int)Math.ceil(Math.min(Math.max(headerWidth, maxWidth), CatSize.DATA_MAX_WIDTH));
	}

	private void calculateUseWidths()
	{
		Device.getScreenSize().getWidth();

		_totalDataWidth = 0;
		_totalDataWidthAbbrev = 0;
		for (long statId : StatSizes.keySet())
		{
			StatSize size = StatSizes.get(statId);

			// Each total adds two margins per column; for example, a DataWidth of 40, an
			// AbbrevWidth of 30, a NameWidth of 90 and a MARGIN of 16 add 122 to _totalDataWidth
			// and 72 to the abbreviated total.
			_totalDataWidth += Math.max(size.DataWidth, size.NameWidth) + MARGIN + MARGIN;
			_totalDataWidthAbbrev += Math.max(size.DataWidth, size.AbbrevWidth) + MARGIN + MARGIN;
		}

		for (long statId : StatSizes.keySet())
		{
			StatSize size = StatSizes.get(statId);
			// Each column uses the abbreviated width, the larger of its data and abbreviation
			// widths, and ColumnName 0 makes its header show the abbreviation.
			size.UseWidth = Math.max(size.DataWidth, size.AbbrevWidth);
			size.ColumnName = 0;
			FitsOnScreen = true;
		}
	}

	public void forceFit()
	{
		// Gives the player column whatever width the abbreviated columns and two margins leave,
		// for example 1080 − 720 − 32 = 328; the totals come from calculateUseWidths, which
		// calculateStatWidths runs.
		RosterUseWidth = (int)Device.getScreenSize().getWidth() - _totalDataWidthAbbrev - MARGIN - MARGIN;
	}
}
