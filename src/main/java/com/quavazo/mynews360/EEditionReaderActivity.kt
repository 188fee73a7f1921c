/*
 * Shows a digital edition as a horizontal pager of page fragments, with a section tab bar kept in
 * step with the current page, tap bars at both edges for paging, and buttons for the gallery,
 * stories and a calendar of past issues. A view model built from the intent extras feeds LiveData.
 * When pages arrive, the adapter is attached, the tap bars are wired, the section tabs are added
 * and the pager jumps to the requested start page. Two flags stop programmatic tab selection and
 * pager moves from triggering each other. Picking a calendar date opens a new instance of this
 * activity for that rundate.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.api.Publication
import com.quavazo.mynews360.databinding.ActivityEeditionReaderBinding
import com.quavazo.mynews360.logic.ActiveCalendar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModel
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModelFactory
import com.roomorama.caldroid.CaldroidListener
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EEditionReaderActivity : MyNewsActivity() {
    /**
     * This is empty when the extra is missing, and a blank value turns off both the initial jump
     * and the tab strip syncing during scrolling.
     */
    private val startPageId: String by lazy {
        intent.getStringExtra("com.quavazo.mynews360.StartPageId") ?: ""
    }

    private lateinit var binding: ActivityEeditionReaderBinding
    private lateinit var pagerAdapter: FragmentStateAdapter
    /**
     * This is true only while onPageSelected selects a tab itself, so the tab listeners do not
     * move the pager in response.
     */
    private var autoSectionSwitch = false
    /**
     * This is set once, the first time onPageScrolled finds the current page's section, so the tab
     * strip is scrolled only for the initial jump to the start page.
     */
    private var sectionTabBarScrolled = false

    /**
     * Missing publication id or rundate extras are passed to the factory as empty strings.
     */
    val viewModelFactory: EEditionReaderViewModelFactory by lazy {
        EEditionReaderViewModelFactory(
            application,
            intent.getStringExtra("com.quavazo.mynews360.PublicationId") ?: "",
            startPageId,
            intent.getStringExtra("com.quavazo.mynews360.Rundate") ?: ""
        )
    }

    internal val viewModel: EEditionReaderViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEeditionReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        _hasAd = false
        val showStoriesBtnObserver =
            Observer<Boolean> { shouldShowStoriesBtn ->
                binding.storiesBtn.visibility = if (shouldShowStoriesBtn) View.VISIBLE else View.GONE
            }

        // This observer reads pagerAdapter, which is assigned later in onCreate. That works
        // because LiveData delivers values only once the activity is at least started.
        val pagesObserver = Observer<List<Page?>> { pages ->
            binding.progressBar.visibility = View.GONE
            // The adapter is attached only now because getItemCount reads the page list from the
            // view model.
            binding.pagesViewPager.adapter = pagerAdapter
            val leftTapBarGestureDetector = GestureDetectorCompat(this, LeftTapBarGestureListener())
            val rightTapBarGestureDetector =
                GestureDetectorCompat(this, RightTapBarGestureListener())
            // Each bar returns its detector's result, so onDown in the listeners decides whether
            // the bar takes the gesture or leaves it unconsumed.
            binding.leftPageChangeBar.setOnTouchListener { _, e ->
                leftTapBarGestureDetector.onTouchEvent(e)
            }
            binding.rightPageChangeBar.setOnTouchListener { _, e ->
                rightTapBarGestureDetector.onTouchEvent(e)
            }

            // Tabs are added in the map's iteration order. The section lookups below treat the
            // values in that order as ascending start indices, so tab i matches entry i.
            for (sec in viewModel.sectionPageIndices.keys) {
                binding.sectionTabLayout.addTab(
                    binding.sectionTabLayout.newTab().setText(
                        sec
                    )
                )
            }

            if (viewModel.startPageId.isNotBlank()) {
                // If no page has the requested id, indexOfFirst gives -1 and the pager stays on
                // page 0.
                val pos = pages.indexOfFirst { page -> startPageId == page?.id }
                if (pos > -1) binding.pagesViewPager.setCurrentItem(pos, false)
            }
        }

        val noPagesObserver = Observer<Boolean> { noPages ->
            if (noPages) {
                displayUnavailableMessage()
            }
        }

        // Entries are joined as "key: value" with ", " between them. For example, {a=1, b=2}
        // becomes "a: 1, b: 2".
        val debugInfoObserver = Observer<Map<String, String>> { debugInfoMap ->
            val info = StringBuilder()
            val iterator = debugInfoMap.entries.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                info.append(String.format("%s: %s", item.key, item.value))
                if (iterator.hasNext())
                    info.append(", ")
            }
            binding.debugInfo.text = info.toString()
            binding.debugInfo.visibility = View.VISIBLE
        }

        viewModel.showStoriesButton.observe(this, showStoriesBtnObserver)
        viewModel.pages.observe(this, pagesObserver)
        viewModel.noPages.observe(this, noPagesObserver)
        viewModel.debugInfo.observe(this, debugInfoObserver)

        // Only the publication id is forwarded, and the gallery opens for that publication.
        binding.galleryBtn.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("com.quavazo.mynews360.PublicationId", viewModel.publicationId)
            ActivityLauncher.launchMenuActivity(this, GalleryActivity::class.java, bundle)
        }

        binding.storiesBtn.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("com.quavazo.mynews360.PublicationId", viewModel.publicationId)
            // Tracking details for the stories screen are added into the same launch bundle.
            GTracker.forMyNews(Tracking.NameMyNews.STORIES, viewModel.publicationId).addTo(bundle)
            ActivityLauncher.launchMenuActivity(this, MyNewsLegacyActivity::class.java, bundle)
        }

        // Nothing happens without a subscription for this publication. With one, the rundates are
        // downloaded on a background thread, then the dialog is set up and shown on the UI thread.
        binding.calendarBtn.setOnClickListener {
            val calendarDialog = ActiveCalendar()
            val subscription = User.getSubscription(viewModel.publicationId)
            subscription?.also {

                val args = Bundle()
                val cal = Calendar.getInstance()
                // Calendar months start at 0, so the +1 turns January (0) into 1 for the dialog.
                args.putInt(
                    "month",
                    cal.get(Calendar.MONTH) + 1
                )
                args.putInt("year", cal.get(Calendar.YEAR))
                calendarDialog.arguments = args

                doAsync {
                    val activeRundates = subscription.downloadRundates()

                    uiThread {
                        calendarDialog.setActiveDates(activeRundates)
                        calendarDialog.setCaldroidListener(object : CaldroidListener() {
                            override fun onSelectDate(date: Date, view: View) {
                                val rundate = calendarDialog.format(date)
                                val bundle = Bundle()
                                bundle.putString(
                                    "com.quavazo.mynews360.PublicationId",
                                    viewModel.publicationId
                                )
                                bundle.putString(
                                    "com.quavazo.mynews360.Rundate",
                                    rundate
                                )
                                // The chosen rundate is stored before launching. The new reader
                                // gets no start page id, so it opens at the first page.
                                Publication.setActiveRundate(subscription.publicationId, rundate)
                                ActivityLauncher.launchMenuActivity(
                                    this@EEditionReaderActivity,
                                    EEditionReaderActivity::class.java,
                                    bundle
                                )
                            }
                        })
                        showCalendar(calendarDialog)
                    }
                }
            }
        }

        binding.sectionTabLayout.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                // A tap on the already selected section tab also jumps back to that section's
                // first page. An unknown tab text falls back to page 0.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (!autoSectionSwitch) {
                        binding.pagesViewPager.setCurrentItem(
                            viewModel.sectionPageIndices[tab.text.toString()] ?: 0, false
                        )
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (!autoSectionSwitch) {
                        binding.pagesViewPager.setCurrentItem(
                            viewModel.sectionPageIndices[tab.text.toString()] ?: 0, false
                        )
                    }
                }
            }
        )
        pagerAdapter = PagesViewPagerAdapter(this)

        binding.pagesViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // This runs only when a start page was requested and the strip has not yet been
            // synced. It finds the section that contains the position and scrolls the tab strip to
            // it without selecting a tab.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                if (viewModel.startPageId.isNotBlank() && !sectionTabBarScrolled) {
                    var foundSection = -1
                    for ((i, secIdx) in viewModel.sectionPageIndices.values.withIndex()) {
                        if (position >= secIdx &&
                            (i == viewModel.sectionPageIndices.size - 1 || position < viewModel.sectionPageIndices.values.elementAt(
                                i + 1
                            ))
                        ) {
                            foundSection = i
                            binding.sectionTabLayout.setScrollPosition(foundSection, 0f, true, true)
                            sectionTabBarScrolled = true
                            break
                        }
                    }

                }
            }

            // Finds the last section whose start is at or before the position. With starts [0, 4,
            // 10], position 6 fails at i=0 (6 < 4 is false), matches i=1 (4 ≤ 6 < 10) and selects
            // tab 1. Position 12 reaches the last entry and selects tab 2. A position before the
            // first start leaves -1, and no tab changes.
            override fun onPageSelected(position: Int) {
                var foundSection = -1
                for ((i, secIdx) in viewModel.sectionPageIndices.values.withIndex()) {
                    if (position >= secIdx && (i == viewModel.sectionPageIndices.size - 1 || position < viewModel.sectionPageIndices.values.elementAt(
                            i + 1
                        ))
                    ) {
                        foundSection = i
                        break
                    }
                }
                if (foundSection > -1) {
                    // keeps the tab listener from moving the pager back to the section start
                    autoSectionSwitch = true
                    binding.sectionTabLayout.getTabAt(foundSection)?.select()
                    autoSectionSwitch = false
                }
            }
        })

        // Dismissing the tips overlay is saved in the app config, so it stays hidden in later
        // sessions.
        binding.tipsOverlayBg.setOnClickListener {
            binding.tipsOverlay.visibility = View.GONE
            AppConfig.getInstance(this).showEEditionReaderTips = false
        }
        if (!AppConfig.getInstance(this).showEEditionReaderTips) {
            binding.tipsOverlay.visibility = View.GONE
        }
    }

    /**
     * Every instance of this screen reports under the same e-edition tracking name.
     */
    override fun getTrackingName(): GTracker {
        return GTracker.forMyNews(Tracking.NameMyNews.EEdition)
    }

    /**
     * Handles the left edge bar. It claims a touch only when the current page's fragment is found
     * and has no link under the finger. Otherwise the bar leaves the touch unconsumed.
     */
    private inner class LeftTapBarGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // FragmentStateAdapter tags its fragments "f" + item position
            val frags = supportFragmentManager.fragments.filterIsInstance<EEditionPageFragment>()
                .filter { f -> f.tag == "f" + binding.pagesViewPager.currentItem }
            // The left bar's local coordinates are passed unchanged as page coordinates.
            return frags.isNotEmpty() && frags[0].getTappedLink(e.x, e.y) == null
        }

        /**
         * A confirmed single tap waits out the double-tap timeout, so a double tap on the bar does
         * not turn the page.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // ViewPager2 clamps the target into the adapter's range, so tapping on the first page
            // stays there.
            binding.pagesViewPager.setCurrentItem(binding.pagesViewPager.currentItem - 1)
            return true
        }
    }

    private inner class RightTapBarGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * For example, with a 1080 px pager and a 120 px bar, a touch at bar x=30 is checked at
         * page x=990.
         */
        override fun onDown(e: MotionEvent): Boolean {
            val frags = supportFragmentManager.fragments.filterIsInstance<EEditionPageFragment>()
                .filter { f -> f.tag == "f" + binding.pagesViewPager.currentItem }
            // translate the bar-local x into page coordinates
            return frags.isNotEmpty() && frags[0].getTappedLink(
                binding.pagesViewPager.width - binding.rightPageChangeBar.width + e.x,
                e.y
            ) == null
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            binding.pagesViewPager.setCurrentItem(binding.pagesViewPager.currentItem + 1)
            return true
        }
    }

    /**
     * The item count is 0 until pages are loaded. Each fragment receives only its position and the
     * publication id.
     */
    private inner class PagesViewPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = viewModel.pages.value?.size ?: 0
        override fun createFragment(position: Int): Fragment {
            return EEditionPageFragment.newInstance(position, viewModel.publicationId)
        }
    }

    /**
     * Hides the pager, the spinner and both tap bars along with it, so paging gestures cannot act
     * on an empty pager.
     */
    private fun displayUnavailableMessage() {
        binding.pagesViewPager.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
        binding.leftPageChangeBar.visibility = View.GONE
        binding.rightPageChangeBar.visibility = View.GONE
        binding.pageNotAvailable.visibility = View.VISIBLE
    }
}
