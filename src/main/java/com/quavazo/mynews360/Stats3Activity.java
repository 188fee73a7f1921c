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
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtsapi.StatsMin;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.iFilterBySport;
import com.quavazo.mynews360.stats2.CatFrag3;
import com.quavazo.mynews360.stats2.CatSize;
import com.quavazo.mynews360.stats2.FragAdapter;
import com.quavazo.mynews360.stats2.Stats3Adapter;

import java.util.ArrayList;

/**
 * Like Stats2Activity, but it only refetches when the sport filter differs from the last sport
 * loaded, and every category uses CatFrag3.
 */
public class Stats3Activity extends MyNewsActivity implements iFilterBySport 
{
	// for sub class
	private ViewPager _tabStripPager;
	private FragAdapter _tabStripAdapter;
	private PagerSlidingTabStrip _tabStrip;
	private View _loadingView;
	private View _noStatsView;
	
	// for async call
	private FetchStatsTask _statsFetch;
	
	// our current sport
	private Sport _currentSport;
	// the sport picked on the sports screen, if any
	private Sport _pickedSport;
	
	/**
	 * A fetch cancelled here before it finished starts again on resume.
	 */
	@Override
    public void onPause()
    {		
		// cancel any running task
		if (_statsFetch != null && _statsFetch.getStatus() != AsyncTask.Status.FINISHED)
			_statsFetch.cancel(true);
		
		super.onPause();
    }

	@Override
	public void onResume()
	{
		// Comparing id, gender value and type means returning with the same filter skips the
		// network call.
		super.onResume();
		
		// the sport picked on the sports screen stands while no filter is set
		Sport sport = _pickedSport != null && MyNewsApp.getSportFilter().isDefault() ? _pickedSport : MyNewsApp.getSportFilter();
		
		// if the sport hasn't changed then get out
		if (_currentSport == null || _statsFetch != null && _statsFetch.isCancelled() ||
			_currentSport.getSportId() != sport.getSportId() ||
			_currentSport.getGender().getIntValue() != sport.getGender().getIntValue() ||
			_currentSport.getType() != sport.getType())
		{
			// The sport is recorded before the fetch starts, so a fetch that fails still counts
			// as loaded for this sport.
			_currentSport = sport;
		}
		else
			return;
		
		// start async call to get stats
		_statsFetch = new FetchStatsTask(
				sport.getSportId(),
				sport.getGender().getIntValue(),
				sport.getType());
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
		// The loading and no-stats views are swapped in and out by FetchStatsTask.
		_noStatsView = findViewById(R.id.noStatsMessage);
		
		// do we have a sport passed in?
		long sportId = getIntent().getLongExtra("SPORTID", -1);
		// -1 means the extra is absent, so an intent with no sport leaves _pickedSport null, and
		// onResume then fetches for the global filter.
		int sportGender = getIntent().getIntExtra("SPORTGENDER", -1);
		if (sportId != -1 && sportGender != -1)
			_pickedSport = Sport.getSportById(sportId, FilterGender.from(sportGender)); 
	}
	
	private void setupTabStrip(StatsMin stats)
	{
		// A new adapter each time replaces all tabs from a previous fetch.
		_tabStripAdapter = new FragAdapter(getSupportFragmentManager());
		
		// need to create a fragment per stat category
		_tabStrip.setVisibility(View.VISIBLE);
		for (StatCategoryMin cat : stats.StatCats)
		{
			// roster to filter
			ArrayList<RosterStatMin> statsByCat = RosterStatMin.filterRoster(stats.RosterStats, cat);
			// The true flag, together with the bold column view, selects the three-view sizing
			// path used by CatFrag3.
			CatSize catSize = CatSize.calculateStatWidths(
					statsByCat, 
					cat, 
					"Players", 
					Stats3Adapter.createHeaderTextView(this),
					Stats3Adapter.createBoldColumnTextView(this),
					Stats3Adapter.createColumnTextView(this),
					true);		
			
			// add the frag for the cat
			_tabStripAdapter.addItem(CatFrag3.newInstance(statsByCat, cat, catSize, false), cat.getName());							
		}
		
		// get the pager ready to go
		_tabStripPager.setOffscreenPageLimit(2);
		// The offscreen limit must be set before the adapter is attached.
		_tabStripPager.setAdapter(_tabStripAdapter);			
		
		// get the strip ready to go	
		_tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
		// The strip reads its tabs from the pager, so the pager's adapter must be in place first.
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
		 * These values come from the filter at construction and don't change while the task runs.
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
			// Skips the network call if cancelled before running.
			if (isCancelled())
				return null;
			
			return Stats.getSportStatsMin(_sportId, _gender, _type);
		}
		
		@Override
		protected void onPostExecute(StatsMin stats)
		{	
			// Cancelled tasks leave the views untouched.
			if (isCancelled())
				return;
			
			// if anything is currently on the screen then hide them
			if (_loadingView != null)
				_loadingView.setVisibility(View.GONE);
			
			// got stats?
			if (stats != null && stats.RosterStats != null && stats.RosterStats.size() > 0)
			{
				// Runs only when there is at least one roster row; otherwise the no-stats message
				// is shown.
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
