/*
 * Runs an auto-advancing slideshow of story images in a ViewPager2 beside a column of headline
 * views, and sets the header text from the view model's display mode. Once the stories LiveData
 * delivers a list, the headlines are built, the restored headline is highlighted, the pager
 * adapter is attached and a Timer is started. Each five-second tick moves to the main thread and
 * calls setCurrentItem, which animates a fake drag one page forward and moves the highlight;
 * reaching the last page snaps back to page 0. onPause cancels the timer, onResume restarts it,
 * and binding is null whenever the view does not exist.
 */
package com.quavazo.mynews360

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.databinding.FragmentTrendingNewsBinding
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.TrendingNewsHeadline
import com.quavazo.mynews360.viewmodel.TrendingNewsViewModel
import java.util.Timer
import java.util.TimerTask

class TrendingNewsFragment : Fragment() {
    internal val viewModel: TrendingNewsViewModel by viewModels()
    internal var binding: FragmentTrendingNewsBinding? = null
    private var timer: Timer? = null
    /**
     * -1 means no headline is highlighted yet; otherwise it is the index of the highlighted child
     * of headlineList.
     */
    internal var previousHeadlineIndex = -1
    private lateinit var pagerAdapter: FragmentStateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the pager position written by onSaveInstanceState, or 0 on first creation.
        val currentHeadline = savedInstanceState?.getInt("Current_Story_Index", 0) ?: 0

        val headerObserver = Observer<Int> { displaySetting ->
            val config = AppConfig.getInstance(requireContext())
            binding?.apply {
                when (displaySetting) {
                    TrendingNewsViewModel.DisplaySetting.TRENDING_NEWS.value -> {
                        // A blank configured text leaves the header as it was, such as the
                        // layout's own text.
                        if (config.trendingNewsHeaderText.isNotBlank()) {
                            header.text = config.trendingNewsHeaderText
                        }
                    }
                    TrendingNewsViewModel.DisplaySetting.FEATURED_NEWS.value -> {
                        header.text = resources.getText(R.string.FeaturedStories)
                    }
                    // The sub-category name is used when it is not blank; otherwise the category
                    // name fills the TopStories format.
                    TrendingNewsViewModel.DisplaySetting.CATEGORY.value -> {
                        header.text = resources.getString(R.string.TopStories,
                            if (viewModel.getSubCategoryName().isNotBlank()) viewModel.getSubCategoryName()
                            else viewModel.getCategoryName())
                    }
                }
            }
        }

        val imageObserver = Observer<List<MyNews360Story>> { stories ->
            createHeadlines(stories)
            previousHeadlineIndex = currentHeadline
            binding?.apply {
                (headlineList[currentHeadline] as TrendingNewsHeadline).highlight()
                // Keeps every page other than the visible one loaded; for example, 5 stories give
                // a limit of 4.
                imagesViewPager.offscreenPageLimit = stories.size - 1
                imagesViewPager.adapter = pagerAdapter
            }
            viewModel.updateCrashlyticsData(Pair("Current_Story_Index", currentHeadline.toString()))
            // The container becomes visible only after stories have arrived and the views are
            // filled.
            activity?.findViewById<FragmentContainerView?>(R.id.trendingNewsFragment)?.visibility =
                View.VISIBLE
            startTimer()
        }

        viewModel.displayMode.observe(this, headerObserver)
        viewModel.stories.observe(this, imageObserver)

        pagerAdapter = ImageViewPagerAdapter(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTrendingNewsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Paging is driven only by setCurrentItem, not by swipes.
        this.binding?.imagesViewPager?.isUserInputEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Falls back to 0 when the view has already been destroyed.
        val currentStoryPosition = binding?.imagesViewPager?.currentItem ?: 0
        outState.putInt("Current_Story_Index", currentStoryPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
        timer = null
    }

    override fun onResume() {
        super.onResume()
        // A non-empty headlineList means stories were already handled; otherwise the stories
        // observer starts the timer itself. Checking timer == null keeps a second timer from being
        // scheduled.
        if (binding != null && !MyNewsApp.inLegacyMode() && timer == null) {
            binding?.apply {
                if (headlineList.childCount != 0) startTimer()
            }
        }
    }

    private inner class ImageViewPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

        /**
         * Reports 0 pages until the stories LiveData has a value.
         */
        override fun getItemCount(): Int = viewModel.stories.value?.size ?: 0

        override fun createFragment(position: Int): Fragment {
            val id = viewModel.stories.value?.get(position)?.id
            // The image URL is null when the story has no slideshow images.
            val imageUrl = viewModel.stories.value?.get(position)?.imageLinksSlideshow?.getOrNull(0)
            return TrendingNewsImageFragment.newInstance(id, imageUrl)
        }
    }

    /**
     * Builds one headline per story except the last. For example, 5 stories give headlines for
     * indices 0 to 3, with the divider hidden on index 3, the bottom one. The last page has no
     * headline, so setCurrentItem highlights headline 0 when it reaches that page.
     */
    private fun createHeadlines(stories: List<MyNews360Story>) {
        for ((index, s) in stories.withIndex()) {
            if (index == stories.size - 1) {
                break;
            } else {
                val trendingNewsHeadline = TrendingNewsHeadline(s.id, s.title, requireActivity())
                if (index == stories.size - 2)
                    trendingNewsHeadline.hideDivider()
                binding?.headlineList?.addView(trendingNewsHeadline)
            }
        }
    }

    /**
     * Scrolls to page item with an animated fake drag instead of ViewPager2's own smooth scroll.
     * It also moves the headline highlight when the animation starts, and wraps to page 0 when the
     * animation ends on the last page.
     */
    internal fun setCurrentItem(item: Int) {
        viewModel.updateCrashlyticsData(Pair("Current_Story_Index", item.toString()))
        binding?.apply {
            val pageWidth = imagesViewPager.width
            // The total drag distance is one page width per page crossed; for example, a width of
            // 1080 from page 2 to page 3 animates 0 to 1080.
            val offsetAnimator = ValueAnimator.ofInt(0, pageWidth * (item - imagesViewPager.currentItem))
            var previousOffset = 0
            offsetAnimator.addUpdateListener { valueAnimator ->
                val currentOffset = valueAnimator.animatedValue as Int
                val currentOffsetF = (currentOffset - previousOffset).toFloat()
                // Each update drags only by the change since the previous frame. The value is
                // negated because dragging leftward moves the pager forward.
                imagesViewPager.fakeDragBy(-currentOffsetF)
                previousOffset = currentOffset
            }
            offsetAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    imagesViewPager.beginFakeDrag()
                    // An item below the last index has a matching headline. The last page maps
                    // back to headline 0.
                    if (viewModel.stories.value != null && item < viewModel.stories.value!!.size - 1) {
                        if (previousHeadlineIndex > -1) {
                            (headlineList[previousHeadlineIndex] as TrendingNewsHeadline).removeHighlight()
                        }
                        (headlineList[item] as TrendingNewsHeadline).highlight()
                        previousHeadlineIndex = item
                    } else {
                        (headlineList[previousHeadlineIndex] as TrendingNewsHeadline).removeHighlight()
                        (headlineList[0] as TrendingNewsHeadline).highlight()
                        previousHeadlineIndex = 0
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    imagesViewPager.endFakeDrag()
                    if (viewModel.stories.value == null)
                        return
                    // Jumps to page 0 without animation, so the next tick advances from the start
                    // again.
                    if (item == viewModel.stories.value!!.size - 1) {
                        imagesViewPager.setCurrentItem(0, false)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationRepeat(animation: Animator?) {}
            })
            offsetAnimator.interpolator = AccelerateDecelerateInterpolator()
            // 700 ms of animation fits well within the 5000 ms timer period.
            offsetAnimator.duration = 700L
            offsetAnimator.start()
        }
    }

    private fun startTimer() {
        timer = Timer().apply {
            // Both the first delay and the repeat period are 5000 ms. TimerTask runs on the
            // timer's background thread, so view work is posted to the UI thread, and a tick does
            // nothing while no activity is attached.
            schedule(object : TimerTask() {
                override fun run() {
                    activity?.apply {
                        runOnUiThread {
                            val item = if (binding?.imagesViewPager != null) {
                                (binding?.imagesViewPager?.currentItem!!) + 1
                            } else {
                                // When there is no view, the tick still asks for page 1.
                                1
                            }
                            setCurrentItem(item)
                        }
                    }
                }
            }, 5000L, 5000L)
        }
    }
}
