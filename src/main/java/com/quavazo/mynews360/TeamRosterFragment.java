/*
 * Shows a team's roster as a list with a spinner that re-sorts it by any roster field. Each
 * onResume starts a GetRoster task that downloads the roster for the "teamId" argument, and
 * onPause cancels it. On a non-empty result the task builds a TeamRosterAdapter, fills the spinner
 * with the roster fields, and selects the default sort field, which in turn sorts the roster and
 * refreshes the list. Each row shows the first three fields as number, last name and first name,
 * and every later field in stacked pairs whose column widths are measured once across all entries
 * and kept in the static _valueWidths. Tapping a row opens the player page for the entry last
 * bound to it.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.TeamRoster;
import com.quavazo.mynews360.mtslogic.RosterEntry;
import com.quavazo.mynews360.mtslogic.RosterField;

import java.util.ArrayList;

public class TeamRosterFragment extends MyNewsFragment
{
	/**
	 * The running download; recreated on every resume and cleared on pause.
	 */
	private GetRoster _getRoster;

	private TextView _tvNoStandingsMessage;
	private ProgressBar _pbProgressbar;
	private ListView _lvItemsList;
	private Spinner _filterSpinner;
	private TextView _filterLabel;
	private View _filterLayout;
	/**
	 * Kept so the spinner listener can sort it and look up fields by position.
	 */
	private TeamRoster _teamRoster;

	/**
	 * Column width per field index, shared by every instance because it is static; onCreateView
	 * clears it and the first fresh row fills it.
	 */
	private static SparseArray<Integer> _valueWidths = new SparseArray<Integer>();

	public TeamRosterFragment() { }

    public static TeamRosterFragment newInstance(long teamId, String teamName)
    {
        TeamRosterFragment newFragment = new TeamRosterFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teamId", teamId);
        bundle.putString("teamName", teamName);
        newFragment.setArguments(bundle);
        return newFragment;
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// A new task is needed each time because an AsyncTask can only be executed once.
		_getRoster = new GetRoster();
        _getRoster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPause()
	{
		if (_getRoster != null) _getRoster.cancel(true);

		_getRoster = null;

		super.onPause();
	}

    /**
     * Html.fromHtml with one argument is deprecated from API 24, so newer devices pass the legacy
     * mode flag instead.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String source)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // The fragment instance, with its fields, is kept across configuration changes; only the
	    // view is rebuilt.
	    setRetainInstance(true);
		View view = inflater.inflate(R.layout.team_roster_fragment, container, false);

       	_pbProgressbar = (ProgressBar) view.findViewById(R.id.pbProgressbar);
        _tvNoStandingsMessage = (TextView) view.findViewById(R.id.tvNoStandingsMessage);
        _lvItemsList = (ListView) view.findViewById(R.id.lvItemsList);
        _filterSpinner = (Spinner) view.findViewById(R.id.filterSpinner);
        _filterLabel = (TextView) view.findViewById(R.id.filterLabel);
        _filterLayout = view.findViewById(R.id.filterLayout);

        // Widths from an earlier roster or layout are dropped so the next adapter measures them
        // again.
        _valueWidths.clear();

        // Tapping the label opens the spinner, so the label acts as the visible trigger for the
        // sort choice.
        _filterLabel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if (_filterSpinner == null) return;

				_filterSpinner.performClick();
			}
		});

		return view;
	}

	private class GetRoster extends AsyncTask<Void, Void, TeamRoster>
	{
		@Override
		protected void onPreExecute()
		{
            _pbProgressbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected TeamRoster doInBackground(Void... params)
		{
			// Runs off the main thread; the id comes from the arguments set in newInstance.
			return TeamRoster.downloadTeamRoster(getArguments().getLong("teamId"));
		}

		@Override
		protected void onPostExecute(final TeamRoster result)
		{
			_pbProgressbar.setVisibility(View.GONE);

			// A missing roster, no players or no fields all lead to the empty message, since rows
			// need at least the first three fields to bind.
			if(    result == null
				|| result.getEntries().isEmpty()
			    || result.getFields().isEmpty()) {

                _lvItemsList.setVisibility(View.GONE);
                _tvNoStandingsMessage.setVisibility(View.VISIBLE);
				return;
			}

			// The progress bar and empty-state checks above still run for a cancelled task; only
			// the list setup is skipped.
			if(isCancelled()) return;

			_teamRoster = result;

			final TeamRosterAdapter adapter = new TeamRosterAdapter(
				getContext(), _teamRoster, getArguments().getLong("teamId"), getArguments().getString("teamName"));

            _lvItemsList.setAdapter(adapter);
            _filterLayout.setVisibility(View.VISIBLE);

            // The spinner shows every roster field, so its positions match indexes into
            // getFields().
            final ArrayAdapter<RosterField> filterAdapter =
				new ArrayAdapter<RosterField>(getContext(), android.R.layout.simple_spinner_item, (ArrayList<RosterField>) _teamRoster.getFields());
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			_filterSpinner.setAdapter(filterAdapter);
			_filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					/**
					 * Get item and sort on it.
					 */
					RosterField field = ((ArrayList<RosterField>) _teamRoster.getFields()).get(position);
					// The chosen field's label is shown underlined through the HTML helper above.
					_filterLabel.setText(fromHtml("<u>" + field.getLabel() + "</u>"));

		            // Sorting changes the list shared with the adapter, so notifying it is enough
		            // to redraw rows in the new order.
		            _teamRoster.sort(field, true);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});

            /**
             * Now look up which field has the default sort applied and make it the default selected field.
			 */
            int selected = 0;
            RosterField defaultSortField = _teamRoster.getDefaultSortField();

            // selected counts the fields before the one whose id matches the default sort field;
            // for fields with ids 5, 9, 2 and a default of 2, it ends at 2.
            for (RosterField field : _teamRoster.getFields())
            {
                if (field.getId() == defaultSortField.getId()) break;

                selected++;
            }

            // Setting the selection fires onItemSelected, which performs the initial sort and sets
            // the label.
            _filterSpinner.setSelection(selected);
		}
	}

	private static class TeamRosterAdapter extends ArrayAdapter<RosterEntry>
	{
		private ArrayList<RosterEntry> _entries;
		private ArrayList<RosterField> _fields;
		private Context _context = null;
		private long _teamId = -1;
		private String _teamName = "";

		public TeamRosterAdapter(Context context, TeamRoster roster, long teamId, String teamName)
		{
			// The resource id -1 is never inflated because getView inflates its own layouts.
			super(context, -1, (ArrayList<RosterEntry>) roster.getEntries());

			_context = context;
			_entries = (ArrayList<RosterEntry>) roster.getEntries();
			_fields = (ArrayList<RosterField>) roster.getFields();
			_teamId = teamId;
			_teamName = teamName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Without a context no inflater can be obtained, so the recycled view, possibly null,
			// is returned as is.
			if (_context == null) return convertView;

			final RosterEntry entry = _entries.get(position);
			ViewHolder viewHolder = null;
			View view = null;

			// Only views this adapter tagged with a ViewHolder are reused; anything else gets a
			// fresh row.
			if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder)
			{
				viewHolder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			else
			{
				/**
				 * Create a new holder for the values that this view has, so we don't
				 * have to look them up all of the time.
				 */
				viewHolder = new ViewHolder();

				/**
				 * Inflate the view from the appropriate resource file.
				 */
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.team_roster_item, parent, false);

				/**
				 * Get the holders for the most basic fields: number, last name, and first name.
				 */
				viewHolder.txtNumber = (TextView) view.findViewById(R.id.number);
				viewHolder.txtLastName = (TextView) view.findViewById(R.id.lastName);
				viewHolder.txtFirstName = (TextView) view.findViewById(R.id.firstName);

				/**
				 * Now go through all of the fields after those three, adding items for each of them.
				 * The fields appear in pairs, with the upper field's value above the lower
				 * field's value.
				 */
                ViewGroup holder = (ViewGroup) view.findViewById(R.id.values);

                // Widths are measured once, on the first fresh row after the clear in
                // onCreateView, using a throwaway value view that is never attached.
                if (_valueWidths.size() == 0)
                {
                    View temp = inflater.inflate(R.layout.team_roster_value, holder, false);
                    TextView top = (TextView) temp.findViewById(R.id.top);
                    TextView bot = (TextView) temp.findViewById(R.id.bottom);

                    for (RosterEntry e : _entries)
                    {
                        // i steps through fields in pairs: the top gets field i, the bottom field
                        // i+1 through ++i, and the wider of the two is kept under the bottom's
                        // index.
                        for (int i = 3; i < _fields.size(); i++)
                        {
                            top.setText(e.getValue(_fields.get(i)));
                            // Measuring with 0, 0 gives an unspecified spec, so the measured width
                            // is the text's natural width.
                            top.measure(0, 0);

                            int width = top.getMeasuredWidth();

                            if (i < _fields.size() - 1)
                            {
                                bot.setText(e.getValue(_fields.get(++i)));
                                bot.measure(0, 0);

                                width = Math.max(width, bot.getMeasuredWidth());
                            }

                            // The stored width is the maximum over all entries, so each column
                            // fits its longest value.
                            int adjusted = Math.max(width, _valueWidths.get(i, 0));

                            _valueWidths.put(i, adjusted);
                        }
                    }
                }

				// With 8 fields, columns are built for indexes 3, 5 and 7, each holding a top and
				// bottom pair; index 7 is last and gets no bottom.
				for(int i = 3; i < _fields.size(); i += 2)
				{
					View item = inflater.inflate(R.layout.team_roster_value, holder, false);
					viewHolder.Tops.put(i, (TextView) item.findViewById(R.id.top));

					// Bottoms are keyed by i times the field count (24 and 40 for 8 fields), so
					// they never share a key with the tops.
					if(i < _fields.size() - 1) viewHolder.Bots.put(i * _fields.size(), (TextView) item.findViewById(R.id.bottom));

					holder.addView(item);
				}

				/**
				 * Bind on click to navigate the player info page.
				 */
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tag is read at click time, so the row opens whichever entry was
						// bound to it last, not the one it was created for.
						if (v == null || v.getTag() == null || !(v.getTag() instanceof ViewHolder)) return;

						ViewHolder holder = (ViewHolder) v.getTag();
						Bundle args = new Bundle();

						// The holder keeps the entry most recently bound to this view.
						args.putLong("playerId", holder.entry.getPlayerId());
						args.putLong("teamId", _teamId);

						ActivityLauncher.launchWithBackstack(_context, PlayerActivity.class, args);
					}
				});

				view.setTag(viewHolder);
			}

			// Fields 0, 1 and 2 fill the fixed number, last name and first name views.
			viewHolder.txtNumber.setText(entry.getValue(_fields.get(0)));
			viewHolder.txtLastName.setText(entry.getValue(_fields.get(1)));
			viewHolder.txtFirstName.setText(entry.getValue(_fields.get(2)));
			viewHolder.entry = entry;

			for(int i = 3; i < _fields.size(); i++)
			{
				viewHolder.Tops.get(i).setText(entry.getValue(_fields.get(i)));
				// Widths are read at i + 1, the key used while measuring; with a lone last field
				// the width is stored under i.
				viewHolder.Tops.get(i).setWidth(_valueWidths.get(i + 1, _valueWidths.get(i)));

				if(i < _fields.size() - 1)
				{
					// For the pair at 3 and 4 with 8 fields, both the top and the bottom take the
					// width stored under 4, and the bottom is found at key 24.
					viewHolder.Bots.get(i * _fields.size()).setWidth(_valueWidths.get(i + 1));
					viewHolder.Bots.get(i * _fields.size()).setText(entry.getValue(_fields.get(i + 1)));
					// The extra increment skips the field just placed in the bottom view, matching
					// the column layout built above.
					i++;
				}
			}

			return view;
		}
	}

	private static class ViewHolder
    {
		public TextView txtNumber;
		public TextView txtLastName;
		public TextView txtFirstName;
		public RosterEntry entry;

		/**
		 * Tops are keyed by field index and Bots by index times field count, as set when the row
		 * is created.
		 */
		public SparseArray<TextView> Tops = new SparseArray<TextView>();
		public SparseArray<TextView> Bots = new SparseArray<TextView>();
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_ROSTER);
    }
}
