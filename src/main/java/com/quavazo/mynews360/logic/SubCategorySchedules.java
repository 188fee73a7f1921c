/*
 * Provides a paged list of scheduled events for one sport and gender, or for the user's own teams
 * in my-teams mode, built on SubCategoryScores. downloadTop25 and the first downloadStories call
 * share downloadTop25I, later pages come from PortalEvent.getPortalSchedules by index range, and
 * refreshUpdate reloads everything loaded so far as a single range. Each PortalEvent is wrapped as
 * a MyNewsStoryEvent, and a tap opens EventDetailsActivity for that event.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.EventDetailsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;

import java.util.ArrayList;
import java.util.Collection;

public class SubCategorySchedules extends SubCategoryScores
{
    private static final String TAG = ":SubCatSched:";

    public SubCategorySchedules(Sport sport) {
        super(sport, GTracker.for360(Tracking.Name360.SCHEDULES));
    }
    
    
    private PortalEvent.FilteredResults downloadTop25I()
    {
        PortalEvent.FilteredResults filteredResults;
        // My-teams mode gets all team schedules in one call and sets UnfilteredSize to 1, so the
        // zero-size check in downloadStories does not return null for it.
        if(MyNewsApp.useOnlyMyTeams()) {
            filteredResults = new PortalEvent.FilteredResults();
            filteredResults.Results = PortalEvent.getMyTeamSchedules();
            filteredResults.UnfilteredSize = 1;
        }
        else
            filteredResults = PortalEvent.getPortalSchedules(1, _grab, _filter.getSportId(), _filter.getGenderInt());

        return filteredResults;
    }


    @Override
    public Collection<Story> downloadTop25()
    {
        PortalEvent.FilteredResults filteredResults = downloadTop25I();
        
        // A null result, a missing list and an empty list all give null.
        if(filteredResults == null || filteredResults.Results == null || filteredResults.Results.size() == 0)
            return null;

        return new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));
    }


    @Override
    public Boolean downloadStories()
    {
        if(!_canDownloadMore)
            return null;
        if(_storiesDLIndex < 1)
            _storiesDLIndex = 1;

        PortalEvent.FilteredResults filteredResults;
        if(_storiesDLIndex == 1) {
            filteredResults = downloadTop25I();
        }
        else {
            // This range is index to index+_grab-1, exactly _grab items. Paging below advances
            // by _grab, so adjacent pages do not overlap.
            filteredResults = PortalEvent.getPortalSchedules(_storiesDLIndex, _storiesDLIndex + _grab - 1, _filter.getSportId(), _filter.getGenderInt());
        }
        
        // Null is returned, with paging state unchanged, when the call fails or reports zero
        // unfiltered items.
        if(filteredResults == null || filteredResults.UnfilteredSize == 0) {
            return null;
        }
        
        if(filteredResults.Results == null) {
            return null;
        }
        
        ArrayList<Story> storyList = null;
        // An empty Results list with a nonzero UnfilteredSize adds nothing but still lets paging
        // continue below.
        if(filteredResults.Results.size() > 0)
            storyList = new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));
        if(storyList != null && storyList.size() > 0)
            _stories.addAll(storyList);

        // Paging ends after the first load in my-teams mode, or when UnfilteredSize is below
        // _grab; since it checks UnfilteredSize rather than the number of results, a page with
        // fewer Results but an UnfilteredSize of at least _grab still leads to the next page.
        if(MyNewsApp.useOnlyMyTeams() || filteredResults.UnfilteredSize < _grab) {
            _canDownloadMore = false;
            return false;
        }
        
        _storiesDLIndex += _grab;
        return true;
    }
    
    
    @Override
    protected Collection<Story> refreshUpdate()
    {
        // The range covers every item loaded so far. While paging is open, _storiesDLIndex already
        // points past the last page, so with _grab 25 after two full pages it is 51 and the range
        // is 1 to 50. Once paging has stopped the index was not advanced, so a last page that
        // started at 26 also gives 1 to 50.
        PortalEvent.FilteredResults filteredResults;
        if(MyNewsApp.useOnlyMyTeams()) {
            filteredResults = new PortalEvent.FilteredResults();
            filteredResults.Results = PortalEvent.getMyTeamSchedules();
            filteredResults.UnfilteredSize = 1;
        }
        else
            filteredResults = PortalEvent.getPortalSchedules(1, _canDownloadMore ? _storiesDLIndex - 1 : _storiesDLIndex + _grab - 1, _filter.getSportId(), _filter.getGenderInt());

        if(filteredResults == null || filteredResults.UnfilteredSize == 0 || filteredResults.Results == null || filteredResults.Results.size() == 0)
            return null;

        return new ArrayList<>(MyNewsStoryEvent.Companion.from(filteredResults.Results));
    }
    
    
    @Override
    public void onItemClick(Activity onActivity, BlockData blockData, boolean forceImageLoad)
    {
        // Real-time blocks go to handleRealTimeClick before the story type is checked.
        if(blockData.IsRealTimeClick) {
            handleRealTimeClick(onActivity);
            return;
        }

        if (!(blockData.Story instanceof MyNewsStoryEvent)) {
            return;
        }

        PortalEvent se = ((MyNewsStoryEvent)blockData.Story).getEvent();
        // The sport is looked up from the event's sport id and gender, and its id is passed to the
        // details screen.
        Sport sport = Sport.getSportById(se.getSportId(), se.getGender());

        // NOTE: forceImageLoad is not used in this case
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", se.getId());
        bundle.putBoolean("translate", false);
        bundle.putLong("sportId", sport.getSportId());
        bundle.putInt("genderFilter", se.getGender().getIntValue());
        bundle.putInt("type",2); // event details
        bundle.putString("level", TeamLevel.getDisplayNameById(se.getLevel()));

        ActivityLauncher.launchWithBackstack(onActivity, EventDetailsActivity.class, bundle);
    }
    
    
    @Override
    protected void tracki()
    {
    }

    @Override
    public String getEmptyMessage(Activity onActivity)
    {
        return onActivity.getResources().getString(R.string.NoSchedulesToDisplay);
    }


    @Override
    public String getNewButtonText()
    {
        return "\u2191 New Schedules Available \u2191";
    }
}
