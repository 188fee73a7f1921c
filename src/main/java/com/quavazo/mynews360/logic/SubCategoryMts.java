/*
 * Supplies pages of stories for a news list, either for one team, sport and gender described by a
 * Filters value or, as a parent, for a set of child SubCategory objects. The first page comes from
 * downloadTop25 and later pages come from StoryTeam or StoryPortal index ranges, with the source
 * chosen by MyNewsApp.useOnlyMyTeams. A parent builds its top list by downloading every child in
 * parallel on AsyncTask pool threads, then merging up to five stories from each child in child
 * order. A refresh timer reloads the top list in the background and reports new and changed
 * stories to _onRefreshListener. Stories registered through addRecentStory sit in a static list
 * shared by all instances and come first in getAllStories.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.AllBlock2Col;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesNoImages3x2;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhone;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneAd;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.StoryPortal;
import com.quavazo.mynews360.mtsapi.StoryTeam;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtslogic.FilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class SubCategoryMts extends SubCategory
{
    private static final String TAG = ":SubCatMts:";
    
    
    /**
     * Holds the query values passed to the story download calls; TeamId -1 and 0 in the other
     * numeric fields are the defaults each constructor keeps when no team or sport is given.
     */
    public static class Filters
    {
        public Team Team;
        public long TeamId;
        public long SportId;
        public int Gender;
        public int FilterType_2;
        
        public Filters()
        {
            Team = null;
            TeamId = -1;
            SportId = 0;
            Gender = 0;
            FilterType_2 = 0;
        }

        public Filters(long teamId)
        {
            Team = null;
            TeamId = teamId;
            SportId = 0;
            Gender = 0;
            FilterType_2 = 0;
        }
        
        public Filters(long sportId, int gender, int filterType)
        {
            Team = null;
            TeamId = -1;
            SportId = sportId;
            Gender = gender;
            FilterType_2 = filterType;
        }

        public Filters(Sport sport)
        {
            Team = null;
            TeamId = -1;
            // With a null sport, the remaining fields keep Java's default of zero, which matches
            // the no-argument constructor.
            if(sport == null)
                return;

            SportId = sport.getSportId();
            Gender = sport.getGender().getIntValue();
            // A default sport gives the NONE filter type, and any other sport gives SPORT.
            if(sport.isDefault() )
                FilterType_2 = FilterType.NONE.getIntValue();
            else
                FilterType_2 = FilterType.SPORT.getIntValue();
        }
        
        public Filters(Team team)
        {
            Team = team;
            TeamId = -1;
            SportId = 0;
            Gender = 0;
            FilterType_2 = 0;
            // A null team leaves every field at the no-team defaults just assigned.
            if(team == null)
                return;

            TeamId = team.getId();
            SportId = team.getSportId();
            // FilterType_2 stays 0 for team filters, and the Team object is kept so getTitle,
            // getLinkItemId and the download code can use its name and id.
            Gender = team.getGender();
        }
    }
    
    
    /**
     * The list is static, so stories added through addRecentStory are shared by every instance;
     * refreshes skip ids found here, and getAllStories lists these stories first.
     */
    protected static ArrayList<StoryPortal> _recentStories = new ArrayList<>();
    
    private ArrayList<SubCategory> _subCategories;
    private Filters _filters = new Filters();

    /**
     * Each parent downloadTop25 call sets these up afresh: the semaphore lets the caller wait for
     * all child tasks, and the counter decides which child appends next.
     */
    private Semaphore _downloadLock;
    private AtomicInteger _downloadOrderer;

    /**
     * setupBlockFactory uses these when this list is a parent; both configs take NoAds settings
     * and get their block patterns in the static block below.
     */
    private static BlockFactory.Config _allBlockConfigs[] = {
            new BlockFactory.Config(0, BlockFactory.Settings.NoAds()),
            new BlockFactory.Config(600, BlockFactory.Settings.NoAds()),
    };
    static {
        _allBlockConfigs[0].setBlockPattern(AllBlock.class);
        _allBlockConfigs[1].setBlockPattern(AllBlock2Col.class);
    }
    
    /**
     * A non-parent list uses these configs: each one gets a story block pattern and an ad block
     * pattern, and only the last one also sets a dump pattern.
     */
    private static BlockFactory.Config _blockConfigs[] = {
            new BlockFactory.Config(0, BlockFactory.Settings.Default()),
            new BlockFactory.Config(600, BlockFactory.Settings.Default()),
            new BlockFactory.Config(768, BlockFactory.Settings.Default())
    };
    
    static {
        _blockConfigs[0].setBlockPattern(StoriesPhone.class);
        _blockConfigs[0].setAdPattern(StoriesPhoneAd.class);
        _blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class);
        _blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);
        _blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class);
        _blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
        _blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class);  // dump pattern
    }

    
    
    
    
    public SubCategoryMts()
    {
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));
    }
    
    public SubCategoryMts(Filters filters)
    {
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));
        // Pages hold 25 stories, so downloadStories asks for 1 to 25, then 26 to 50, and so on.
        _grab = 25;
        if(filters != null)
            _filters = filters;
    }
    
    public SubCategoryMts(ArrayList<SubCategory> subCategories)
    {
        // Chaining to the Filters constructor gives parents the same page size of 25 and an empty
        // filter.
        this(new Filters());
        _subCategories = subCategories;
    }
    
    @Override
    protected void tracki()
    {
    }

    
    
    @Override
    public String getTitle()
    {
        // A title is shown only in my-teams mode when the user has at least two team links: the
        // team name for a team list, otherwise Overview.
        if(MyNewsApp.useOnlyMyTeams()) {
            if(User.getTeamLinks().size() < 2)
                return null;

            if(_filters.Team != null)
                return _filters.Team.getName();
            return "Overview";
        }
        return null;
    }
    
    @Override
    public Long getLinkItemId()
    {
        // Zero comes back whenever no Team object is set, even if TeamId was supplied through the
        // long constructor.
        if(_filters.Team != null)
            return _filters.Team.getId();
        return (long) 0;
    }
    
    
    
    @Override
    public boolean isParent()
    {
        return _subCategories != null && _subCategories.size() > 0;
    }
    
    
    @Override
    public Boolean downloadStories()
    {
        // Returns null when paging has stopped or a download failed, false when this call loaded
        // the last page, and true when another page may follow.
        if(!_canDownloadMore)
            return null;
        if(_storiesDLIndex < 1)
            _storiesDLIndex = 1;
        
        
        Collection<Story> storyList;
        
        // Index 1 is the first page, which is filled through downloadTop25 so that it matches the
        // top list.
        if(_storiesDLIndex == 1) {
            storyList = downloadTop25();
        }
        else {
            if(MyNewsApp.useOnlyMyTeams()) {
                ArrayList<? extends Story> tmpList;
                // A my-teams list with no team pages through downloadStoryTeam by start index
                // alone, while a team list asks for an explicit range for that team and labels
                // each story with the team name.
                if (_filters.Team == null)
                    tmpList = StoryTeam.downloadStoryTeam(_storiesDLIndex);
                else {
                    tmpList = StoryTeam.downloadPaged(_storiesDLIndex, _storiesDLIndex + (_grab - 1), _filters.TeamId);
                    // adjust story team
                    if (tmpList != null) {
                        for (Story s : tmpList) {
                            s.setCategoryTitle(_filters.Team.getName());
                        }
                    }
                }
                
                if(tmpList != null)
                    storyList = new ArrayList<Story>(tmpList);
                else
                    storyList = null;
            }
            else {
                ArrayList<StoryPortal> tmpList = StoryPortal.downloadPaged(_storiesDLIndex, _storiesDLIndex + (_grab - 1),
                        _filters.TeamId, _filters.SportId, _filters.Gender, _filters.FilterType_2);
                if (tmpList != null)
                    storyList = new ArrayList<Story>(tmpList);
                else
                    storyList = null;
            }
        }
            
        // A failed download leaves _canDownloadMore and _storiesDLIndex unchanged, so the next
        // call requests the same page again.
        if(storyList == null) {
            int stop =0;
            return null;
        }
        
        _stories.addAll(storyList);
        // A parent has only its merged top list, and a short page means the source has run out;
        // for example, 18 stories against a _grab of 25 ends paging.
        if(isParent() || storyList.size() < _grab) {
            _canDownloadMore = false;
            return false;
        }
        
        // Steps by _grab, so pages follow each other with no gap. For example, 1 to 25 is
        // followed by 26, because 1+25=26.
        _storiesDLIndex += _grab;
        return true;
    }
    
    
    @Override
    public String getEmptyMessage(Activity onActivity)
    {
        return onActivity.getResources().getString(R.string.NoStoriesInThisList);
    }
    
    
    @Override
    public Collection<Story> downloadTop25()
    {
        ArrayList<Story> storyList;
        
        if(isParent()) {
            storyList = new ArrayList<>();
            // Starting at one minus the child count means acquire blocks until every child has
            // released once; with three children the count starts at -2, and the third release
            // brings it to 1.
            _downloadLock = new Semaphore(-(_subCategories.size() - 1));
            final ArrayList<Story> collectionTemp = storyList;
            
            // Holds the index of the child whose turn it is to append.
            _downloadOrderer = new AtomicInteger(0);
            
            for(int c = 0; c < _subCategories.size(); c++) {
                final int index = c;
                
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        // Each child's own downloadTop25 runs on a pool thread, and a null result
                        // counts as an empty list, so that child still takes its turn and still
                        // releases the semaphore.
                        Collection<Story> subStories = _subCategories.get(index).downloadTop25();
                        if(subStories == null)
                            subStories = new ArrayList<>();
                        ArrayList<Story> subList = null;
                        if(subStories != null) {
                            // move the first story with media to the front
                            subList = new ArrayList<>();
                            boolean mediaFound = false;
                            // For child stories A, B (with media) and C, the loop builds [A], then
                            // [B, A], then [B, A, C]; only the first story with media moves, and
                            // any later ones keep their place.
                            for(Story s : subStories) {
                                if(!mediaFound && s.hasMedia()) {
                                    subList.add(0, s);
                                    mediaFound = true;
                                }
                                else {
                                    subList.add(s);
                                }

                                // only use the first 5 stories for our top25
                                if(subList.size() >= 5)
                                    break;
                            }
                            
                            // wait for our turn so sub categories are added in order
                            while(index != _downloadOrderer.get())
                                try {
                                    // This polls every half second until the counter reaches this
                                    // child's index; an interrupt is printed and the wait goes on.
                                    Thread.sleep(500);
                                }
                                catch(InterruptedException e) {
                                    e.printStackTrace();
                                }

                            _downloadOrderer.incrementAndGet();
                            synchronized(collectionTemp) {
                                collectionTemp.addAll(subList);
                            }
                        }
                        // Every child task releases once, including a task whose download came
                        // back empty.
                        _downloadLock.release();
                        return null;
                    }
                    
                    // NOTE: we have to execute this on multiple cores else the above while loop will lock and hang
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            
            // now check locks
            try {
                // The calling thread blocks here until all children have released, which makes a
                // parent's downloadTop25 synchronous; if the wait is interrupted, null is
                // returned.
                _downloadLock.acquire();
            }
            catch(Exception e) {
                return null;
            }
            
            // output
            if(storyList.size() <= 0)
                storyList = null;
        }
        else {
            // A single list fetches its first page of up to _grab stories from the same sources
            // that downloadStories uses for later pages.
            if(MyNewsApp.useOnlyMyTeams()) {
                ArrayList<? extends Story> tmpList;
                if(_filters.Team == null)
                    tmpList = StoryTeam.downloadStoryTeam();
                else {
                    tmpList = StoryTeam.downloadPaged(1, _grab, _filters.TeamId);
                    if (tmpList != null) {
                        // adjust story team
                        for (Story s : tmpList) {
                            s.setCategoryTitle(_filters.Team.getName());
                        }
                    }
                }
                
                if(tmpList != null)
                    storyList = new ArrayList<Story>(tmpList);
                else
                    storyList = null;
            }
            else {
                ArrayList<StoryPortal> tmpList = StoryPortal.downloadPaged(1, _grab, _filters.TeamId, _filters.SportId, _filters.Gender, _filters.FilterType_2);
                if(tmpList != null)
                    storyList = new ArrayList<Story>(tmpList);
                else
                    storyList = null;
            }
        }

        if(storyList != null) {
            // mark as top 25
            for(Story s : storyList) {
                s.setInTop25(true);
            }
        }
        
        return storyList;
    }
    
    
    
    
    @Override
    public void setupBlockFactory(BlockFactory blockFactory)
    {
        // Parents use the two no-ad configs and single lists use the three configs with ad
        // patterns; the ad interval from AdSettings is applied in both cases.
        if(isParent())
        blockFactory.setupAlternatingBlockPattern(_allBlockConfigs);
        else
        blockFactory.setupAlternatingBlockPattern(_blockConfigs);

        blockFactory.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
    }
    
    
    @Override
    public ArrayList<Story> getAllStories()
    {
        // Recent stories come first, then either a parent's flattened category arrays or the paged
        // _stories, and the whole list goes through clean before it is returned.
        ArrayList<Story> allStories = new ArrayList<Story>();

        // recent stories
        if(_recentStories != null)
            allStories.addAll(_recentStories);

        // A parent falls back to _stories when _categoryStories is null or empty.
        if(isParent() && _categoryStories != null && _categoryStories.size() > 0) {
            for(Story subets[] : _categoryStories) {
                for(int s = 0; s < subets.length; s++)
                    allStories.add(subets[s]);
            }
            clean(allStories);
            return allStories;
        }

        allStories.addAll(_stories);
        clean(allStories);
            
        return allStories;
    }
    
    
    
    
    @Override
    protected void refreshTimerRun()
    {
        // The download runs on a pool thread, and the comparison runs in onPostExecute on the main
        // thread, where _stories and the listener are used.
        new AsyncTask<Void, Void, Collection<Story>>()
        {
            @Override
            protected Collection<Story> doInBackground(Void... voids)
            {
                // With no listener set there is nothing to report, so the download is skipped.
                if(_onRefreshListener == null)
                    return null;
                Utils.log_d(TAG, "Refreshing "+getLinkItemId(), false);

                return downloadTop25();
            }
            
            @Override
            protected void onPostExecute(Collection<Story> newStoryList)
            {
                if(_onRefreshListener == null)
                    return;

                ArrayList<Story> newStories = new ArrayList<>();
                ArrayList<Story> removedStories = new ArrayList<>();
                ArrayList<Story> updatedStories = new ArrayList<>();
                
                // Downloaded stories are matched by id against the top list the base class
                // currently holds.
                Collection<Story> topStories = SubCategoryMts.super.getTop25();
                Story subExist, usedStory;
                if(newStoryList != null && newStoryList.size() > 0) {
                    for(Story s : newStoryList) {
                        subExist = null;
                        for(Story t : topStories) {
                            if(!t.getId().equals(s.getId()))
                                continue;
                            subExist = t;
                            break;
                        }
                        
                        if(subExist != null) {
                            // A story whose summary, plain body and title all match is left alone;
                            // any difference updates the held story in place and reports the new
                            // copy as updated.
                            if(subExist.getSummary().equals(s.getSummary()) && subExist.getBodyNoHtml().equals(s.getBodyNoHtml()) && subExist.getTitle().equals(s.getTitle()))
                                continue;

                            updatedStories.add(s);
                            subExist.update(s.getSummary(), s.getUnprotectedBody(true), s.getBodyNoHtml(), s.getTitle());
                        }
                        else {
                            usedStory = null;
                            // An id that is absent from the top list counts as new unless it is
                            // already in the shared recent list, which getAllStories shows anyway.
                            for(Story r : _recentStories) {
                                if(!r.getId().equals(s.getId()))
                                    continue;
                                usedStory = r;
                                break;
                            }
                            if(usedStory != null)
                                continue;
                            newStories.add(s);
                        }
                    }

                    // add new stories on top; go in reverse order
                    for(int n = newStories.size() - 1; n >= 0; n--)
                        _stories.add(0, newStories.get(n));

                    // Inserting from the end at index 0 keeps download order: for new X and Y, Y
                    // goes in first and X then goes in front of it, so _stories starts X, Y; the
                    // listener is called only when at least one list is non-empty.
                    if(newStories.size() > 0 || removedStories.size() > 0 || updatedStories.size() > 0)
                        _onRefreshListener.onRefresh(SubCategoryMts.this, newStories, removedStories, updatedStories);
                }
                else {
                    Utils.log_d(TAG, "Refreshing "+getLinkItemId()+" | no stories downloaded", false);
                }
                
                // The timer is scheduled again after each completed refresh, whether or not any
                // stories came back.
                SubCategoryMts.super.scheduleRefreshTimer();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    
    public static void addRecentStory(StoryPortal portalStory)
    {
        _recentStories.add(portalStory);
    }
    
    @Override
    public boolean isCategoryOverview()
    {
        return false;
    }

    @Override
    public List<Story> getTop5()
    {
        return null;
    }
}
