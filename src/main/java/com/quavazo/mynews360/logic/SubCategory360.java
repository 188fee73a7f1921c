/*
 * Backs a category list with stories from the news API for one NavItem, paging 25 at a time. It
 * also mixes in a class-wide list of recent stories whose tags point at this category. The first
 * page comes from downloadTop25, which for an overview parent instead loads per-subcategory top-5
 * arrays into _categoryStories; later pages use the paged download directly. A refresh run
 * downloads the top 25 again in the background and compares it with what is held. New stories go
 * to the top and changed ones are updated in place, both are reported to the OnRefreshListener,
 * and the timer is re-armed. setupBlockFactory picks layouts from fixed config sets and the item's
 * display mode.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.api.Tag;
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
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhonePortraitMode;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneSquarePhotoSlim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategory360 extends SubCategory
{
    private static final String TAG = ":SubCat360:";

    /**
     * Static, so every instance shares one list, filled through addRecentStory; each instance
     * filters it by tag when reading it.
     */
    protected static ArrayList<MyNews360Story> _recentStories = new ArrayList<>();
    private NavItem _navItem;

    public SubCategory360(NavItem navItem)
    {
        // Type 0 with refresh enabled. Stories already attached to the NavItem seed _stories so
        // the list has content before the first download.
        super(0, true, GTracker.for360(Tracking.Name360.STORY_READER));

        _navItem = navItem;

        if (navItem.getStories() != null)
        {
            _stories.addAll(new ArrayList<>(navItem.getStories()));
        }
    }

    /**
     * Built once per class: _allBlockConfigs has no ads and serves overview parents, while
     * _blockConfigs carries ad patterns, plus a dump pattern in its last entry, for ordinary
     * lists.
     */
    private static BlockFactory.Config[] _allBlockConfigs = new BlockFactory.Config[2];
    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[3];

    static
    {
        _allBlockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.NoAds());
        _allBlockConfigs[0].setBlockPattern(AllBlock.class);

        _allBlockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.NoAds());
        _allBlockConfigs[1].setBlockPattern(AllBlock2Col.class);

        _blockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.Default());
        _blockConfigs[0].setBlockPattern(StoriesPhone.class);
        _blockConfigs[0].setAdPattern(StoriesPhoneAd.class);

        _blockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.Default());
        _blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class);
        _blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);

        _blockConfigs[2] = new BlockFactory.Config(768, BlockFactory.Settings.Default());
        _blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class);
        _blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
        _blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class);
    }

    @Override
    public String getTitle() {
        return _navItem.getTitle();
    }

    @Override
    public Long getLinkItemId() {
        return _navItem.getLinkItemId();
    }

    @Override
    public boolean isParent() {
        // Only a top-level, non-breaking item that has been marked through setHasChildren counts
        // as a parent.
        return _navItem != null && !_navItem.hasParentId() && !_navItem.isBreaking() && _hasChildren;
    }

    @Override
    public boolean isCategoryOverview() {
        // Overview mode also needs the nav item's overview option, and the app config must not be
        // skipping overviews.
        return isParent() && _navItem.hasOverviewOption() && !AppConfig.Companion.getInstance(MyNewsApp.getReference()).getSkipOverviews();
    }

    @Override
    public Collection<Story> downloadTop25()
    {
        if (isCategoryOverview())
        {
            // Overview parents keep the per-subcategory arrays for getAllStories and return them
            // flattened into one collection; these entries are not flagged setInTop25, and a null
            // result returns null.
            _categoryStories = MyNews360Story.Companion.getSubCategoryTop5Stories(_navItem.getLinkItemId());

            Collection<Story> all = new ArrayList<Story>();

            if (_categoryStories == null)
            {
                return null;
            }

            for(Story[] s : _categoryStories)
            {
                for (int i = 0; i < s.length; i++) {
                    all.add(s[i]);
                }
            }

            return all;
        }

        // The first page (start 1, 25 items) is flagged so getTop25 and the refresh comparison can
        // later pick these stories out of _stories; a failed download returns null.
        List<MyNews360Story> stories = MyNews360Story.Companion.download(_navItem.getId(), _navItem.getLinkItemId(), 1, 25, null);
        Collection<Story> converted = null;

        if (stories != null) {
            converted = new ArrayList<Story>(stories);
        }

        if (converted != null) {
            for (Story s : converted) {
                s.setInTop25(true);
            }
        }

        return converted;
    }

    @Override
    public Boolean downloadStories()
    {
        // Returns null when paging has ended or the download failed, false for a short final page,
        // and true when another page may follow.
        if (!_canDownloadMore) {
            return null;
        }

        // The cursor is a 1-based item offset: page starts run 1, 26, 51 because each full page
        // adds 25, and the 0 left by reset is lifted to 1.
        if (_storiesDLIndex < 1) {
            _storiesDLIndex = 1;
        }

        Collection<Story> converted = null;

        if (_storiesDLIndex == 1)
        {
            converted = downloadTop25();
        }
        else
        {
            List<MyNews360Story> stories = MyNews360Story.Companion.download(_navItem.getId(), _navItem.getLinkItemId(), _storiesDLIndex, 25, null);
            if (stories != null)
            {
                converted = new ArrayList<Story>(stories);
            }
        }

        if (converted == null)
        {
            // Recent stories are merged even when the first page fails, so tagged recent stories
            // still appear.
            if (_storiesDLIndex == 1) {
                addRecentStories();
            }

            return null;
        }

        _stories.addAll(converted);

        if (_storiesDLIndex == 1)
        {
            addRecentStories();
        }

        // A page under 25 ends paging: pages of 25 then 12 return true, then false with
        // _canDownloadMore cleared. In overview mode the flattened count decides this.
        if (converted.size() < 25)
        {
            _canDownloadMore = false;
            return false;
        }

        _storiesDLIndex += 25;

        return true;
    }

    @Override
    public String getEmptyMessage(Activity activity) {
        return activity.getResources().getString(R.string.NoStoriesInThisList);
    }

    @Override
    protected void tracki()
    {
    }

    @Override
    public void setupBlockFactory(BlockFactory bf)
    {
        if (isCategoryOverview())
        {
            bf.setupAlternatingBlockPattern(_allBlockConfigs);
        }
        else
        {
            // Ordinary lists get the ad-capable configs, with an ad interval set only when
            // category-list ad settings exist.
            bf.setupAlternatingBlockPattern(_blockConfigs);

            if (AdSettings.getCategoryList(null) != null) {
                bf.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
            }

            // On phones, a non-standard display mode swaps in a single slim or portrait block, and
            // other modes keep the defaults. valueOf throws IllegalArgumentException if the stored
            // mode names no DisplayMode constant.
            if (_navItem != null && !_navItem.isStandardDisplay() && !Device.isTablet())
            {
                Class blockPattern = null;

                switch (NavItem.DisplayMode.valueOf(_navItem.getStoryListDisplayMode())) {
                    case Slim:
                    case NoOverview_Slim:
                        blockPattern = StoriesPhoneSquarePhotoSlim.class;
                        break;

                    case Portrait:
                    case NoOverview_Portrait:
                        blockPattern = StoriesPhonePortraitMode.class;
                        break;
                }

                if (blockPattern != null) {
                    bf.setupAlternatingBlockPattern(null, blockPattern);
                }
            }
        }
    }

    // Must be overriden to add the recent stories
    @Override
    public ArrayList<Story> getAllStories()
    {
        ArrayList<Story> allStories = new ArrayList<>();

        // Matching recent stories go first so that clean, which keeps the later copy of a
        // duplicate id, keeps the category's own copy over the recent one.
        if (_recentStories != null) {
            for (MyNews360Story recentStory : _recentStories) {
                if (isInThisCategory(recentStory))
                    allStories.add(recentStory);
            }
        }

        if (isParent() && _categoryStories != null && _categoryStories.size() > 0)
        {
            for (Story[] ar : _categoryStories) {
                for (int i = 0; i < ar.length; i++) {
                    allStories.add(ar[i]);
                }
            }

            clean(allStories); // clean after adding both lists

            return allStories;
        }

        allStories.addAll(_stories);
        clean(allStories);

        return allStories;
    }

    //region refresh timer

    @Override
    protected void refreshTimerRun()
    {
        // The download runs on the shared thread-pool executor, and the comparison and the changes
        // to _stories happen in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Collection<Story>>()
        {
            @Override
            protected Collection<Story> doInBackground(Void... voids)
            {
                // With no listener nothing would receive the result, so no download is made.
                if (_onRefreshListener == null) {
                    return null;
                }

                Utils.log_d(TAG, "Refreshing " + getLinkItemId(), false);

                return downloadTop25();
            }

            @Override
            protected void onPostExecute(Collection<Story> refreshedTop25)
            {
                if (_onRefreshListener == null) {
                    return;
                }

                ArrayList<Story> newTop25Stories = new ArrayList<>();
                ArrayList<Story> recentTop25Stories = new ArrayList<>();
                ArrayList<Story> todayTop25Stories = new ArrayList<>();

                // These are the stories in _stories flagged by an earlier downloadTop25, including
                // ones inserted by earlier refreshes.
                Collection<Story> existingTop25 = SubCategory360.super.getTop25();

                if (refreshedTop25 != null && refreshedTop25.size() > 0)
                {
                    // Each refreshed story falls into one case. A story already in the top 25 is
                    // reported and updated in place only if its summary, plain body or title
                    // differs. One already among the shared recent stories is skipped, and
                    // anything else is new.
                    for(Story refreshedTop25Item : refreshedTop25)
                    {
                        Story existingTop25Item = null;

                        for(Story t : existingTop25)
                        {
                            if (t.getId().equals(refreshedTop25Item.getId()))
                            {
                                existingTop25Item = t;
                                break;
                            }
                        }

                        if (existingTop25Item != null)
                        {
                            if (!existingTop25Item.getSummary().equals(refreshedTop25Item.getSummary())
                                    || !existingTop25Item.getBodyNoHtml().equals(refreshedTop25Item.getBodyNoHtml())
                                    || !existingTop25Item.getTitle().equals(refreshedTop25Item.getTitle())
                             )
                            {
                                todayTop25Stories.add(refreshedTop25Item); // changed, report it
                                existingTop25Item.update(refreshedTop25Item.getSummary(), refreshedTop25Item.getUnprotectedBody(true), refreshedTop25Item.getBodyNoHtml(), refreshedTop25Item.getTitle()); // and save the new values
                            }

                            continue;
                        }

                        MyNews360Story recentStory = null;

                        for(MyNews360Story rs : _recentStories)
                        {
                            if (rs.getId().equals(refreshedTop25Item.getId())) {
                                recentStory = rs;
                                break;
                            }
                        }

                        if (recentStory != null)
                        {
                            continue;
                        }

                        newTop25Stories.add(refreshedTop25Item); // new, report it
                    }

                    // add new stories to top in reverse order
                    for(int i = newTop25Stories.size() - 1; i >= 0; i--) {
                        // Walking backwards while inserting at 0 keeps download order: new A, B, C
                        // become the first three entries as A, B, C. They carry the top-25 flag
                        // from downloadTop25, so the next refresh treats them as existing.
                        _stories.add(0, newTop25Stories.get(i));
                    }

                    // The listener is called only when at least one of the lists is non-empty.
                    if (newTop25Stories.size() > 0 || recentTop25Stories.size() > 0 || todayTop25Stories.size() > 0)
                    {
                        _onRefreshListener.onRefresh(SubCategory360.this, newTop25Stories, recentTop25Stories, todayTop25Stories);
                    }
                }
                else
                {
                    Utils.log_d(TAG, "Refreshing " + getLinkItemId() + " | no stories downloaded", false);
                }

                // Re-arming after every run, including empty or failed downloads, keeps the
                // refresh periodic; scheduleRefreshTimer does nothing while paused or disabled.
                scheduleRefreshTimer();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    public boolean isBreaking()
    {
        return _navItem.isBreaking();
    }

    public static void addRecentStory(MyNews360Story s)
    {
        // No duplicate check here; addRecentStories and getAllStories filter by id and category
        // when reading.
        _recentStories.add(s);
    }

    /**
     * Whether one of the story's category or subcategory tags links to this category's nav item; a
     * story without tags is in none.
     */
    private boolean isInThisCategory(MyNews360Story story)
    {
        Iterable<Tag> ts = story.findTagsByLinkType(TagType.Category, TagType.Subcategory);
        if (ts == null)
            return false;

        for (Tag t : ts) {
            if (_navItem.getLinkItemId() == t.getLinkId())
                return true;
        }
        return false;
    }

    protected void addRecentStories()
    {
        // Each tagged recent story missing from _stories by id is inserted at 0. Iterating
        // forward, later recent stories end up above earlier ones: R1 then R2 gives R2, R1 at the
        // top.
        for (MyNews360Story recentStory : _recentStories)
        {
            if (!isInThisCategory(recentStory)) {
                continue;
            }

            boolean add = true;

            for (int rt = 0; rt < _stories.size(); rt++) {
                if (recentStory.getId().equals(_stories.get(rt).getId())) {
                    add = false;
                    break;
                }
            }

            if (add) {
                _stories.add(0, recentStory);
            }

            // Check recent story matches tag
            // check is not already in _stories
            // if so, add
        }
    }

    @Override
    public List<Story> getTop5() { return null; }
}
