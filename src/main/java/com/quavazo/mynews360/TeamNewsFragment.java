/*
 * Shows news blocks filtered to one team and, for a positive team id, adds a sponsor ad above
 * them. onCreateView inflates the block layout, starts a background team lookup, and hands the
 * view and a team filter to a BlockActivityHelper, whose resume and pause calls the fragment
 * forwards. When the lookup returns a team, loadSponsorAd turns its fields into placeholder
 * values, asks AdSettings for a matching sponsor ad and, if one exists, builds an ad view in the
 * top wrapper. onPause cancels the lookup, which is only started from onCreateView, so a resume
 * that reuses the view does not repeat it.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryMts;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtsapi.Team;

import java.util.HashMap;

public class TeamNewsFragment extends MyNewsFragment
{
    private final static String TAG = ":TeamNews:";

    /**
     * Created in onCreateView, so the lifecycle forwards below check it for null in case they run
     * before any view exists.
     */
    private BlockActivityHelper _helper;
    /**
     * Kept so onPause can cancel a team lookup that is still running.
     */
    private AsyncTask<Void, Void, Team> _sponsorTask;

	public TeamNewsFragment() { }
	
	@Override
	public void onResume()
	{
        if (_helper != null) _helper.onResume();
	    super.onResume();
	}
	
	@Override
	public void onPause() 
	{
        // The helper is paused before the lookup is cancelled and before the superclass pause.
        if (_helper != null) _helper.onPause();

        // With cancel(true), a result that arrives later sees isCancelled() in onPostExecute and
        // does not touch the view.
        if (_sponsorTask != null) _sponsorTask.cancel(true);

        super.onPause();
	}

    /**
     * The id goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreateView can read it back.
     */
    public static TeamNewsFragment newInstance(long teamId)
    {
        TeamNewsFragment newFragment = new TeamNewsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teamId", teamId);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.category_block_activity, container, false);

        // A Bundle with no "teamId" key returns 0, which skips the sponsor lookup below.
        final long teamId = getArguments().getLong("teamId");

        if(teamId > 0) {
            // The anonymous task captures view, so the sponsor ad is placed into this call's
            // layout even though it is attached later.
            _sponsorTask = new AsyncTask<Void, Void, Team>()
            {
                @Override
                protected Team doInBackground(Void... params)
                {
                    if(    isCancelled()) return null;
                    return Team.getTeamInfo(teamId);
                }

                @Override
                protected void onPostExecute(final Team team)
                {
                    // No ad is attempted when the lookup was cancelled or found no team.
                    if(    isCancelled() || team == null) return;
                    TeamNewsFragment.this.loadSponsorAd(view, team);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        _helper = new BlockActivityHelper(getActivity());
        _helper.onCreate(view, getFragmentManager());

        // The filter is built even when teamId is 0 or negative, so the news blocks load whether
        // or not a sponsor lookup ran.
        SubCategoryMts subc = new SubCategoryMts(new SubCategoryMts.Filters(teamId));
        _helper.setSubCategories(subc);

        return view;
	}

    private void loadSponsorAd(View view, Team team) {
        //
        // Fill in the team's values for the sponsor ad lookup
        //
        HashMap<String, String> overrideParams = new HashMap<>();

        // Concatenating with "" turns the numeric ids into strings for the placeholder map.
        overrideParams.put("%SPORT_ID%", "" + team.getSportId());
        overrideParams.put("%SCHOOL_ID%", "" + team.getSchoolId());
        overrideParams.put("%TEAM_NAME%", team.getName());
        overrideParams.put("%TEAM_LEVEL_NAME%", team.getLevelName());
        // The sport name placeholder is only filled when the team has a sport; the other four keys
        // are always set.
        if(team.getSport() != null) overrideParams.put("%SPORT_NAME%", team.getSport().getInternalName());

        final Ad ad_sponsor = AdSettings.getTeamSponsor(overrideParams);

        // A null ad ends the method before the wrapper is made visible, so teams without a sponsor
        // show no ad space.
        if(ad_sponsor == null) {
            return;
        }

        Utils.log_e(TAG + "Ads:", "Loading Sponsor Ad", false);
        final PublisherAdView sponsorAd = new PublisherAdView(getActivity());

        ViewGroup adWrapper = (ViewGroup)view.findViewById(R.id.adWrapperTop);
        final View broughtByWrapper = view.findViewById(R.id.broughtByWrapper);
        // The wrapper becomes visible before the ad loads; a load failure hides only the ad view
        // inside it.
        adWrapper.setVisibility(View.VISIBLE);

        sponsorAd.setAdUnitId(ad_sponsor.getUnitId());
        sponsorAd.setAdSizes(ad_sponsor.getSize());
        sponsorAd.loadAd(ad_sponsor.getRequest());
        sponsorAd.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Utils.log_e(TAG + "Ads:", "Failed to load sponsor Ad; error: " + errorCode, false);
                sponsorAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Utils.log_i(TAG + "Ads:", "Sponsor Ad Loaded", false);
                sponsorAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }
        });
        adWrapper.addView(sponsorAd);
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_NEWS);
    }
}
