/*
 * Shows league standings for one sport in a list, loading them off the UI thread with an
 * AsyncTask. The sport is the app's sport filter, or the only sport, or one picked through intent
 * extras. A progress bar shows until the rows or a "no standings" message replace it. The adapter
 * shows a league header only at the first row of each league.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Standings;
import com.quavazo.mynews360.mtslogic.CoherentStanding;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

import java.util.ArrayList;

public class StandingsActivity extends MyNewsActivity implements iFilterBySport
{
    private ProgressBar _progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standings_activity);

        final LinearLayout llMainLayoutWrapper   = (LinearLayout)findViewById(R.id.llMainLayoutWrapper);
        TextView           tvNoStandingsMessage  = (TextView)    findViewById(R.id.tvNoStandingsMessage);
        final ListView     lvItemsList           = (ListView)    findViewById(R.id.lvItemsList);
                           _progressBar          = (ProgressBar) findViewById(R.id.pbScores);

        Sport sport = MyNewsApp.getSportFilter();

        // A default filter means no sport was chosen, so one is resolved here. With no sports at
        // all, the default sport is kept and used for the request.
        if(sport.isDefault())
        {
            if(Sport.getSportsList().size() == 1)
            {
                sport = Sport.getSportsList().get(0);
            }
            else if(Sport.getSportsList().size() > 1)
            {
                // Both extras are needed, with -1 marking absence; if either is missing the
                // default sport is kept. If getSportById finds no match, the null result shows the
                // message below.
                long sportId     = getIntent().getLongExtra("SPORTID", -1L);
                int  sportGender = getIntent().getIntExtra("SPORTGENDER", -1);

                if(sportId != -1L && sportGender != -1) sport = Sport.getSportById(sportId, FilterGender.from(sportGender));
            }
        }

        final Sport finalSport = sport;

        if(finalSport == null)
        {
            _progressBar.setVisibility(View.GONE);

            tvNoStandingsMessage.setVisibility(View.VISIBLE);

            return;
        }

        TextView tvFilterDesc = (TextView)findViewById(R.id.tvFilterDesc);
        tvFilterDesc.setText(finalSport.getName());

        // executeOnExecutor runs the task on the thread pool, not the shared serial AsyncTask
        // queue.
        new AsyncTask<Void, Void, ArrayList<CoherentStanding>>()
        {
            @Override
            protected void onPreExecute()
            {
                _progressBar.setVisibility(View.VISIBLE);
                llMainLayoutWrapper.setVisibility(View.GONE);
            }

            @Override
            protected ArrayList<CoherentStanding> doInBackground(Void... params)
            {
                // The sport id is narrowed from long to int for the request.
                return Standings.getStandings(finalSport.getGender(), 1, (int)finalSport.getSportId());
            }

            @Override
            protected void onPostExecute(ArrayList<CoherentStanding> standings)
            {
                _progressBar.setVisibility(View.GONE);

                // An empty result and a failed load (null) show the same message.
                if(standings == null || standings.size() == 0)
                {
                    tvNoStandingsMessage.setVisibility(View.VISIBLE);

                    return;
                }

                llMainLayoutWrapper.setVisibility(View.VISIBLE);

                StandingsAdapter adapter = new StandingsAdapter(StandingsActivity.this, standings);

                lvItemsList.setAdapter(adapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each row is built once per position and cached, ignoring convertView, so all rows stay in
     * memory while the adapter lives.
     */
    private class StandingsAdapter extends ArrayAdapter<CoherentStanding>
    {
        private Context                    mContext     = null;
        private ArrayList<CoherentStanding>mStandings   = null;

        private String mLastLeagueName   = "";
        /**
         * Holds the league of the row built most recently, in build order, not position order.
         */
        private SparseArray<View>mItems = new SparseArray<>();

        public StandingsAdapter(Context context, ArrayList<CoherentStanding> standings)
        {
            super(context, 0, standings);

            mContext   = context;
            mStandings = standings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View grid = mItems.get(position);

            if(grid == null)
            {
                grid = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standings_activity_list_item, parent, false);

                LinearLayout llLeagueHeader  = (LinearLayout)grid.findViewById(R.id.llLeagueHeader);
                LinearLayout llTeamItem      = (LinearLayout)grid.findViewById(R.id.llTeamItem);
                TextView     tvLeagueName    = (TextView)    grid.findViewById(R.id.tvLeagueName);
                TextView     tvTeamName      = (TextView)    grid.findViewById(R.id.tvTeamName);
                TextView     tvLeageScores   = (TextView)    grid.findViewById(R.id.tvLeageScores);
                TextView     tvOverallScores = (TextView)    grid.findViewById(R.id.tvOverallScores);

                // Headers depend on the order rows are first built. Building A, A, B from top to
                // bottom hides only the second row's header. Rows built out of order, such as when
                // opening mid-list, can compare against the wrong neighbour, but the cache keeps
                // whatever was chosen.
                if(mLastLeagueName.equals(mStandings.get(position).getLeagueName()))
                    llLeagueHeader.setVisibility(View.GONE);

                mLastLeagueName = mStandings.get(position).getLeagueName();

                tvLeagueName   .setText(mLastLeagueName);
                tvTeamName     .setText(mStandings.get(position).getTeamName());
                tvLeageScores  .setText(mStandings.get(position).getLeageScore());
                tvOverallScores.setText(mStandings.get(position).getOverAllScore());

                mItems.append(position, grid);
            }

            return grid;
        }
    }

    @Override
    public GTracker getTrackingName()
    {
        // Names this screen for analytics as the 360 standings page.
        return GTracker.for360(Tracking.Name360.STANDINGS);
    }
}
