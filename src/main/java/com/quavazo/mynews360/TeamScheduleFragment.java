/*
 * Shows a team's season schedule as a list with a title header, opening event details when a game
 * known to the portal is tapped. Each onResume starts a GetSchedule task that downloads the
 * schedule for the "teamid" argument, and onPause cancels it. The task only checks the returned
 * object for null; the title and entries are then read through static TeamSchedule accessors and
 * handed to TeamScheduleAdapter. Tapped rows pass the sport, gender filter and level arguments
 * from newInstance on to EventDetailsActivity.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.TeamSchedule;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.TeamScheduleEntry;

import java.util.ArrayList;

public class TeamScheduleFragment extends MyNewsFragment
{
   	private TextView _tvNoStandingsMessage;
    private ProgressBar _pbProgressbar;
    private ListView _lvItemsList;
    private TextView _scheduleTitle;
    private GetSchedule _findScheduleTask = null;
    /**
     * These three fields are not read here; the values they name are read from the arguments
     * instead.
     */
    private long _SportId = -1;
    private int _GenderFilterInt = 0;
    private String _Level = "";

    public TeamScheduleFragment() { }

    public static TeamScheduleFragment newInstance(long teamId, long sportId, int genderFilterInt, String level)
    {
        TeamScheduleFragment newFragment = new TeamScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teamid", teamId);
        bundle.putLong("sportid", sportId);
        bundle.putInt("genderfilter", genderFilterInt);
        bundle.putString("level", level);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onResume() {
        // The task is started before the superclass resume, and a new one is built each time
        // because an AsyncTask runs only once.
        this._findScheduleTask = new GetSchedule();
        this._findScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Cancelling lets onPostExecute return early instead of updating views of a paused
        // fragment.
        if(this._findScheduleTask != null) this._findScheduleTask.cancel(true);
        this._findScheduleTask = null;
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.team_schedule_fragment, container, false);

        // Get the UI elements from the layout resource
        _pbProgressbar = (ProgressBar) view.findViewById(R.id.pbProgressbar);
        _tvNoStandingsMessage = (TextView) view.findViewById(R.id.tvNoStandingsMessage);

        _lvItemsList = (ListView) view.findViewById(R.id.lvItemsList);
        // The header is added before any adapter is set, and with isSelectable false it cannot be
        // tapped.
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.team_schedule_header, _lvItemsList, false);
        this._lvItemsList.addHeaderView(header, null, false);

        // The title view lives in the header, not in the fragment layout, so it is looked up
        // there.
        _scheduleTitle = (TextView) header.findViewById(R.id.scheduletitle);

        return view;
    }

    private class GetSchedule extends AsyncTask<Void, Void, TeamSchedule>
    {
        @Override
        protected void onPreExecute()
        {
            _pbProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected TeamSchedule doInBackground(Void... params)
        {
            TeamSchedule schedule = TeamSchedule.getTeamSchedule(getArguments().getLong(
                    "teamid"));
            return schedule;
        }

        @Override
        protected void onPostExecute(final TeamSchedule result)
        {
            // A cancelled task leaves the progress bar as it is and changes nothing else.
            if (isCancelled()) return;

            _pbProgressbar.setVisibility(View.GONE);

            boolean show_msg = false;
            if (result == null) {
                show_msg = true;
            } else {
                // Now check if there is anything within the schedule entries
                if (TeamSchedule.getScheduleEntries() == null || TeamSchedule.getScheduleEntries().size()== 0) {
                    show_msg = true;
                }
            }

            if(show_msg) {
                _lvItemsList.setVisibility(View.GONE);
                _tvNoStandingsMessage.setVisibility(View.VISIBLE);
                return;
            }

            if (isCancelled()) return;

            _scheduleTitle.setText(TeamSchedule.getScheduleTitle());
            TeamScheduleAdapter adapter = new TeamScheduleAdapter(
                    getActivity(), TeamSchedule.getScheduleEntries());
            _lvItemsList.setAdapter(adapter);

            _lvItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {
                    //Account for the header, which is index 0
                    TeamScheduleEntry selected = TeamSchedule.getScheduleEntries().get(position-1);
                    // An event id of 0 marks a game with no portal page, so the tap is ignored.
                    if(selected.getPortalEventId()==0)
                    {
                        // Does not exist in portal
                        return;
                    }
                    Bundle args = new Bundle();
                    args.putLong("eventId", selected.getPortalEventId());
                    args.putBoolean("translate", false);
                    args.putLong("sportId", getArguments().getLong("sportid"));
                    // The default BOYS value is only used when the arguments lack "genderfilter",
                    // which newInstance always sets.
                    args.putInt("genderFilter",
                            getArguments().getInt("genderfilter",
                                    FilterGender.BOYS.getIntValue()));
                    args.putInt("type", 2);
                    args.putString("level", getArguments().getString("level"));
                    ActivityLauncher.launchWithBackstack(
                            _lvItemsList.getContext(),
                            EventDetailsActivity.class,
                            args);
                }
            });
        }
    }

    private class TeamScheduleAdapter extends ArrayAdapter<TeamScheduleEntry>
    {
        private Context mContext = null;
        private ArrayList<TeamScheduleEntry> mEntries = null;

        public TeamScheduleAdapter(Context context,
                                   ArrayList<TeamScheduleEntry> entries)
        {
            super(context, 0, entries);

            this.mEntries = entries;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            TeamScheduleEntry entry = this.mEntries.get(position);

            // Always inflate a fresh view
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Because a new row is inflated for every position, convertView is never reused
                // and needs no holder.
                convertView = inflater.inflate(R.layout.team_schedule_item, parent,
                        false);

            TextView tvDate = (TextView) convertView.findViewById(R.id.date);
            TextView tvOpponent = (TextView) convertView.findViewById(R.id.opponent);
            TextView tvVenue = (TextView) convertView.findViewById(R.id.venue);
            TextView tvTime = (TextView) convertView.findViewById(R.id.time);
            TextView tvScore = (TextView) convertView.findViewById(R.id.score);
            TextView tvOutcome = (TextView) convertView.findViewById(R.id.outcome);
            // Odd adapter positions take the alternate color resource, read as a string and
            // parsed, while even ones are white, which gives striped rows.
            String uiColor = position % 2 != 0 ?
                    getResources().getString(R.color.stats_alter_color) : "#ffffff";
            convertView.setBackgroundColor(Color.parseColor(uiColor));

            tvDate.setText(entry.getDisplayDate());

            // Away games get an "@ " prefix before the opponent name.
            if (entry.isHome())
                tvOpponent.setText(entry.getOpponent());
            else
                tvOpponent.setText("@ " + entry.getOpponent());

            tvTime.setText(entry.getDisplayTime());
            tvVenue.setText(entry.getVenue());

            // With scores present, a team score of 21 and opponent score of 14 shows as "21 - 14";
            // otherwise the text is cleared.
            if(entry.hasScores()) {
                tvScore.setText(
                    String.format("%d - %d", entry.getTeamScore(), entry.getOpponentScore()));
            } else {
                tvScore.setText("");
            }

            // Set the outcome text
            tvOutcome.setText(entry.getWinCondition());

            // Return the completed view
            return convertView;
        }
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_SCHEDULE);
    }
}
