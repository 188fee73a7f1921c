/*
 * Lists either the teams of one school, when the launching intent carries a schoolId, or the teams
 * the user follows. The list appears in a ListView or a GridView, depending on which one the
 * layout provides. Each onResume starts a GetUserTeams task on the thread pool; its onPostExecute
 * builds a TeamsAdapter and makes item clicks open TeamViewActivity with the team's sport, gender
 * filter, level and id. Rows download their logos through ImageHandler and switch follow state
 * through FindTeamsActivity.toggleFollowTeam. onPause cancels the load task and pending image
 * fetches, so the teams are loaded afresh on every resume.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * adSportName and adTeamName, which the click handlers set before launching the team view, are not
 * declared here and come from MyNewsActivity.
 */
public class MyTeamsActivity extends MyNewsActivity {

    //------------------------------------------------------------------------------------------------------------------
    //  Member variables
    //------------------------------------------------------------------------------------------------------------------

    private TeamsAdapter            _adapter = null;

    /**
     * Whichever of the list and grid the layout provides is used; if the list exists the grid is
     * ignored, otherwise the grid is assumed to exist.
     */
    private ListView                _teamSearchList = null;
    private GridView                _teamSearchGrid = null;
    private TextView                _noTeams = null;

    /**
     * Holds the running load task so onPause can cancel it; a new one is created on every resume.
     */
    private GetUserTeams            _findTeamsTask = null;

    /**
     * This list is static, so it outlives each activity; a handler is added each time a row is
     * built, and the list is emptied on pause.
     */
    private static ArrayList<ImageHandler> _imageHandlers = new ArrayList<>();

    /**
     * -1 means no school was passed, in which case the user's followed teams are shown instead of
     * a school's teams.
     */
    private long                    _schoolId = -1;

    // -----------------------------------------------------------------------------------------------------------------
    //  "Adapter" class called by ListView or GridView to populate with team data
    // -----------------------------------------------------------------------------------------------------------------
    private class TeamsAdapter extends ArrayAdapter<Team> {

        private Context                 _context;
        private ArrayList<Team>         _lstTeams;
        /**
         * Caches each built row by position; convertView is never used, so a position builds its
         * view once and later calls reuse the cached one.
         */
        private HashMap<Integer, View>  _viewResults = new HashMap<>();

        public TeamsAdapter(Context context, ArrayList<Team> lstTeams) {
            super(context, 0, lstTeams);

            this._context = context;
            this._lstTeams = lstTeams;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A cached row only has its follow indicators refreshed, because following or
            // unfollowing a team can change since the row was built, while its name and logo
            // cannot.
            if (_viewResults.containsKey(position)) {
                View v = _viewResults.get(position);

                if (v != null) {
                    final TextView followText = (TextView) v.findViewById(R.id.tvFollowText);
                    final AppCompatImageView fanImage = (AppCompatImageView) v.findViewById(R.id.ivFanImage);

                    if (User.getTeamLinks().contains(_lstTeams.get(position).getId())) {
                        followText.setVisibility(View.GONE);
                        fanImage.setVisibility(View.VISIBLE);
                    } else {
                        fanImage.setVisibility(View.GONE);
                        followText.setVisibility(View.VISIBLE);
                    }

                    return v;
                }
            }

            final LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView;

            // The row layout follows the container in use: a list row when the ListView exists, a
            // grid cell otherwise.
            if (_teamSearchList != null)
                rowView = inflater.inflate(R.layout.find_teams_fragment_adapter, parent, false);
            else
                rowView = inflater.inflate(R.layout.myteams_grid, parent, false);

            final ImageView ivTeamLogo = (ImageView) rowView.findViewById(R.id.ivTeamLogo);
            final TextView teamName = (TextView) rowView.findViewById(R.id.tvTeamName);
            final TextView sportLevel = (TextView) rowView.findViewById(R.id.tvTeamSportLevel);
            final TextView followText = (TextView) rowView.findViewById(R.id.tvFollowText);
            final AppCompatImageView fanImage = (AppCompatImageView) rowView.findViewById(R.id.ivFanImage);

            final long teamId = _lstTeams.get(position).getId();

            // Both follow controls carry the team id as their tag, and both clicks pass the same
            // id, text and image to toggleFollowTeam, so either control switches the same team.
            fanImage.setTag(teamId);
            followText.setTag(teamId);

            View.OnClickListener followListener;
            followText.setOnClickListener(followListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindTeamsActivity.toggleFollowTeam(MyTeamsActivity.this, TeamsAdapter.this, teamId, followText, fanImage);
                }
            });

            fanImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindTeamsActivity.toggleFollowTeam(MyTeamsActivity.this, TeamsAdapter.this, teamId, followText, fanImage);
                }
            });

            // Each newly built row starts its own 64 by 64 logo download; the handler is kept in
            // the static list, which is emptied on pause.
            ImageHandler imageHandler = ImageHandler.newTeamLogoHandler(new Dimensions(64, 64), _lstTeams.get(position).getId(),
                    MyTeamsActivity.this);

            _imageHandlers.add(imageHandler);

            imageHandler.download(new ITeamLogoDownloader() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    ivTeamLogo.setImageBitmap(bitmap);
                }

                @Override
                public void onError() {

                }
            });

            teamName.setText(_lstTeams.get(position).getName());
            sportLevel.setText(_lstTeams.get(position).getSportLevelDesc());

            // Only the followed case is set here; a freshly inflated row otherwise keeps the
            // layout's own visibility for the follow text and fan image.
            if (User.getTeamLinks().contains(_lstTeams.get(position).getId())) {

                // hide the "follow" underlined text and show the Fan Add image
                followText.setVisibility(View.GONE);
                fanImage.setVisibility(View.VISIBLE);
            }

            // Stored before returning so the next getView for this position takes the refresh-only
            // path above.
            _viewResults.put(position, rowView);
            rowView.setTag(_lstTeams.get(position).getName());
            return rowView;
        }
    }

    /**
     * get the school's teams, or the teams the user follows
     */

    private class GetUserTeams extends AsyncTask<Void, Void, ArrayList<Team>> {

        @Override
        protected ArrayList<Team> doInBackground(Void... params) {

            ArrayList<Team> lstTeams;
            // With a school id, its teams come from one portal call. Without one, each followed
            // team is fetched one by one and failed lookups are dropped, so the list can be
            // shorter than the user's follow list.
            if (_schoolId != -1) {
                lstTeams = Team.getPortalTeams(_schoolId);
            } else {
                lstTeams = new ArrayList<>();
                for (int i = 0; i < User.getTeamLinks().size(); i++) {
                    Team tm = Team.getTeamInfo(User.getTeamLinks().get(i));
                    if (tm != null) lstTeams.add(tm);
                }
            }
            return lstTeams;
        }

        @Override
        protected void onPostExecute(final ArrayList<Team> result) {

           // A null or empty result shows the "no teams" message instead of an empty list.
           if (result != null && result.size() > 0) {

               _adapter = new TeamsAdapter(MyTeamsActivity.this, result);

               if (_teamSearchList != null) {
                   _teamSearchList.setVisibility(View.VISIBLE);
                   _teamSearchList.setAdapter(_adapter);

                   _teamSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                       @Override
                       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                           // The adapter wraps this same result list, so a clicked position
                           // indexes the matching team directly.
                           long schoolTeamId = result.get(position).getId();
                           Sport sport = result.get(position).getSport();
                           String level = TeamLevel.getDisplayNameById(result.get(position).getLevel());
                           adSportName = sport.getInternalName();
                           adTeamName = result.get(position).getName();

                           Bundle args = new Bundle();
                           args.putLong("sportId", sport.getSportId());
                           args.putInt("genderFilter", sport.getGender().getIntValue());
                           args.putInt("type", 1);
                           args.putString("level", level);
                           args.putLong("teamId", schoolTeamId);

                           ActivityLauncher.launchWithBackstack(MyTeamsActivity.this, TeamViewActivity.class, args);
                       }
                   });

               } else {
                   // Reached only when the ListView is absent, so the grid gets the adapter and
                   // the same click handling.
                   _teamSearchGrid.setVisibility(View.VISIBLE);
                   _teamSearchGrid.setAdapter(_adapter);
                   _teamSearchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                       @Override
                       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                           long schoolTeamId = result.get(position).getId();
                           Sport sport = result.get(position).getSport();
                           String level = TeamLevel.getDisplayNameById(result.get(position).getLevel());
                           adSportName = sport.getName();
                           adTeamName = result.get(position).getName();

                           Bundle args = new Bundle();
                           args.putLong("sportId", sport.getSportId());
                           args.putInt("genderFilter", sport.getGender().getIntValue());
                           args.putInt("type", 1);
                           args.putString("level", level);
                           args.putLong("teamId", schoolTeamId);

                           ActivityLauncher.launchWithBackstack(MyTeamsActivity.this, TeamViewActivity.class, args);
                       }
                   });
               }
           } else
               if (_noTeams != null)
                   _noTeams.setVisibility(View.VISIBLE);
        }

    }

    // ------------------------------------------------------------------------------------------------------------------
    //  Activity creation and destruction
    // ------------------------------------------------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_teams_activity);

        // Either of the list and grid may be null if the layout lacks it, and the adapter and task
        // choose by checking the list for null.
        _teamSearchList = (ListView) findViewById(R.id.ralmvTeamSearchList);
        _teamSearchGrid = (GridView) findViewById(R.id.grdTeamList);
        _noTeams = (TextView) findViewById(R.id.errorMessage);
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.MY_TEAMS);
    }

    @Override
    public void onResume () {

        Intent intent = getIntent();
        // The school id is read again on each resume, with -1 as the default when the intent
        // carries none.
        _schoolId = intent.getLongExtra("schoolId", -1);

        // A fresh load on each resume means follow changes made in another screen show up when the
        // user returns here.
        _findTeamsTask = new GetUserTeams();
        _findTeamsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        super.onResume();
    }

    @Override
    public void onPause() {

        // A cancelled AsyncTask does not run onPostExecute, so a load that finishes after pausing
        // never binds its adapter.
        if(_findTeamsTask != null)
            _findTeamsTask.cancel(true);

        _findTeamsTask = null;

        cancelImageFetch();
        // ImageHandler.cancel is static and called once for all fetches; clearing the static list
        // afterwards drops the handlers gathered from earlier rows.
        _imageHandlers.clear();

        super.onPause();
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Helper Methods
    //------------------------------------------------------------------------------------------------------------------
    private static void cancelImageFetch() {
        ImageHandler.cancel();
    }
}
