/*
 * Builds and maintains a tabbed, scrolling list of story blocks inside a host view, with one tab
 * per SubCategory. onCreate must run first: it binds the views and creates the adapter and
 * BlockFactory. setSubCategories then fills the tab strip and opens a tab through goToSubCategory,
 * which downloads stories in the background when the subcategory has none and then calls
 * populateList. populateList builds block views on a worker thread and posts each one to the UI
 * thread. The bottom-reached listener, the new-stories button and OnRefreshListener all send more,
 * refreshed or updated stories back through this same path, sharing one story list, one block
 * factory and the ready and downloading flags.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.HiderScrollView;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategory360;
import com.quavazo.mynews360.logic.TabStripAdapter;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabImageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class BlockActivityHelper
{
    private static final String TAG = ":BlockActHelper:";

    private Activity _activity;
    /**
     * Stories shown for the current tab. They are replaced with a new list on each tab switch and
     * passed to the subcategory to fill inside the populate task's worker thread.
     */
    private ArrayList<Story> _stories;
    private BlockFactory _blockFactory;
    private PagerSlidingTabStrip _tabStrip;
    private ViewPager _tabStripPager;
    private TabStripAdapter _tabStripAdapter;
    private HiderScrollView _itemScrollView;
    private TextView _noItems;
    private ViewGroup _itemList;
    private TextView _storyButtonText;
    private ArrayList<SubCategory> _subCategories;
    /**
     * Initial download for the current tab, kept so that a tab switch can cancel the previous one.
     */
    private AsyncTask<Void, Void, Boolean> _goToDownloadTask;
    /**
     * The block-building task. A new populateList call cancels the running one, whose loop then
     * stops at its next cancellation check.
     */
    private AsyncTask<Void, Void, Void> _populateTask;
    /**
     * _progressBarBottom is created for each bottom load and appended to the list.
     * _newStoriesButton is shown when a refresh reports new stories.
     */
    private View _progressBarBottom, _progressBar, _newStoriesButton;
    /**
     * Story to open after the next list with stories is built. It is cleared after use, so it
     * opens only once.
     */
    private String _openToStoryId;
    /**
     * _bottomDownloading stops a second bottom load from starting while one runs. _listReady stays
     * false until a populate task has added all its blocks, so bottom-reached events are ignored
     * until then.
     */
    private boolean _bottomDownloading, _listReady = false;
    /**
     * While this is true, page selections from the tab strip do not reload the list.
     */
    private boolean _autoTabSwitch;

    public BlockActivityHelper(Activity activity)
    {
        _activity = activity;
    }

    /**
     * Runs update on every visible block, then restarts each subcategory's refresh timer that
     * onPause stopped.
     */
    public void onResume()
    {
        updateList();

        if (_subCategories != null && _subCategories.size() > 0)
            for (SubCategory subCategory : _subCategories)
                subCategory.resumeRefreshTimer();
    }

    /**
     * Stops every subcategory's refresh timer; onResume restarts them.
     */
    public void onPause()
    {
        if (_subCategories != null && _subCategories.size() > 0)
            for (SubCategory subCategory : _subCategories)
                subCategory.pauseRefreshTimer();
    }

    /**
     * Only records the id here. populateList opens the story after the next list with stories has
     * started building.
     */
    public void setOpenToStory(String storyId)
    {
        _openToStoryId = storyId;
    }

    /**
     * Must run before setSubCategories, which uses the adapter, pager and factory created here.
     */
    public void onCreate(View rootView, FragmentManager fragmentManager)
    {
        _progressBar = rootView.findViewById(R.id.progressBar);
        _tabStrip = rootView.findViewById(R.id.tabStrip);
        _tabStripPager = rootView.findViewById(R.id.tabStripPager);
        _itemScrollView = rootView.findViewById(R.id.itemScrollView);
        _noItems = rootView.findViewById(R.id.noItems);
        _itemList = rootView.findViewById(R.id.itemList);
        _newStoriesButton = rootView.findViewById(R.id.newStoriesButton);
        _storyButtonText = rootView.findViewById(R.id.newStoriesButtonText);
        // The button background must be a GradientDrawable, or this cast throws
        // ClassCastException. Its fill color is replaced here.
        GradientDrawable newStoriesDrawable = (GradientDrawable) _newStoriesButton.getBackground();
        newStoriesDrawable.setColor(Color.parseColor("#CC000000"));

        _tabStripAdapter = new TabStripAdapter(fragmentManager);
        _blockFactory = new BlockFactory(_activity);

        _itemScrollView.setOnSwipe(new HiderScrollView.iOnSwipeListener()
        {
            @Override
            public void fromRight()
            {
                // Swiping moves one tab forward. With 3 tabs and the pager on index 2, the target
                // 3 is out of range and the swipe is ignored.
                int indexToGoTo = _tabStripPager.getCurrentItem() + 1;
                if (indexToGoTo >= _tabStripAdapter.getCount())
                    return;

                _tabStripPager.setCurrentItem(indexToGoTo);
            }

            @Override
            public void fromLeft()
            {
                // Swiping the other way moves one tab back and is ignored on the first tab.
                int indexToGoTo = _tabStripPager.getCurrentItem() - 1;
                if (indexToGoTo < 0)
                    return;

                _tabStripPager.setCurrentItem(indexToGoTo);
            }
        });
    }

    /**
     * Wraps a single subcategory in a list so that the list overload does the work.
     */
    public void setSubCategories(SubCategory subCategory)
    {
        ArrayList<SubCategory> subCategories = new ArrayList<>();
        subCategories.add(subCategory);
        setSubCategories(subCategories);
    }

    public void setSubCategories(ArrayList<SubCategory> subCategories)
    {
        // A null or empty list is rejected before any state changes.
        if (subCategories == null || subCategories.size() == 0)
            throw new IllegalArgumentException("You must specify at least one subCategory");

        _subCategories = subCategories;

        // With more than one subcategory, the first one is marked as having children.
        if (_subCategories.size() > 1 && _subCategories.get(0) != null)
            _subCategories.get(0).setHasChildren(true);

        for (SubCategory subCategory : subCategories)
        {
            if (subCategory == null)
                continue;

            // Each subcategory can ask for an update from any thread. The request is moved to the
            // UI thread because updateList touches views, and it is dropped if no activity is
            // held.
            subCategory.setOnUpdateRequestListener(new SubCategory.OnUpdateRequestListener()
            {
                @Override
                public void onUpdateRequest()
                {
                    if (_activity == null)
                        return;

                    _activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateList();
                        }
                    });
                }
            });
        }

        // The tab strip is set up before the pager's current item is read, and that item decides
        // which subcategory opens first.
        setupTabStrip();
        goToSubCategory(_tabStripPager.getCurrentItem());
    }

    private void setupTabStrip()
    {
        // A single subcategory that is null or has no title keeps the tab strip hidden and leaves
        // the pager without an adapter.
        if (_subCategories.size() == 1 && (_subCategories.get(0) == null || _subCategories.get(0).getTitle() == null))// super lazy fix for no tabs
            return;

        _tabStrip.setVisibility(View.VISIBLE);

        // Looks for the first Space among the strip's siblings in its parent layout.
        ViewGroup tabParent = (ViewGroup) _tabStrip.getParent();
        Space spacer = null;
        for (int i = 0; i < tabParent.getChildCount(); i++)
        {
            if (tabParent.getChildAt(i) instanceof Space)
            {
                spacer = (Space) tabParent.getChildAt(i);
                break;
            }
        }

        if (spacer != null)
        {
            // cloned params, but weight set to 0
            ViewGroup.LayoutParams params = spacer.getLayoutParams();
            // With a weight of 0, LinearLayout no longer gives the spacer a share of the leftover
            // space, so it keeps only its own width and height.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(params.width, params.height, 0));
        }

        // Titles are added in list order, so tab index i maps to _subCategories index i.
        // goToSubCategory, the swipe handlers and the title-click search all rely on this.
        for (int i = 0; i < _subCategories.size(); i++)
            _tabStripAdapter.addItem(_subCategories.get(i).getTitle());

        _tabStripPager.setAdapter(_tabStripAdapter);

        // Tab text uses 12sp converted to pixels; the first tab is then raised to 14sp below.
        _tabStrip.setTextSize(Device.getPxFromSp(12));
        _tabStrip.setViewPager(_tabStripPager);
        _tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int page)
            {
                if (_autoTabSwitch)
                    return;

                // Selecting a tab by touch, swipe or setCurrentItem rebuilds the list for that
                // subcategory.
                goToSubCategory(page);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // Only the view the strip returns for index 0 is enlarged, and only when it is a TextView.
        View tabView = _tabStrip.getChild(0);
        if (tabView != null && tabView instanceof TextView)
        {
            TextView tabTextView = (TextView) tabView;
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    /**
     * Switches the list to the subcategory at the given tab index. The stories and block factory
     * state are discarded first, and any unfinished initial download for the previous tab is
     * cancelled, so its result cannot fill the new tab.
     */
    private void goToSubCategory(int page)
    {
        final SubCategory subCategory = _subCategories.get(page);
        subCategory.track();

        _stories = new ArrayList<>();
        _blockFactory.reset();

        if (_goToDownloadTask != null)
            _goToDownloadTask.cancel(true);

        // After the subcategory's own reset, hasStories decides whether a download is needed
        // before anything is shown.
        subCategory.reset();
        if (!subCategory.hasStories())
        {
            // While the download runs, only the main spinner is visible.
            _noItems.setVisibility(View.GONE);
            _itemList.setVisibility(View.GONE);
            _progressBar.setVisibility(View.VISIBLE);

            _goToDownloadTask = new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... voids)
                {
                    Boolean result;
                    // Downloads repeat until a call returns false or null, or until the
                    // subcategory holds at least its grab amount. For a grab amount of 20 and 8
                    // stories per call, the loop stops after the third call with 24 stories.
                    do
                    {
                        // Checked before each call, so a tab switch stops the loop between
                        // downloads.
                        if (isCancelled())
                            return null;

                        result = subCategory.downloadStories();
                    } while (result != null && result && subCategory.numStories() < subCategory.getGrabAmount());

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (isCancelled())
                        return;

                    _progressBar.setVisibility(View.GONE);
                    // A false result means nothing more is available, so the factory is told to
                    // dump results on completion. A null result leaves that flag unset.
                    populateList(new PopulateDirectives(subCategory, true)
                            .dumpResults(result != null && !result));
                    _itemList.setScrollY(0);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // Stories the subcategory already holds are shown straight away in a cleared list.
            populateList(new PopulateDirectives(subCategory, true));
            _itemList.setScrollY(0);
        }

        // Bottom loading stays disabled until the populate task for this tab finishes adding
        // blocks.
        _listReady = false;
        // The listener captures this tab's subcategory, so it is replaced on every tab switch.
        _itemScrollView.setOnReachedBottomListener(new HiderScrollView.iOnReachedBottomListener()
        {
            @Override
            public void onReachedBottom() // When we reach the bottom
            {
                // The checks and the task creation below run on the UI thread, where onPreExecute
                // also adds its spinner.
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!_listReady)
                            return;

                        if (subCategory.isCategoryOverview())// We don't need to download more stories in category overview
                            return;

                        if (!subCategory.canDownloadMore()) // We've reached the number of stories for this SubCategory
                            return;

                        // Each bottom hit creates a new task, and the downloading flag checked in
                        // onPreExecute lets only one load run at a time.
                        new AsyncTask<Void, Void, Boolean>()// DOWNLOAD MORE STORIES
                        {
                            @Override
                            protected void onPreExecute()
                            {
                                // If a load is already in progress, this one cancels itself before
                                // adding its own spinner.
                                if (_bottomDownloading)
                                {
                                    cancel(true);
                                    return;
                                }

                                // Appends a centred 75dp spinner with 10dp top and bottom margins
                                // under the last block.
                                final int progressBarDim = Device.getDIPInt(75);
                                _progressBarBottom = new ProgressBar(_activity);
                                LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(progressBarDim, progressBarDim);
                                progressBarParams.topMargin = Device.getDIPInt(10);
                                progressBarParams.bottomMargin = Device.getDIPInt(10);
                                progressBarParams.gravity = Gravity.CENTER_HORIZONTAL;
                                _progressBarBottom.setLayoutParams(progressBarParams);

                                if (_itemList != null)
                                    _itemList.addView(_progressBarBottom);

                                _bottomDownloading = true;
                            }

                            @Override
                            protected Boolean doInBackground(Void... voids)
                            {
                                // A task cancelled in onPreExecute returns here without
                                // downloading.
                                if (isCancelled())
                                    return null;

                                return subCategory.downloadStories();
                            }

                            @Override
                            protected void onPostExecute(Boolean moreAvailable)
                            {
                                if (isCancelled())
                                    return;

                                // The flag is cleared before repopulating, so the next bottom hit
                                // can start another load.
                                _bottomDownloading = false;

                                if (_itemList != null && _progressBarBottom != null)
                                    _progressBarBottom.setVisibility(View.INVISIBLE);

                                if (moreAvailable != null)
                                {
                                    // New stories are appended without clearing the list. When no
                                    // more are available, the factory dumps results on completion.
                                    populateList(new PopulateDirectives(subCategory)
                                            .dumpResults(!moreAvailable).scrollMore());
                                    // With no more stories, overscroll is allowed only when the
                                    // content can scroll.
                                    if (!moreAvailable)
                                        _itemList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                                }
                                else
                                {
                                    // Damage control
                                    if (_itemList != null && _progressBarBottom != null)
                                        _itemList.removeView(_progressBarBottom);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
    }

    /**
     * Refreshes blocks in place. Each child whose tag is a StoryBlock gets update called, other
     * children are skipped, and nothing happens before onCreate has bound the list.
     */
    private void updateList()
    {
        if (_itemList == null)
            return;

        for (int i = 0; i < _itemList.getChildCount(); i++)
        {
            View view = _itemList.getChildAt(i);
            StoryBlock storyBlock = null;
            if (view.getTag() instanceof StoryBlock)
                storyBlock = (StoryBlock) view.getTag();

            if (storyBlock != null)
                storyBlock.update();
        }
    }

    /**
     * Shows the directives' subcategory in the list, either replacing its contents or appending to
     * them. The view setup here changes views directly, so callers are on the UI thread. Block
     * views are then built in a worker task and posted to the UI thread one at a time.
     */
    private void populateList(final PopulateDirectives directives)
    {
        if (_populateTask != null)
            _populateTask.cancel(true);

        // Every call restarts the subcategory's refresh timer with a new listener bound to this
        // helper.
        directives.SubCategory.startRefreshTimer(new OnRefreshListener());
        _storyButtonText.setText(directives.SubCategory.getNewButtonText());
        // The click listener captures this directives object, and refresh() changes its flags in
        // place before passing it back in.
        _newStoriesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If the view is scrolled less than 100 px, the refresh runs at once.
                        // Otherwise the view scrolls to the top over 750 ms, and the refresh runs
                        // 250 ms after the animation ends.
                        if (_itemScrollView.getScrollY() < 100)
                            populateList(directives.refresh());
                        else
                        {
                            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(_itemScrollView,
                                    "scrollY", 0)
                                    .setDuration(750);
                            scrollAnimator.addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationStart(Animator animator)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator)
                                {
                                    // The Timer fires on its own thread, so the refresh is posted
                                    // back to the UI thread.
                                    new Timer().schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            _activity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    populateList(directives.refresh());
                                                }
                                            });
                                        }
                                    }, 250);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator)
                                {

                                }
                            });
                            scrollAnimator.start();
                        }
                    }
                });
            }
        });

        // With no stories, the empty message replaces the list and the method returns before
        // building anything. _listReady therefore keeps its value, and any pending story to open
        // is kept.
        if (!directives.SubCategory.hasStories())
        {
            _noItems.setText(directives.SubCategory.getEmptyMessage(_activity));
            _noItems.setVisibility(View.VISIBLE);
            _itemList.setVisibility(View.GONE);
            return;
        }
        else
        {
            _noItems.setVisibility(View.GONE);
            _itemList.setVisibility(View.VISIBLE);
        }

        // ClearList empties the view list. ReloadOnly, set only by refresh(), also rewinds the
        // subcategory's story indices and empties the shared stories and factory, so the list is
        // rebuilt from the first story. When appending instead, a divider separates old blocks
        // from new ones if the subcategory divides views.
        if (directives.ClearList)
        {
            _itemList.removeAllViews();
            _itemList.setScrollY(0);

            if (directives.ReloadOnly)
            {
                directives.SubCategory.resetStoryIndices();
                _stories.clear();
                _blockFactory.reset();
            }

            _newStoriesButton.setVisibility(View.GONE);

        }
        else if (directives.SubCategory.divideViews())
            _itemList.addView(StoryBlock.horizontalDivider(_activity.getApplicationContext()));

        // The dump flag set here applies to the blocks built by the task below.
        _blockFactory.setDumpOnComplete(directives.DumpResults);

        // A click on an AllTabImageItem title switches to the tab whose subcategory has the
        // story's category id and title, which in turn triggers goToSubCategory. Other clicks on
        // that item type are ignored, and every other block hands its click to the subcategory.
        _blockFactory.setOnClickListener(new StoryItem.OnClickListener()
        {
            @Override
            public void onClick(final BlockData data)
            {
                if (data == null)
                    return;

                // Child Category clicked
                if (data.Story != null && data.BlockType == AllTabImageItem.class)
                {
                    if (data.ClickedItem == null)
                        return;

                    if (data.ClickedItem.equalsIgnoreCase("title"))
                    {
                        for (int i = 0; i < _subCategories.size(); i++)
                        {
                            if (_subCategories.get(i).getLinkItemId() == data.Story.getCategoryId() && _subCategories.get(i).getTitle().compareTo(data.Story.getCategoryTitle()) == 0)
                            {
                                _tabStripPager.setCurrentItem(i);
                                return;
                            }
                        }
                    }

                    return;
                }

                directives.SubCategory.onItemClick(_activity, data, false);
            }
        });

        // Builds blocks off the UI thread. The story list is filled and the factory set up first.
        // Each created view is then posted to the UI thread in order, followed by a 10 ms pause,
        // so 30 blocks take at least 300 ms to appear.
        _populateTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                if (super.isCancelled())
                    return null;

                directives.SubCategory.fillStoriesNext(_stories);
                directives.SubCategory.setupBlockFactory(_blockFactory);
                // Posted before any block, so this clear runs ahead of the additions in the UI
                // thread's queue and removes anything appended since the earlier clear.
                if (directives.ClearList)
                    _activity.runOnUiThread(() -> _itemList.removeAllViews());

                boolean isBreaking = false;

                // Only SubCategory360 supplies a breaking flag; other subcategories build with
                // false.
                if (directives.SubCategory instanceof SubCategory360)
                   isBreaking = ((SubCategory360)directives.SubCategory).isBreaking();

                boolean first = true;
                for (final View view: _blockFactory.createBlocks(_stories, isBreaking))
                {
                    // Cancellation is checked around each view, so a newer populate stops this one
                    // between blocks.
                    if (super.isCancelled())
                        return null;

                    // Released up front, so the acquire below does not wait for the UI thread
                    final Semaphore waitOnMe = new Semaphore(0);
                    waitOnMe.release();

                    // The first view hides the main spinner. Later views get a divider before them
                    // when the subcategory divides views.
                    final boolean firstFinal = first;
                    _activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (firstFinal)
                                _progressBar.setVisibility(View.GONE);
                            else if (directives.SubCategory.divideViews())
                                _itemList.addView(StoryBlock.horizontalDivider(_activity.getApplicationContext()));

                            _itemList.addView(view);

                            // Any bottom-load spinner is removed as soon as a block is added.
                            if (_progressBarBottom != null)
                                _itemList.removeView(_progressBarBottom);

                            if (firstFinal && directives.ScrollMore)
                            {
                            }

                            waitOnMe.release();
                        }
                    });

                    try
                    {
                        waitOnMe.acquire();
                    }
                    catch (Exception ignored) {}

                    if (super.isCancelled())
                        return null;

                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (Exception ignored) {}

                    first = false;
                }

                // Only a loop that runs to the end enables bottom loading, because a cancelled
                // task returns before reaching this line.
                _listReady = true;

                return null;
            }
        }
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Runs right after the task starts, not after the blocks are shown, and clears the id so
        // the story opens only once.
        if (_openToStoryId != null)
        {
            directives.SubCategory.openStory(_activity, _openToStoryId, false);
            _openToStoryId = null;
        }
    }

    /**
     * Receives refresh results from a subcategory's timer and reacts to them on the UI thread.
     */
    public class OnRefreshListener implements SubCategory.OnRefreshListener
    {

        @Override
        public void onRefresh(SubCategory subCategory, final Collection<Story> newStories,
                final Collection<Story> removedStories, final Collection<Story> updatedStories)
        {
            // Results are ignored unless the first tab is showing or the subcategory's title
            // matches the current tab's title. On tab 0, a refresh from any subcategory is
            // accepted.
            if (_tabStripPager.getCurrentItem() != 0 &&
                    !subCategory.getTitle().equals(_subCategories.get(_tabStripPager.getCurrentItem()).getTitle()))
                return;

            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // New stories only reveal the button, leaving the list unchanged until it is
                    // pressed. Updated stories redraw the existing blocks in place.
                    if (newStories != null && newStories.size() > 0)
                        _newStoriesButton.setVisibility(View.VISIBLE);

                    if (updatedStories != null && updatedStories.size() > 0)
                        updateList();
                }
            });
        }
    }

    /**
     * Clears the list and its state for reuse. It expects setSubCategories to have run, since
     * _stories and _subCategories are first assigned through it. The subcategory list cleared here
     * is the same list the caller passed in.
     */
    public void reset()
    {
        _progressBar.setVisibility(View.VISIBLE);

        _itemList.removeAllViews();

        _itemList.setScrollY(0);
        _stories.clear();
        _blockFactory.reset();
        _newStoriesButton.setVisibility(View.GONE);
        _subCategories.clear();
    }

    /**
     * Options for one populateList call, set through chained setters.
     */
    private class PopulateDirectives
    {
        public SubCategory SubCategory;

        /**
         * ClearList empties the view list before adding, and DumpResults is handed to the factory.
         * ScrollMore is set by bottom loads, and ReloadOnly, set only by refresh(), also rewinds
         * the stories.
         */
        public boolean ClearList;
        public boolean DumpResults;
        public boolean ScrollMore;
        public boolean ReloadOnly;

        /**
         * Used for tab switches, where ClearList is true.
         */
        public PopulateDirectives(SubCategory subCategory, boolean clearList)
        {
            SubCategory = subCategory;
            ClearList = clearList;
        }

        /**
         * Used for appending, with all flags starting false.
         */
        public PopulateDirectives(SubCategory subCategory)
        {
            SubCategory = subCategory;
        }

        public PopulateDirectives dumpResults(boolean dumpResults)
        {
            DumpResults = dumpResults;
            return this;
        }

        public PopulateDirectives dumpResults()
        {
            DumpResults = true;
            return this;
        }

        public PopulateDirectives scrollMore(boolean scrollMore)
        {
            ScrollMore = scrollMore;
            return this;
        }

        public PopulateDirectives scrollMore()
        {
            ScrollMore = true;
            return this;
        }

        /**
         * Changes this object in place and returns it, so the captured directives keep the refresh
         * flags for later clicks.
         */
        public PopulateDirectives refresh()
        {
            ClearList = true;
            DumpResults = false;
            ScrollMore = false;
            ReloadOnly = true;
            return this;
        }
    }
}
