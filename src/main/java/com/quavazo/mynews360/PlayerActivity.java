/*
 * Shows one player's profile image, name, details line and per-category stats tabs. onCreate reads
 * the player, team and image ids from the intent, finds the views and starts a FetchStatsTask. On
 * completion the task builds the image URL, and setupTabStrip fills the name, the details line and
 * one tab fragment per stat category. onStop cancels an unfinished fetch, and onStart starts a
 * fresh one only when the previous one was cancelled, so a load stopped midway runs again on
 * return.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.PlayerField;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtsapi.StatsMin;
import com.quavazo.mynews360.stats2.CatFrag3;
import com.quavazo.mynews360.stats2.CatSize;
import com.quavazo.mynews360.stats2.FragAdapter;
import com.quavazo.mynews360.stats2.Stats3Adapter;

public class PlayerActivity extends MyNewsActivity
{
  /**
   * Each id is -1 when the intent lacks its extra; an _imageId of -1 means the image id is taken
   * from the downloaded stats.
   */
  private long _playerId = -1;
  private long _teamId = -1;
  private SmartImageViewDl _profileImage;
  private TextView _playerName;
  private TextView _playerInfo = null;
  private long _imageId = -1;

  private View _noStatsView;

  private PagerSlidingTabStrip _tabStrip;
  private ViewPager _tabStripPager;
  private FragAdapter _tabStripAdapter;
  private View _loadingView;

  /**
   * The current stats load, kept so onStop can cancel it and onStart can tell whether it was
   * cancelled.
   */
  private FetchStatsTask _statsFetch;

  /**
   * Loads the minimal stats on a pool thread; it first hides the pager and the no-stats view and
   * shows the loading view, then ends by showing either the tabs or the no-stats message.
   */
  private class FetchStatsTask extends AsyncTask<Void, Void, StatsMin>
  {
    /**
     * Copies of the ids taken at construction; inside the task they shadow the activity's fields
     * of the same names.
     */
    long _playerId = -1;
    long _teamId = -1;

    public FetchStatsTask(long playerId, long teamId)
    {
      _playerId = playerId;
      _teamId = teamId;
    }

    @Override
    protected void onPreExecute()
    {
      if (_tabStripPager != null)
        _tabStripPager.setVisibility(View.GONE);

      if (_noStatsView != null)
        _noStatsView.setVisibility(View.GONE);

      if (_loadingView != null)
        _loadingView.setVisibility(View.VISIBLE);

      if (isCancelled())
      {

      }
    }

    @Override
    protected StatsMin doInBackground(Void... params)
    {
      // A task cancelled before it runs skips the network call.
      if (isCancelled())
        return null;

      return Stats.getPlayerStatsMin(_playerId);
    }

    @Override
    protected void onPostExecute(StatsMin stats)
    {
      if (isCancelled())
        return;

      if (_loadingView != null)
        _loadingView.setVisibility(View.GONE);

      // Stats count as present only when RosterStats has at least one entry; otherwise the
      // no-stats message is shown.
      if (stats != null && stats.RosterStats != null && stats.RosterStats.size() > 0)
      {
        // An image id passed in the intent takes precedence over the one in the stats.
        if (_imageId == -1)
          _imageId = stats.getPlayerImageId();

        // Plain concatenation: image id 12 and team id 5 give the media base + "image/12/1/5/0/0/"
        // + the portal id.
        String url = AppMts.getUrlMediaFormatted() + "image/" + _imageId + "/1/" + _teamId + "/0/0/" + AppMts.getPortalId();
        _profileImage.setUrl(url, true);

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

  @Override
  public void onStop()
  {
    // Cancelling lets onStart see the cancelled state and start over; a finished task is left
    // alone, so its result is not reloaded.
    if (_statsFetch != null && _statsFetch.getStatus() != AsyncTask.Status.FINISHED)
      _statsFetch.cancel(true);
    super.onStop();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Only a task cancelled by onStop is replaced; the first onStart after onCreate finds a
    // running or finished task and does nothing.
    if (_statsFetch != null && _statsFetch.isCancelled())
    {
      _statsFetch = new FetchStatsTask(_playerId, _teamId);
      _statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player_activity);

    Intent started_with = getIntent();
    _playerId = started_with.getLongExtra("playerId", -1);
    _teamId = started_with.getLongExtra("teamId", -1);
    _imageId = started_with.getLongExtra("imageId", -1);

    _tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabStrip);
    _tabStripPager = (ViewPager) findViewById(R.id.tabStripPager);
    _loadingView = findViewById(R.id.loadingIndicator);
    _noStatsView = findViewById(R.id.noStatsMessage);
    _profileImage = (SmartImageViewDl) findViewById(R.id.profileImage);
    _playerName = (TextView) findViewById(R.id.playerName);
    _playerInfo = (TextView) findViewById(R.id.playerInfo);
    // The details line stays hidden until setupTabStrip builds a non-empty description.
    _playerInfo.setVisibility(View.GONE);

    _statsFetch = new FetchStatsTask(_playerId, _teamId);
    _statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Builds a fresh adapter with one CatFrag3 tab per stat category; the name and details line are
   * recomputed and set on every pass of the category loop, so they end up with the last pass's
   * values and stay unchanged when there are no categories.
   */
  private void setupTabStrip(StatsMin stats)
  {
    _tabStripAdapter = new FragAdapter(getSupportFragmentManager());

    _tabStrip.setVisibility(View.VISIBLE);
    String player_full_name;
    String player_designation;
    for (StatCategoryMin cat : stats.StatCats)
    {
      player_designation = "";
      player_full_name = "";

      /*Player Name*/
      for (PlayerField pf : stats.PlayerFields)
      {
        // For first name the last matching field wins and is followed by a space; the last-name
        // loop then appends, so the name reads first then last.
        if (pf.getLabel().toLowerCase().compareTo("first name") == 0)
          if (stats.getPlayerInfobyField(pf.getValueNumber()) != null)
            player_full_name = stats.getPlayerInfobyField(pf.getValueNumber()) + " ";
      }
      for (PlayerField pf : stats.PlayerFields)
      {
        if (pf.getLabel().toLowerCase().compareTo("last name") == 0)
          if (stats.getPlayerInfobyField(pf.getValueNumber()) != null)
            player_full_name = player_full_name + stats.getPlayerInfobyField(pf.getValueNumber());
      }
      _playerName.setText(player_full_name);
      /*Player Name*/

      /*Player Description*/
      for (PlayerField pf : stats.PlayerFields)
      {
        // Each other field with a non-empty value is appended in PlayerFields order and followed
        // by two spaces, with "#" before number and "Year - " before year; number 7 then year 2
        // give "#7  Year - 2  " before the team name.
        if (pf.getLabel().toLowerCase().compareTo("first name") != 0 && pf.getLabel().toLowerCase().compareTo("last name") != 0)
        {
          if (stats.getPlayerInfobyField(pf.getValueNumber()) != null)
          {
            if (!stats.getPlayerInfobyField(pf.getValueNumber()).isEmpty())
            {
              if (pf.getLabel().toLowerCase().compareTo("number") == 0)
                player_designation = player_designation + "#";

              if (pf.getLabel().toLowerCase().compareTo("year") == 0)
                player_designation = player_designation + "Year - ";

              player_designation = player_designation + (stats.getPlayerInfobyField(pf.getValueNumber()));
              player_designation = player_designation + "  ";
            }
          }
        }
      }

      // The team name is added, and the line shown, only when at least one field went in.
      if(!player_designation.isEmpty())
      {
        player_designation = player_designation + (stats.getTeamName());
        _playerInfo.setText(player_designation);
        _playerInfo.setVisibility(View.VISIBLE);
      }
      /*Player Description*/

      final CatSize size = CatSize.calculateStatWidths(stats.RosterStats, cat, "", Stats3Adapter.createHeaderTextView(this),
        Stats3Adapter.createColumnTextView(this), Stats3Adapter.createColumnTextView(this), true);

      // The tab uses the widths measured just above for the roster and this category, and the tab
      // title is the category name.
      CatFrag3 frag = CatFrag3.newInstance(stats.RosterStats, cat, size, false);
      _tabStripAdapter.addItem(frag.disablePlayerHeader(), cat.getName());
    }

    // Keeps two pages on each side of the current tab alive instead of recreating them.
    _tabStripPager.setOffscreenPageLimit(2);

    _tabStripPager.setAdapter(_tabStripAdapter);
    _tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
    // The adapter is set first because the strip builds its tabs from the pager's adapter.
    _tabStrip.setViewPager(_tabStripPager);
    _tabStrip.makeFolderLike();
  }

  @Override
  public GTracker getTrackingName()
  {
    return GTracker.for360(Tracking.Name360.STATS);
  }
}
