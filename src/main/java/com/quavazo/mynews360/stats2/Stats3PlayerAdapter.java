/*
 * Builds a name-only list for a roster stats table. Each RosterStatMin gets one row with a bold
 * last-name cell and a plain first-name cell, both single-line, ellipsized and set to
 * RosterUseWidth. The cells come from Stats3Adapter's factories, so their font size and margins
 * match the stat columns. Rows are recycled through a ViewHolder in the row tag, and clicking a
 * row opens PlayerActivity. dispose empties the roster and drops the context.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavazo.mynews360.PlayerActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;

import java.util.ArrayList;

/** Player adapter contains just a name. */
public class Stats3PlayerAdapter extends ArrayAdapter<String>
{
	// Data
	private Context _context;
	/**
	 * Stored by reference; dispose clears this same list.
	 */
	private ArrayList<RosterStatMin> _roster;
	/**
	 * Only RosterUseWidth is read here, as the width of both name cells.
	 */
	private CatSize _catSize;

	public Stats3PlayerAdapter(Context context, ArrayList<RosterStatMin> roster, CatSize catSize)
	{
		// The -1 layout resource is unused because getView inflates stats3_player_adapter itself.
		super(context, -1);

		_context = context;
		_roster = roster;
		_catSize = catSize;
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
		RosterStatMin rs = (RosterStatMin)_roster.get(position);

		if(convertView == null)
		{
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stats3_player_adapter, parent, false);

			ViewGroup rightRow = (ViewGroup)convertView.findViewById(R.id.right);
			
			// Column 0 is the last name and column 1 the first name; the recycle path relies on
			// this order.
			TextView tvLast = Stats3Adapter.createBoldColumnTextView(_context, rs.getLastNameForStats(), _catSize.RosterUseWidth, Gravity.NO_GRAVITY);
			TextView tvFirst = Stats3Adapter.createColumnTextView(_context, rs.getFirstNameForStats(), _catSize.RosterUseWidth, Gravity.NO_GRAVITY);
			tvLast.setMaxLines(1);
			tvLast.setSingleLine();
			// Long names end in an ellipsis instead of wrapping beyond the cell width.
			tvLast.setEllipsize(TextUtils.TruncateAt.END);
			tvFirst.setMaxLines(1);
			tvFirst.setSingleLine();
			tvFirst.setEllipsize(TextUtils.TruncateAt.END);
			// The first-name cell is GONE, taking no space, when Utils.isNEW returns true for its
			// text, and VISIBLE otherwise.
			tvFirst.setVisibility(Utils.isNEW(tvFirst.getText()) ? View.GONE : View.VISIBLE);
			
			(viewHolder).Columns.add(tvLast);
			(viewHolder).Columns.add(tvFirst);
			rightRow.addView(tvLast);
			rightRow.addView(tvFirst);

			// The click handler uses this to find the roster entry.
			viewHolder.Position = position;
			convertView.setTag(viewHolder);
			// The listener is attached once per created row; reused rows keep it and rely on the
			// updated Position.
			convertView.setOnClickListener(new View.OnClickListener() {
				/** Opens the player page for the clicked row. */
				@Override
				public void onClick(View v) 
				{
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
			// Both texts are reset and the first name's visibility is recomputed, since the
			// previous entry may have hidden that cell.
			viewHolder = (ViewHolder)convertView.getTag();

			(viewHolder.Columns.get(0)).setText(rs.getLastNameForStats());
			(viewHolder.Columns.get(1)).setText(rs.getFirstNameForStats());
			(viewHolder.Columns.get(1)).setVisibility(Utils.isNEW(viewHolder.Columns.get(1).getText()) ? View.GONE : View.VISIBLE);

			// Updated so a click opens the entry now displayed.
			viewHolder.Position = position;
		}

		// Uses the same striping as Stats3Adapter: even positions are white and odd positions use
		// stats_alter_color.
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

	/**
	 * After this, getCount returns 0, and getView must not run because _context is null.
	 */
	public void dispose()
	{
		_context = null;
		_roster.clear();
		super.clear();
	}

	/**
	 * Columns holds the last-name and first-name cells; Position is the roster index drawn in the
	 * row.
	 */
	private class ViewHolder
	{
		public ArrayList<TextView> Columns = new ArrayList<TextView>();
		public int Position;
	}
}
