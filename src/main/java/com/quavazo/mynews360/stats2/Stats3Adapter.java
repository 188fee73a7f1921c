/*
 * Builds the stat-value rows of a roster stats table. Each RosterStatMin gets one row, with one
 * right-aligned cell per stat of the StatCategoryMin, and each cell is sized from the widths held
 * in CatSize. The static factories, which Stats3PlayerAdapter also uses, build header and cell
 * TextViews with the same margins and font size. Rows are recycled through a ViewHolder kept in
 * the row tag, and tapping a row opens PlayerActivity for that player. dispose empties the roster
 * and drops the context, so no rows may be drawn afterwards.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.PlayerActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;

/**
 * Extends ArrayAdapter<String> only for its view handling; the base list stays empty, and getCount
 * and getView read _roster instead.
 */
public class Stats3Adapter extends ArrayAdapter<String>
{
	// Data
	private Context _context;
	/**
	 * Stored by reference, not copied, so dispose clears the caller's list too.
	 */
	private ArrayList<RosterStatMin> _roster;
	private StatCategoryMin _cat;
	/**
	 * RosterUseHeight sets each row's stats area height, and StatSizes maps a stat Id to its
	 * column UseWidth.
	 */
	private CatSize _catSize;

	public Stats3Adapter(Context context, ArrayList<RosterStatMin> roster, StatCategoryMin cat, CatSize catSize)
	{
		// The -1 layout resource is never inflated, because getView is overridden and inflates
		// stats3_adapter itself.
		super(context, -1);

		_context = context;
		_roster = roster;
		_cat = cat;
		_catSize = catSize;
	}

	public static TextView createHeaderTextView(Context context)
	{
		// Null text, zero width and gravity, stat Id 0 and no listener, so no fixed width is
		// applied.
		return Stats3Adapter.createHeaderTextView(context, null, 0, 0, 0, null);
	}

	public static TextView createHeaderTextView(Context context, String text, int width, int align, long statId, View.OnClickListener sortListener)
	{
		// Width 0 keeps the view at wrap_content while CatSize measures it below; the requested
		// width is applied only afterwards.
		TextView tv = Stats3Adapter.createColumnTextView(context, text, 0, align);
		tv.setTypeface(null, Typeface.BOLD);
		// The colour resource is read as a string and parsed, so it must resolve to a form
		// Color.parseColor accepts.
		tv.setTextColor(Color.parseColor(context.getResources().getString(R.color.main_menu_button_color)));
		tv.setOnClickListener(sortListener);
		float width2 = CatSize.calculateTextViewWidth(text, tv);

		if(width > 0) tv.setWidth(width);
		// The tag packs the stat Id and the width computed before setWidth. For example, statId 12
		// with width2 48.5 gives "12_48.5".
		tv.setTag(String.valueOf(statId) + "_" + String.valueOf(width2));
		return tv;
	}

	public static TextView createColumnTextView(Context context)
	{
		return Stats3Adapter.createColumnTextView(context, null, 0, 0);
	}

	public static TextView createColumnTextView(Context context, String text, int width, int align)
	{
		// Margins are on the left and right only, so two adjacent columns are separated by twice
		// CatSize.MARGIN.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(CatSize.MARGIN, 0, CatSize.MARGIN, 0);

		TextView tv = new TextView(context);
		tv.setLayoutParams(params);
		tv.setTextSize(PortalSettings.getStoryReaderFontSizeSP());
		tv.setTextColor(Color.BLACK);
		tv.setText(text);
		tv.setGravity(align);
		// A width of 0 or less leaves the view at wrap_content.
		if(width > 0) tv.setWidth(width);

		return tv;
	}

	public static TextView createBoldColumnTextView(Context context)
	{
		return Stats3Adapter.createBoldColumnTextView(context, null, 0, 0);
	}

	public static TextView createBoldColumnTextView(Context context, String text, int width, int align)
	{
		TextView tv = Stats3Adapter.createColumnTextView(context, text, width, align);
		tv.setTypeface(null, Typeface.BOLD);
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
		// This copy fixes the column order. Recycled rows assume the same stat count and order as
		// when they were built.
		ArrayList<Stat> stats = new ArrayList<Stat>(_cat.getStats());
		RosterStatMin rs = (RosterStatMin)_roster.get(position);

		if(convertView == null)
		{
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stats3_adapter, parent, false);

			ViewGroup rightRow = (ViewGroup)convertView.findViewById(R.id.right);
			rightRow.getLayoutParams().height = _catSize.RosterUseHeight;
		
			for(int i = 0; i < stats.size(); i++)
			{
				// The cell width is looked up by stat Id, so every stat in the category needs a
				// StatSizes entry. Gravity.END aligns the value to the cell's end edge.
				TextView tv = Stats3Adapter.createColumnTextView(_context, rs.getStatString(stats.get(i).Id), _catSize.StatSizes.get(stats.get(i).Id).UseWidth, Gravity.END);
				((ViewHolder)viewHolder).Columns.add(tv);
				rightRow.addView(tv);
			}

			convertView.setTag(viewHolder);
			// The listener is attached once, when the row is created. It reads Position from the
			// tag at click time, so it stays correct after recycling.
			convertView.setOnClickListener(new View.OnClickListener() {
				/** Opens the player page for the clicked row. */
				@Override
				public void onClick(View v) 
				{
					// Guards against a missing or foreign tag before the cast.
					if(v == null || v.getTag() == null) return;
					if(v.getTag() instanceof ViewHolder == false) return;
					
					ViewHolder vHolder = (ViewHolder)v.getTag();
					Bundle extras = new Bundle();
					RosterStatMin rs = _roster.get(vHolder.Position);
					
					// Check if there's a team name (some rows in extras have no data)
					if(rs.TeamName == null)
					{
						return;
					}
					
					// PlayerActivity receives the player, team and image Ids as longs under these
					// keys.
					extras.putLong("playerId", rs.Id);
					extras.putLong("teamId", rs.TeamId);
					extras.putLong("imageId", rs.ImageId);

					// Save this page on the backstack
					ActivityLauncher.launchWithBackstack(_context, PlayerActivity.class, extras);
				}
			});
		}
		else
		{
			// On a recycled row only the texts are refreshed, so Columns.get(i) must exist for
			// each stat.
			viewHolder = (ViewHolder)convertView.getTag();
			
			for(int i = 0; i < stats.size(); i++)
			{
				viewHolder.Columns.get(i).setText(rs.getStatString(stats.get(i).Id));
			}
		}

		// Set on both paths so a click opens the entry now shown, not the one the row was built
		// for.
		viewHolder.Position = position;

		// Even positions are white and odd ones use stats_alter_color. For example, position 4
		// gives 4 % 2 == 0 (white), while position 3 gets the alternate colour.
		if(position == 0 || position % 2 == 0)
		{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else
		{
			convertView.setBackgroundColor(Color.parseColor(_context.getResources().getString(R.color.stats_alter_color)));
		}

		return convertView;
	}

	public void dispose()
	{
		// After this, getCount returns 0, and getView must not run because _context and _cat are
		// null.
		_context = null;
		_roster.clear();
		_cat = null;
		super.clear();
	}

	/**
	 * Kept in the row tag: Columns holds the stat cells in category order, and Position is the
	 * roster index currently drawn.
	 */
	private class ViewHolder
	{
		public ArrayList<TextView> Columns = new ArrayList<TextView>();
		public int Position;
	}
}
