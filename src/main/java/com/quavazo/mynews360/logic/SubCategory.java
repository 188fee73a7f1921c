/*
 * Holds one category's story list plus the paging, de-duplication, reader-launch and refresh-timer
 * logic that concrete subclasses build on. Subclasses fill _stories, or _categoryStories when
 * acting as a parent, from downloadStories, advance _storiesDLIndex and clear _canDownloadMore on
 * a short page. Callers take stories for display with fillStoriesNext, which hands over only what
 * was added since the last call. The reader is opened through onItemClick or openStory, which
 * publish the merged list from getAllStories. The refresh timer fires once per scheduling, and a
 * subclass keeps it going by calling scheduleRefreshTimer again from refreshTimerRun.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.StoryActivity;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SubCategory
{
    private static final String TAG = ":SubCategory:";

    public interface OnUpdateRequestListener { void onUpdateRequest(); }
    protected OnUpdateRequestListener _onUpdateRequestListener;

    protected ArrayList<Story> _stories = new ArrayList<>();
    /**
     * How far into _stories fillStoriesNext has already handed out entries; resetStoryIndices sets
     * it back to 0.
     */
    protected int _storiesIndex;
    /**
     * Download cursor whose scale each subclass decides; reset puts it back to 0.
     */
    protected int _storiesDLIndex;
    /**
     * Cleared by a subclass once a download comes back short; only reset sets it true again.
     */
    protected boolean _canDownloadMore = true;
    protected boolean _hasChildren;
    protected int _grab = 26;
    /**
     * Per-subcategory story arrays that getAllStories uses instead of _stories when isParent is
     * true.
     */
    protected Collection<Story[]> _categoryStories;

    private int _type = -1;

    protected GTracker _trackerForReader;

    /**
     * Titles already reported, so each title is logged and passed to tracki at most once per
     * instance.
     */
    private ArrayList<String> _tracked = new ArrayList<>();

    /**
     * enableRefresh decides whether scheduleRefreshTimer ever arms the timer, and trackerForReader
     * adds its extras to every story-reader launch.
     */
    protected SubCategory(int type, boolean enableRefresh, GTracker trackerForReader)
    {
        _type = type;
        _enableRefresh = enableRefresh;
        _trackerForReader = trackerForReader;
    }

    public abstract Long getLinkItemId();
    public abstract Boolean downloadStories();
    public abstract String getTitle();
    public abstract boolean isParent();
    public abstract boolean isCategoryOverview();

    public abstract Collection<Story> downloadTop25();
    public abstract List<Story> getTop5();
    public abstract String getEmptyMessage(Activity activity);
    protected abstract void tracki();
    public abstract void setupBlockFactory(BlockFactory bf);

    public void setOnUpdateRequestListener(OnUpdateRequestListener l)
    {
        _onUpdateRequestListener = l;
    }

    public boolean hasStories()
    {
        return _stories.size() != 0;
    }

    public boolean hasChildren()
    {
        return _hasChildren;
    }

    public void setHasChildren(boolean val)
    {
        _hasChildren = val;
    }

    public int numStories()
    {
        return _stories.size();
    }

    public int getGrabAmount() { return _grab; }

    // Removes null entries and duplicate ids, keeping the last occurrence
    protected void clean(ArrayList<Story> allStories)
    {
        ArrayList<String> ids = new ArrayList<>();

        // Walking from the end lets remove(i) run without shifting entries not yet checked. For
        // ids A, B, A the trailing A is kept, B is kept, and the leading A is dropped, giving B,
        // A.
        for (int i = allStories.size() - 1; i >= 0; i--)
        {
            if (allStories.get(i) == null || ids.contains(allStories.get(i).getId())) {
                allStories.remove(i);
            } else {
                ids.add(allStories.get(i).getId());
            }
        }
    }

    public ArrayList<Story> getAllStories()
    {
        // A new list is built each time, so callers can change it without touching _stories; a
        // parent whose _categoryStories is null or empty falls through to _stories.
        ArrayList<Story> allStories = new ArrayList<>();

        if (isParent() && _categoryStories != null && _categoryStories.size() > 0)
        {
            for (Story[] ar : _categoryStories) {
                for (int i = 0; i < ar.length; i++) {
                    allStories.add(ar[i]);
                }
            }

            clean(allStories);
            return allStories;
        }

        allStories.addAll(_stories);
        clean(allStories);
        return allStories;
    }

    public boolean canDownloadMore()
    {
        return _canDownloadMore;
    }

    public void reset() {
        // Clears both cursors and both story stores so the next downloadStories starts again from
        // the first page.
        resetStoryIndices();
        _canDownloadMore = true;
        _storiesDLIndex = 0;

        if (_stories != null) {
            _stories.clear();
        }

        if (_categoryStories != null) {
            _categoryStories.clear();
        }
    }

    public void resetStoryIndices() {
        _storiesIndex = 0;
    }

    public void fillStoriesNext(Collection<Story> storiesToFill) {
        // Math.min keeps the start inside the list if _stories has shrunk. Example: index 10 and
        // 14 stories adds entries 10 to 13 and moves the index to 14.
        int startIndex = Math.min(_storiesIndex, _stories.size());

        for (int i = startIndex; i < _stories.size(); ++i) {
            storiesToFill.add(_stories.get(i));
        }

        _storiesIndex = _stories.size();
    }

    protected Collection<Story> getTop25()
    {
        Collection<Story> br = new ArrayList<>();

        for (Story s : _stories)
        {
            if (s.getInTop25()) {
                br.add(s);
            }
        }

        return br;
    }

    public void onItemClick(Activity activity, BlockData blockData, boolean isTop5)
    {
        if (blockData.Story == null) {
            return;
        }

        openStory(activity, blockData.Story.getId(), isTop5);
    }

    public void openStory(Activity activity, String storyId, boolean isTop5) {
        Bundle extras = new Bundle();
        // String.valueOf turns a null id into the text "null" rather than leaving the extra unset.
        extras.putString("com.quavazo.mynews360.StoryId", String.valueOf(storyId));
        _trackerForReader.addTo(extras);

        // The chosen list is stored app-wide before the activity starts.
        MyNewsApp.setCurrentStoryReaderList(isTop5 ? getTop5() : this.getAllStories());

        ActivityLauncher.launchWithBackstack(activity, StoryActivity.class, extras);
    }

    public String getNewButtonText() {
        return "↑ New Stories Available ↑";
    }

    public boolean divideViews() {
        return true;
    }

    public void track()
    {
        if (_tracked.contains(getTitle())) {
            return;
        }

        _tracked.add(getTitle());
        FirebaseCrashlytics.getInstance().log("subcategory: " + getTitle());
        tracki();
    }

    //region refresh timer

    protected OnRefreshListener _onRefreshListener;
    protected Timer _refreshTimer;
    protected boolean _enableRefresh;
    protected boolean _refreshTimerPaused;

    public interface OnRefreshListener {
        void onRefresh(SubCategory cat, Collection<Story> newStories, Collection<Story> recentStories, Collection<Story> stillRecentStories);
    }

    public void startRefreshTimer(OnRefreshListener onRefreshListener)
    {
        // Parents never get a refresh timer; for others the listener is kept and the first
        // one-shot run is armed.
        if (isParent()) {
            return;
        }

        Utils.log_d(TAG, "Refresh timer started " + getLinkItemId(), false);
        _onRefreshListener = onRefreshListener;
        scheduleRefreshTimer();
    }

    public void pauseRefreshTimer()
    {
        // The flag is set before cancelling, so any later scheduleRefreshTimer, including one from
        // a run already under way, returns false until resumeRefreshTimer.
        _refreshTimerPaused = true;

        if (_refreshTimer != null)
        {
            _refreshTimer.cancel();
            Utils.log_d(TAG, "Refresh timer paused " + getLinkItemId(), false);
        }

        _refreshTimer = null;
    }

    public void resumeRefreshTimer()
    {
        _refreshTimerPaused = false;

        if (scheduleRefreshTimer())
        {
            Utils.log_d(TAG, "Refresh timer resumed " + getLinkItemId(), false);
        }
    }

    protected boolean scheduleRefreshTimer()
    {
        // Returns false without arming when refresh is disabled or paused. Otherwise any pending
        // timer is cancelled so at most one is outstanding, and a single run is scheduled after
        // the configured interval on a fresh Timer thread.
        if (!_enableRefresh || _refreshTimerPaused) {
            return false;
        }

        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }

        Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " in " + PortalSettings.getCategoryListRefreshIntervalMills() + " milliseconds", false);
        _refreshTimer = new Timer();
        _refreshTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                refreshTimerRun();
            }
        }, PortalSettings.getCategoryListRefreshIntervalMills());

        return true;
    }

    /**
     * Runs on the Timer's own thread. This base version does nothing, so without an override the
     * timer fires once and stops.
     */
    protected void refreshTimerRun()
    {
    }

    //endregion
}
