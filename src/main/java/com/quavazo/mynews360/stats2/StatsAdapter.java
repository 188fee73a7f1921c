/*
 * Builds rows of a two-part stats table. Each RosterStatMin gets its name in the left container at
 * RosterUseWidth, plus one right-aligned cell per category stat in the right container, with
 * widths taken from CatSize.StatSizes. Its static factories match Stats3Adapter's but do not set a
 * text colour on cells. Rows are recycled through a ViewHolder whose Columns list holds the name
 * at index 0 and stat i at index i + 1. Odd rows use main_menu_background_selected, no click
 * handling is attached, and dispose empties the roster and drops the context and category.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;

public class StatsAdapter extends ArrayAdapter<String>
{
	// Data
	private Context _context;
	/**
	 * Stored by reference; dispose clears the caller's list.
	 */
	private ArrayList<RosterStatMin> _roster;
	private StatCategoryMin _cat;
	/**
	 * RosterUseWidth sizes the name column, and StatSizes gives each stat column's UseWidth by
	 * stat Id.
	 */
	private CatSize _catSize;

	public StatsAdapter(Context context, ArrayList<RosterStatMin> roster, StatCategoryMin cat, CatSize catWidths)
	{
		// The -1 layout resource is unused because getView inflates stats2_adapter itself.
		super(context, -1);

		_context = context;
		_roster = roster;
		_cat = cat;
		_catSize = catWidths;
	}
	
	public static TextView createHeaderTextView(Context context)
	{
		return StatsAdapter.createHeaderTextView(context, null, 0, 0, 0, null);
	}
	
	/**
	 * The tag is statId + "_" + the computed width. For example, stat 7 computed at 30.0 gives
	 * "7_30.0".
	 */
	public static TextView createHeaderTextView(Context context, String text, int width, int align, long statId, View.OnClickListener sortListener)
	{
		TextView tv = StatsAdapter.createColumnTextView(context, text, 0, align);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(Color.parseColor(context.getResources().getString(R.color.main_menu_button_color)));
		tv.setOnClickListener(sortListener);
		// Computed while the view still wraps its content, before any width is set.
		float width2 = CatSize.calculateTextViewWidth(text, tv);

		if(width > 0) tv.setWidth(width);
		tv.setTag(String.valueOf(statId) + "_" + String.valueOf(width2));
		return tv;
	}

	public static TextView createColumnTextView(Context context)
	{
		return StatsAdapter.createColumnTextView(context, null, 0, 0);
	}

	public static TextView createColumnTextView(Context context, String text, int width, int align)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(CatSize.MARGIN, 0, CatSize.MARGIN, 0);

		TextView tv = new TextView(context);
		tv.setLayoutParams(params);
		tv.setTextSize(PortalSettings.getStoryReaderFontSizeSP());
		tv.setText(text);
		tv.setGravity(align);
		// A width of 0 or less leaves wrap_content. No text colour is set, so the TextView default
		// applies.
		if(width > 0) tv.setWidth(width);

		return tv;
	}

	@Override
	public int getCount()
	{
		return _roster.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// This copy fixes the order of the stat columns, which recycled rows must keep.
		ArrayList<Stat> stats = new ArrayList<Stat>(_cat.getStats());
		RosterStatMin rs = (RosterStatMin)_roster.get(position);

		if(convertView == null)
		{
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stats2_adapter, parent, false);

			ViewGroup leftRow = (ViewGroup)convertView.findViewById(R.id.left);
			ViewGroup rightRow = (ViewGroup)convertView.findViewById(R.id.right);

			// The name cell becomes Columns[0]; stat cells follow from index 1.
			TextView tv = StatsAdapter.createColumnTextView(_context, rs.Name, _catSize.RosterUseWidth, Gravity.NO_GRAVITY);
			(viewHolder).Columns.add(tv);
			leftRow.addView(tv);

			for(int i = 0; i < stats.size(); i++)
			{
				// Each stat Id needs a StatSizes entry, and the value is aligned right within its
				// fixed width.
				tv = StatsAdapter.createColumnTextView(_context, rs.getStatString(stats.get(i).Id), _catSize.StatSizes.get(stats.get(i).Id).UseWidth, Gravity.RIGHT);
				(viewHolder).Columns.add(tv);
				rightRow.addView(tv);
			}

			convertView.setTag(viewHolder);
		}
		else
		{
			// On a recycled row only the texts change, so the row must already hold one cell per
			// stat.
			viewHolder = (ViewHolder)convertView.getTag();

			(viewHolder.Columns.get(0)).setText(rs.Name);

			// Indexes are offset by one to skip the name cell; for example, stat 0 updates
			// Columns.get(1).
			for(int i = 0; i < stats.size(); i++)
			{
				(viewHolder.Columns.get(i + 1)).setText(rs.getStatString(stats.get(i).Id));
			}
		}

		// Even positions are white and odd ones use main_menu_background_selected; for example,
		// position 5 gets the coloured background.
		if(position == 0 || position % 2 == 0)
		{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else
		{
			convertView.setBackgroundColor(Color.parseColor(_context.getResources().getString(R.color.main_menu_background_selected)));
		}

		return convertView;
	}

	/**
	 * After this, getCount returns 0, and getView must not run because _context and _cat are null.
	 */
	public void dispose()
	{
		_context = null;
		_roster.clear();
		_cat = null;
		super.clear();
	}

	/**
	 * Has no Position field because these rows have no click handler.
	 */
	private class ViewHolder
	{
		public ArrayList<TextView> Columns = new ArrayList<TextView>();
	}
}
