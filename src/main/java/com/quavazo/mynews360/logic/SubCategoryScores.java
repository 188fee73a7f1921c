/*
 * Shows a paged list of game scores for one sport filter, built as story items and turned into
 * event and real-time blocks. downloadStories fetches the list page by page, and refreshTimerRun
 * later re-fetches everything loaded so far on a background thread. The refresh merges the result
 * into _stories on the UI thread and then schedules the next refresh. When
 * MyNewsApp.useOnlyMyTeams() is on, the user's team scores replace the portal query and paging
 * stops after the first fetch. Item clicks open event details, or for real-time blocks walk the
 * user through sign-in, team links and notification consent.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quavazo.mynews360.EventDetailsActivity;
import com.quavazo.mynews360.FindTeamsActivity;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.TakeoverActivity;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Event;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.EventRealTime;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategoryScores extends SubCategory
{
    private static final String TAG = ":SubCatScores:";
    
    /**
     * Never null after construction: a null sport passed to the constructor is replaced with
     * Sport.getDefault().
     */
    protected Sport _filter; // no categories for scores, so just their sport filter
    
    protected SubCategoryScores(Sport eSport, GTracker baseTracker)
    {
        super(0, true, baseTracker);
        
        _grab = 25;
        
        _filter = (eSport == null) ? Sport.getDefault() : eSport;
    }
    
    public SubCategoryScores(Sport eSport)
    {
        this(eSport, GTracker.for360(Tracking.Name360.SCORES));
    }

    @Override
    public Long getLinkItemId()
    {
        return 0L;
    }

    @Override
    public String getTitle()
    {
        return null;
    }
    
    /**
     * Shared first-page fetch for downloadTop25 and downloadStories. In my-teams mode it wraps the
     * team scores in a hand-built result; otherwise it queries the portal with 1 and _grab (1 to
     * 25).
     */
    private PortalEvent.FilteredResults downloadTop25I()
    {
        PortalEvent.FilteredResults scores;
        if(MyNewsApp.useOnlyMyTeams())
        {
            scores = new PortalEvent.FilteredResults();
            scores.Results = PortalEvent.getMyTeamScores();
            // Setting 1 rather than leaving 0 keeps callers that treat an UnfilteredSize of 0 as
            // "nothing found" from discarding the team scores.
            scores.UnfilteredSize = 1; // we don't know there may be more teams scores than grab, but
                                       // by the rules below, we yield false to download more
        }
        else
            scores = PortalEvent.getPortalScores(1, _grab, _filter.getSportId(), _filter.getGenderInt());
        
        return scores;
    }
    
    @Override
    public Collection<Story> downloadTop25()
    {
        PortalEvent.FilteredResults scores = downloadTop25I();
        
        // Null, a missing list and an empty list all give null rather than an empty collection.
        if(scores == null || scores.Results == null || scores.Results.size() == 0)
            return null;
        
        return new ArrayList<>(MyNewsStoryEvent.Companion.from(scores.Results));
    }

    @Override
    protected void refreshTimerRun()
    {        
        new AsyncTask<Void, Void, Collection<Story>>()
        {
            @Override
            protected Collection<Story> doInBackground(Void... params)
            {
                // The listener is checked here and again in onPostExecute because it can be
                // cleared while the download runs; without a listener nothing is fetched.
                if(_onRefreshListener == null)
                    return null;

                Utils.log_d(TAG, "Refreshing " + getLinkItemId(), false);    

                return refreshUpdate();
            }

            @Override
            protected void onPostExecute(Collection<Story> downloadedStories)
            {
                if(_onRefreshListener == null)
                    return;

                boolean refEq;
                List<Story> newStories = new ArrayList<>();
                List<Story> deletedStories = new ArrayList<>();
                List<Story> updatedStories = new ArrayList<>();

                if(downloadedStories != null && downloadedStories.size() > 0)
                {
                    MyNewsStoryEvent event, downEvent;
                    // Matches each downloaded score to a loaded one by id. A match updates the
                    // existing event object in place, so views already bound to it keep the same
                    // instance. A score without a match is collected as new.
                    for(Story downloaded : downloadedStories)
                    {
                        refEq = false;

                        for(Story current : _stories)
                        {
                            if(downloaded.getId().equals(current.getId()))
                            {
                                // Both lists are expected to hold only MyNewsStoryEvent items; any
                                // other Story type here throws ClassCastException.
                                event = (MyNewsStoryEvent) current;
                                downEvent = (MyNewsStoryEvent) downloaded;
                                event.getEvent().update(downEvent.getEvent());
                                refEq = true;
                                updatedStories.add(downloaded);
                                break;
                            }
                        }

                        if(!refEq)
                            newStories.add(downloaded);
                    }

                    // maintain original order
                    for(int i=newStories.size()-1; i>=0; i--)
                        _stories.add(0, newStories.get(i));

                    // The listener is told only when something was new or updated. Updated stories
                    // are not passed separately because they were already changed in place inside
                    // _stories.
                    if(newStories.size() > 0 || deletedStories.size() > 0 || updatedStories.size() > 0)   
                    {
                        _onRefreshListener.onRefresh(SubCategoryScores.this, 
                                newStories, deletedStories, _stories);
                    }
                }
                else
                    Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " | no stories downloaded", false);

                // Runs on both the success and the empty path, so each refresh is scheduled only
                // after the previous one has finished.
                SubCategoryScores.super.scheduleRefreshTimer(); // it's now safe to start the next
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);   
    }    

    /**
     * Returns null when paging has already ended or the fetch failed, false when this was the last
     * page, and true when more pages may exist.
     */
    @Override
    public Boolean downloadStories()
    {
        if(!_canDownloadMore)
            return null;

        if(_storiesDLIndex < 1)
            _storiesDLIndex = 1;

        PortalEvent.FilteredResults moreScores;
        // With _grab at 25, the first call uses downloadTop25I and moves the index to 26. The next
        // call passes 26 and 50, then moves the index to 51, and so on.
        if(_storiesDLIndex == 1)
            moreScores = downloadTop25I();
        else
            moreScores = PortalEvent.getPortalScores(_storiesDLIndex, _storiesDLIndex + _grab - 1,
                _filter.getSportId(), _filter.getGenderInt());

        // An UnfilteredSize of 0 counts as a failed fetch, so the index does not advance and
        // _canDownloadMore stays true.
        if(moreScores == null || moreScores.UnfilteredSize == 0 || moreScores.Results == null)
            return null;

        List<Story> stories = null;
        if(moreScores.Results.size() > 0)
            stories = new ArrayList<>(MyNewsStoryEvent.Companion.from(moreScores.Results));

        if(stories != null && stories.size() > 0)
            _stories.addAll(stories);

        _storiesDLIndex += _grab;

        // only send true if there are more scores to download
        if(MyNewsApp.useOnlyMyTeams() || moreScores.UnfilteredSize < _grab)
        {
            _canDownloadMore = false;
            return false;
        }

        return true;
    }

    /**
     * Re-fetches every position loaded so far. After two pages the index is 51, so it asks for 1
     * through 50. In my-teams mode it reloads the team scores instead.
     */
    protected Collection<Story> refreshUpdate()
    {
        PortalEvent.FilteredResults scores;
        if(MyNewsApp.useOnlyMyTeams())
        {
            scores = new PortalEvent.FilteredResults();
            scores.Results = PortalEvent.getMyTeamScores();
            scores.UnfilteredSize = 1; // we don't know there may be more teams scores than grab, but
                                       // by rules below, we yield false to download more
        }
        else
            scores = PortalEvent.getPortalScores(1, _storiesDLIndex-1,
                _filter.getSportId(), _filter.getGenderInt());

        if(scores == null || scores.UnfilteredSize == 0 || scores.Results == null)
            return null;

        if(scores.Results.size() == 0) // return null for update when 0 results returned
            return null;

        return new ArrayList<>(MyNewsStoryEvent.Companion.from(scores.Results));
    }

    @Override
    public String getEmptyMessage(Activity activity)
    {
        return activity.getResources().getString(R.string.NoScoresToDisplay);
    }
    
    @Override
    protected void tracki() 
    {
        // no tracking requirements
    }
    
    @Override
    public List<Story> getTop5()
    {
        return null;
    }

    @Override
    public boolean divideViews()
    {
        return false;
    }
    
    /**
     * Handles the first unmet step in order: not signed in prompts sign-in and requests an update
     * on success, no team links opens team search, no notification consent enables the takeover
     * note. When all steps are met, it simply requests an update.
     */
    protected void handleRealTimeClick(Activity activity)
    {
        if(!User.isSignedIn())
            Utils.promptToSignIn(activity, 
                x -> _onUpdateRequestListener.onUpdateRequest());
        else if (!User.hasTeamLinks())
            ActivityLauncher.launchWithBackstack(activity,
                FindTeamsActivity.class, null);
        else if (!Fcm.userOkayed())
        {
            // Casts the activity to MyNewsActivity, so a real-time click from any other activity
            // type fails here.
            TakeoverActivity.enableNote((MyNewsActivity) activity);
            _onUpdateRequestListener.onUpdateRequest();
        }
        else
            _onUpdateRequestListener.onUpdateRequest();
    }

    @Override
    public void onItemClick(Activity activity, BlockData data, boolean showTeamsMatchup)
    {
        if(data.IsRealTimeClick)
        {
            handleRealTimeClick(activity);
            return;
        }

        if((data.Story instanceof MyNewsStoryEvent) == false)
            return;

        PortalEvent event = ((MyNewsStoryEvent) data.Story).getEvent();

        // A sport that cannot be resolved leaves "sportId" out of the bundle, while gender, level
        // and the event id are always sent.
        Sport eSport = Sport.getSportById(event.getSportId(), event.getGender());
        Bundle bData = new Bundle();
        bData.putLong("eventId", event.getId());
        bData.putBoolean("translate", false);
        if(eSport != null)
            bData.putLong("sportId", eSport.getSportId());
        bData.putInt("genderFilter", event.getGender().getIntValue());
        bData.putInt("type", 1);
        bData.putString("level", TeamLevel.getDisplayNameById(event.getLevel()));

        ActivityLauncher.launchWithBackstack(activity, EventDetailsActivity.class, bData);
    }

    @Override
    public String getNewButtonText()
    {
        return "\u2191 New Scores Available \u2191";
    }

    @Override
    public boolean isParent()
    {
        return false;
    }

    @Override
    public boolean isCategoryOverview()
    {
        return false;
    }
    
    /**
     * Event blocks fill the list and EventRealTime blocks take the ad slots, with one such slot
     * per 6 items.
     */
    @Override
    public void setupBlockFactory(BlockFactory main)
    {
        main.setupAlternatingBlockPattern(
            BlockFactory.Settings.Default(), Event.class);

        main.setupAlternatingAdBlockPattern(EventRealTime.class);
        
        main.setAdInterval(6);
    }
}
