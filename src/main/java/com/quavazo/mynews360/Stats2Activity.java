package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtsapi.StatsMin;
import com.quavazo.mynews360.mtslogic.iFilterBySport;
import com.quavazo.mynews360.stats2.BigCatFrag;
import com.quavazo.mynews360.stats2.CatFrag;
import com.quavazo.mynews360.stats2.CatSize;
import com.quavazo.mynews360.stats2.FragAdapter;
import com.quavazo.mynews360.stats2.StatsAdapter;

import java.util.ArrayList;

/**
 * Shows stats for the app's current sport filter as one tab per stat category, fetched in the
 * background each time the screen resumes.
 */
public class Stats2Activity extends MyNewsActivity implements iFilterBySport 
{
	// for sub class
	private ViewPager _tabStripPager;
	private FragAdapter _tabStripAdapter;
	private PagerSlidingTabStrip _tabStrip;
	private View _loadingView;
	private View _noStatsView;
	
	// for async call
	private FetchStatsTask _statsFetch;
	
	/**
	 * Cancelling here keeps a fetch from finishing after the user leaves; onPostExecute checks
	 * isCancelled and then leaves the views untouched.
	 */
	@Override
    public void onPause()
    {		
		// cancel any running task
		if (_statsFetch != null)
			_statsFetch.cancel(true);
		
		super.onPause();
    }

	@Override
	public void onResume()
	{
		// The default filter means no sport is chosen, so nothing is fetched and the views keep
		// whatever state they had.
		super.onResume();
		
		// if we don't have a filter then get out
		if (MyNewsApp.getSportFilter().isDefault())
			return;
		
		// start async call to get stats

		_statsFetch = new FetchStatsTask(
				MyNewsApp.getSportFilter().getSportId(),
				MyNewsApp.getSportFilter().getGender().getIntValue(),
				MyNewsApp.getSportFilter().getType());
		// Runs on the thread pool so this fetch doesn't queue behind other AsyncTasks on the
		// default serial executor.
		_statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// pass to super
		super.onCreate(savedInstanceState);		
		
		// set content of the activity
		setContentView(R.layout.stats2_activity);  
		
		// set up a few fields
		_tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabStrip);
		_tabStripPager = (ViewPager)findViewById(R.id.tabStripPager);	
		
		// set up alpha screens
		_loadingView = findViewById(R.id.loadingIndicator);
		_noStatsView = findViewById(R.id.noStatsMessage);	
	}
	
	/**
	 * Builds a new adapter on every call, so each successful fetch replaces all previous tabs
	 * instead of adding to them.
	 */
	private void setupTabStrip(StatsMin stats)
	{
		_tabStripAdapter = new FragAdapter(getSupportFragmentManager());
		
		// need to create a fragment per stat category
		_tabStrip.setVisibility(View.VISIBLE);
		for (StatCategoryMin cat : stats.StatCats)
		{
			// roster to filter
			ArrayList<RosterStatMin> statsByCat = RosterStatMin.filterRoster(stats.RosterStats, cat);
			// The measured widths decide the fragment type: categories that fit get CatFrag, wider
			// ones get BigCatFrag.
			CatSize catSize = CatSize.calculateStatWidths(
					statsByCat, 
					cat, 
					"Players", 
					StatsAdapter.createHeaderTextView(this),
					StatsAdapter.createColumnTextView(this));
			
			// determine if this cats is too big to fit on the screen
			if (catSize.FitsOnScreen)
				_tabStripAdapter.addItem(CatFrag.newInstance(statsByCat, cat, catSize, false), cat.getName());
			else
				_tabStripAdapter.addItem(BigCatFrag.newInstance(statsByCat, cat, catSize), cat.getName());				
		}
		
		// get the pager ready to go
		_tabStripPager.setOffscreenPageLimit(2);
		// Set the offscreen limit before the adapter so the first layout already keeps two pages
		// on each side alive.
		_tabStripPager.setAdapter(_tabStripAdapter);			
		
		// get the strip ready to go	
		_tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
		// The strip reads its tabs from the pager's adapter, so setAdapter has to run first.
		_tabStrip.setViewPager(_tabStripPager);	
		_tabStrip.makeFolderLike();
	}
	
	@Override
	public GTracker getTrackingName()
	{
		return GTracker.for360(Tracking.Name360.STATS);
	}
	
	// *********************************************************************************************************************
	// *********************************************************************************************************************
	
	// AsyncTask
	
	// *********************************************************************************************************************
	// *********************************************************************************************************************
	
	private class FetchStatsTask extends AsyncTask < Void, Void, StatsMin >
	{
		/**
		 * The sport values are copied at construction, so a later filter change doesn't affect a
		 * fetch that has already started.
		 */
		long _sportId = 0;
		int _gender = 0;
		int _type = 0;
		
		public FetchStatsTask(long sportId, int gender, int type)
		{	
			_sportId = sportId;
			_gender = gender;
			_type = type;
		}
		
		@Override
		protected void onPreExecute()
		{
			// if anything is currently on the screen then hide them
			if (_tabStripPager != null)
				_tabStripPager.setVisibility(View.GONE);
			if (_noStatsView != null)
				_noStatsView.setVisibility(View.GONE);
			if (_loadingView != null)
				_loadingView.setVisibility(View.VISIBLE);			
			// This check has an empty body and has no effect.
			if (isCancelled())
				;
		}

		@Override
		protected StatsMin doInBackground(Void... voids)
		{
			// Exits early if the task was cancelled before it ran, skipping the network call.
			if (isCancelled())
				return null;
			
			return Stats.getSportStatsMin(_sportId, _gender, _type);
		}
		
		@Override
		protected void onPostExecute(StatsMin stats)
		{	
			// A cancelled task leaves the screen alone, including the loading indicator shown in
			// onPreExecute.
			if (isCancelled())
				return;
			
			// if anything is currently on the screen then hide them
			if (_loadingView != null)
				_loadingView.setVisibility(View.GONE);
			
			// got stats?
			if (stats != null && stats.RosterStats != null && stats.RosterStats.size() > 0)
			{
				// Only runs when there is at least one roster row; a null result, null roster or
				// empty roster shows the no-stats message instead.
				setupTabStrip(stats);
				if (_tabStripPager != null)
					_tabStripPager.setVisibility(View.VISIBLE);
			}
			else
			{
				if (_noStatsView != null)
					_noStatsView.setVisibility(View.VISIBLE);
			}		
		}
	}
}
