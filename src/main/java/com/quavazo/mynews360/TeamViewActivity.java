/*
 * Shows one team's page: it reads the sport, gender filter, level and team id from the launching
 * Intent, fetches the team in the background, then fills the header and attaches a four-tab pager
 * of team fragments. A follow button toggles the user's follow of the team, asking for sign-in
 * first when needed, and flips between a text and an image to show the state. The pager adapter is
 * built only once the fetch returns a team, so follow refreshes skip it until then. The tab
 * fragments for the schedule read sport, gender and level straight from the activity fields set in
 * onCreate.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;

public class TeamViewActivity extends MyNewsActivity {

    private long _SportId                    = -1;
    private FilterGender _GenderFilter       = FilterGender.BOYS;
    private String _Level                    = "";
    private int _type                        = 0;
    private long _TeamId                     = -1;
    private FetchTeamInfoTask _fetchTeamInfoTask;
    private static ArrayList<ImageHandler> _imageHandlers = new ArrayList<>();

    private ImageView _ivTeamLogo;
    private TextView _txtTeam;
    private TextView _txtTeamName;
    private TextView _txtSport;
    private ViewPager _teamPager;
    private TextView _errorMessage;
    private PagerSlidingTabStrip _pagerSlidingTabStrip;
    private TeamPagerAdapter _teamPagerAdapter;

    private boolean mFcmPrompted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();

        // Missing extras fall back to -1 for the ids and 0 for the gender value; a missing level
        // gives null, which String.format later prints as the text null.
        _SportId        = myIntent.getLongExtra("sportId", -1);
        _GenderFilter   = FilterGender.from(myIntent.getIntExtra("genderFilter", 0));
        _type           = myIntent.getIntExtra("type", 0);
        _Level          = myIntent.getStringExtra("level");
        _TeamId         = myIntent.getLongExtra("teamId", -1);

        setContentView(com.quavazo.mynews360.R.layout.team_view_activity);

        _ivTeamLogo                 = (ImageView) this.findViewById(R.id.ivTeamLogo);
        _txtTeam                    = (TextView) this.findViewById(R.id.team);
        _txtTeamName                = (TextView) this.findViewById(R.id.teamName);
        _txtSport                   = (TextView) this.findViewById(R.id.tvSportLevel);
        _teamPager                  = (ViewPager) this.findViewById(R.id.teamPager);
        _errorMessage               = (TextView) this.findViewById(R.id.teamviewerror);
        _pagerSlidingTabStrip       = (PagerSlidingTabStrip) this.findViewById(R.id.pstsTabs);

        // Start with the pager shown and the error hidden; only a failed fetch reverses this.
        _errorMessage.setVisibility(View.GONE);
        _teamPager.setVisibility(View.VISIBLE);

        View followButton = findViewById(R.id.fanButton);
        View followText   = findViewById(R.id.followText);
        View followImage  = findViewById(R.id.followImage);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is read when the click happens, so it is null if the team fetch has
                // not yet succeeded.
                toggleFollowTeam(TeamViewActivity.this, _teamPagerAdapter, _TeamId, followText, followImage);
            }
        });

        // The image shows the followed state and the text the unfollowed state, taken from the
        // user's saved team links at creation.
        if (User.getTeamLinks().contains(_TeamId)) {
            followText   .setVisibility(View.GONE);
            followImage  .setVisibility(View.VISIBLE);
        } else {
            followImage  .setVisibility(View.GONE);
            followText   .setVisibility(View.VISIBLE);
        }

        // The task runs on the shared thread pool, and its result is applied on the UI thread in
        // onPostExecute.
        _fetchTeamInfoTask = new FetchTeamInfoTask();
        _fetchTeamInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        ImageHandler.cancel();
        super.onStop();
    }

    /**
     * Plain clicks pass a null follow, which means toggle the current state.
     */
    private void toggleFollowTeam(Activity activity, PagerAdapter pagerAdapter, long teamId, View followText, View followImage) {
        toggleFollowTeam(activity, pagerAdapter, teamId, followText, followImage, null);
    }

    /**
     * With a signed-in user, sends the follow change in the background, may prompt to enable push
     * notifications, and updates the button views at once without waiting for the server call.
     */
    private void toggleFollowTeam(Activity activity, PagerAdapter pagerAdapter, long teamId, View followText, View followImage, Boolean follow) {
        if (!User.isSignedIn()) {
            // The sign-in prompt is asynchronous; on success the method calls itself with follow
            // set to true, so a fresh sign-in always follows rather than toggles.
            Utils.promptToSignIn(activity, (flag) -> {
                if (flag) {
                    // So if the user just logged in, click on follow team for them.
                    toggleFollowTeam(activity, pagerAdapter, teamId, followText, followImage, true);
                    if (_teamPagerAdapter != null) {
                        _teamPagerAdapter.notifyDataSetChanged();
                    }
                }
            });
            return;
        }
        // && binds tighter than ||, so an explicit true always follows; otherwise the result is
        // the opposite of the current state, e.g. null with the team already followed gives false,
        // an unfollow.
        final boolean followNow = follow != null && follow || !User.isFollowing(teamId);
        AsyncTask task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Team.followTeam(teamId, followNow);
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                // Refreshing the adapter after the call lets the tab fragments be rebuilt with the
                // new follow state.
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The push prompt appears only when the user has not yet agreed and has no team links.
        if (!Fcm.userOkayed() && !User.hasTeamLinks()) {
            Fcm.promptToEnable(activity, null);
        }

        // The views change on the UI thread right away, based on the intended state, while the
        // network call is still running.
        if (!followNow) {
            followImage.setVisibility(View.GONE);
            followText.setVisibility(View.VISIBLE);
        } else {
            followText.setVisibility(View.GONE);
            followImage.setVisibility(View.VISIBLE);
        }
    }

    // Tracking methods
    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM);
    }

    /**
     * Inner class so it can read the activity's team id and write its views and adapter field.
     */
    private class FetchTeamInfoTask extends AsyncTask<Void, Void, Team> {

        public FetchTeamInfoTask() {}

        @Override
        protected Team doInBackground(Void... params) {
            return Team.getTeamInfo(_TeamId);
        }

        @Override
        protected void onPostExecute(Team team) {
            // A null team is the failure case: the error text replaces the pager and no adapter is
            // created.
            if(team != null) {
                Sport sport = Sport.getSportById(_SportId, _GenderFilter);

                if (_ivTeamLogo != null) {
                    _ivTeamLogo.setVisibility(View.VISIBLE);
                    // The logo is requested at 100 by 100 for the fetched team's id; on error the
                    // view is left as it is.
                    ImageHandler newTeamLogoHandler = ImageHandler.newTeamLogoHandler(new Dimensions(100, 100), team.getId(), TeamViewActivity.this);
                    newTeamLogoHandler.download(new ITeamLogoDownloader() {
                        @Override
                        public void onSuccess(Bitmap logoBmp) {
                            _ivTeamLogo.setImageBitmap(logoBmp);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }

                _txtTeam.setText(team.getName());
                _txtTeamName.setText(team.getAlias());
                // A missing sport leaves just the level and a trailing space, e.g. "Varsity ".
                _txtSport.setText(String.format("%s %s", _Level, sport == null ? "" : sport.getName()));

                // The tab order must match the cases in getRealItem: News 0, Roster 1, Schedule 2,
                // Stats 3.
                ArrayList<String> tabs = new ArrayList<>();
                tabs.add("News");
                tabs.add("Roster");
                tabs.add("Schedule");
                tabs.add("Stats");
                _teamPagerAdapter = new TeamPagerAdapter(getSupportFragmentManager(), TeamViewActivity.this, tabs, 0, team, sport);
                _teamPager.setAdapter(_teamPagerAdapter);
                _pagerSlidingTabStrip.setViewPager(_teamPager);
                _pagerSlidingTabStrip.setBackgroundColor(Color.parseColor("#666666"));
                _pagerSlidingTabStrip.setIndicatorColor(Color.WHITE);
                _pagerSlidingTabStrip.setTextColor(Color.WHITE);
                _pagerSlidingTabStrip.setAllCaps(false);
                // The adapter doubles as the page change listener, though its callbacks do
                // nothing.
                _pagerSlidingTabStrip.setOnPageChangeListener(_teamPagerAdapter);
            } else {
                _errorMessage.setVisibility(View.VISIBLE);
                _teamPager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-static inner class, so the schedule tab can use the activity's sport id, gender filter
     * and level, which the adapter does not copy.
     */
    public class TeamPagerAdapter
            extends FragmentStatePagerAdapter
            implements ViewPager.OnPageChangeListener
    {

        private Context _context        = null;
        private ArrayList _tabs         = null;
        private int _whichView          = 0;
        private long _TeamId            = 0;
        private String _TeamName        = "";
        private Sport _sport            = null;
        private long _schoolId          = 0;

        /**
         * Takes id, name and school id from the fetched team, so the team must not be null.
         */
        public TeamPagerAdapter(FragmentManager fm, Context context, ArrayList tabs, int whichView, Team team, Sport sport) {
            super(fm);
            _context = context;
            _tabs = tabs;
            _whichView = whichView;
            _TeamId = team.getId();
            _TeamName = team.getName();
            _schoolId = team.getSchoolId();
            _sport = sport;
        }

        @Override
        public Parcelable saveState() {
            // Logs a crash breadcrumb before the default state saving.
            FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: TeamPagerAdapter SaveState");
            return super.saveState();
        }

        /**
         * Pairs a built fragment with its position and a screen name; building one leaves a crash
         * breadcrumb naming the tab.
         */
        private class Item {
            public Fragment Fragment = null;
            public int Position = -1;
            public String ScreenName = null;

            public Item(Fragment fragment, int position, String screenName) {
                Fragment = fragment;
                Position = position;
                ScreenName = screenName;
                FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: TeamPagerAdapter tab: " + screenName);
            }
        }

        /**
         * A position outside 0 to 3 matches no case and returns an Item with null fragment and
         * null screen name.
         */
        private Item getRealItem(int position) {
            String screenName = null;
            Fragment frag = null;

            switch (position) {
                case 0: {
                    frag = TeamNewsFragment.newInstance(_TeamId);
                    screenName = "teamNewsView";
                    break;
                }
                case 1: {
                    frag = TeamRosterFragment.newInstance(_TeamId, _TeamName);
                    screenName = "teamRosterView";
                    break;
                }
                case 2: {
                    // The gender filter is passed as its int value so the fragment takes primitive
                    // arguments.
                    frag = TeamScheduleFragment.newInstance(_TeamId, _SportId, _GenderFilter.getIntValue(), _Level);
                    screenName = "teamScheduleView";
                    break;
                }
                case 3: {
                    frag = TeamStatsFragment.newInstance(_TeamId);
                    screenName = "teamStatsView";
                    break;
                }
            }

            return new Item(frag, position, screenName);
        }
        @Override
        public int getCount() {
            // The count comes from the tab list, so it must stay within the four positions
            // getRealItem handles.
            return _tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built each time the pager asks for one; only the fragment is kept,
            // and the Item's other fields are dropped.
            return getRealItem(position).Fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The raw list holds Strings, so this cast matches what onPostExecute put in.
            return (String) _tabs.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
