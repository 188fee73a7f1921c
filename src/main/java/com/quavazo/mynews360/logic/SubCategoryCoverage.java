/*
 * Shows scheduled events from five days before now to five days after as a list that loads only
 * once. downloadStories fetches that window through getEventsCoverageList, wraps each PortalEvent
 * as a MyNewsStoryEvent, adds the results to the inherited _stories, sorts them and turns paging
 * off. Tapping an event opens EventCoverageActivity on a web page whose address carries the event
 * id and the device id.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.EventCoverageActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Event;
import com.quavazo.mynews360.mtsapi.PortalEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SubCategoryCoverage extends SubCategory
{
    private static final String TAG = ":SubCatCoverage:";

    public SubCategoryCoverage() {
        super(0, false, GTracker.for360(Tracking.Name360.COVERAGE));
    }


    public Collection<Story> getEventsCoverageList() {
        // Both bounds come from the current time on each call and keep the time of day, so a call
        // on day N asks for day N-5 through day N+5.
        Calendar fiveDaysAgo = Calendar.getInstance();
        fiveDaysAgo.add(Calendar.DATE, -5);
        Calendar fiveDaysAhead = Calendar.getInstance();
        fiveDaysAhead.add(Calendar.DATE, 5);
        ArrayList<PortalEvent> covEvent = PortalEvent.getEventsCoverageList(fiveDaysAgo, fiveDaysAhead);
        // A null result from PortalEvent is passed on as null, while a non-null list, even an
        // empty one, becomes a new list of wrapped stories.
        if (covEvent != null) {
            return new ArrayList<>(MyNewsStoryEvent.Companion.from(covEvent));
        }
        return null;
    }


    @Override
    protected void tracki() {
    }


    @Override
    public Boolean downloadStories() {
        // Null means nothing was attempted, and after the single load below every later call
        // returns here.
        if(!_canDownloadMore)
            return null;

        Collection<Story> storyList = getEventsCoverageList();

        if (storyList != null && storyList.size() > 0) {
            _stories.addAll(storyList);
            // Collections.sort needs Story to be Comparable and reorders the whole list, including
            // any stories that were already present.
            Collections.sort(_stories);
        }

        // This is set whatever came back, so the window is fetched only once and false reports
        // that no further page exists.
        _canDownloadMore = false;
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public List<Story> getTop5() { return null; }

    @Override
    public Long getLinkItemId() { return 0L; }

    @Override
    public Collection<Story> downloadTop25() {
        return null;
    }

    @Override
    public boolean divideViews()
    {
        return false;
    }
    
    @Override
    public boolean isParent() { return false; }
    
    @Override
    public boolean isCategoryOverview() { return false; }
    
    @Override
    public String getEmptyMessage(Activity onActivity)
    {
        return onActivity.getResources().getString(R.string.no_scores_permission);
    }




    @Override
    public void onItemClick(Activity onActivity, BlockData blockData, boolean forceImageLoad)
    {
        // Only event stories are opened and any other block is ignored.
        if (!(blockData.Story instanceof MyNewsStoryEvent)) {
            return;
        }

        Bundle bundle = new Bundle();
        Api url = new ApiMts("schedule/update/", 0, true);
        url.addParam("entryId", blockData.Story.getId());
        url.addParam("device", Device.getDeviceId());
        String urlStr = url.buildFullUrl() + "&iFrame=true";

        bundle.putString("com.quavazo.mynews360.WebViewUrl", urlStr);
        ActivityLauncher.launchWithBackstack(onActivity, EventCoverageActivity.class, bundle);
    }
    
    
    @Override
    public void setupBlockFactory(BlockFactory blockFactory)
    {
        BlockFactory.Settings.Default();
        blockFactory.setupAlternatingBlockPattern(BlockFactory.Settings.NoAds(), Event.class);
    }
    
}
