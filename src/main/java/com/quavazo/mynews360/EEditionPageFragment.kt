/*
 * Shows one page of an e-edition in the reader's pager. The page can be a PDF drawn through Pdfium
 * decoders, a JPEG downloaded with Glide, or an ad view. The page view model reports which of
 * these to show through LiveData, and onCreate observes it. Taps on either image view go through
 * one GestureDetector to getTappedLink and then processTappedLink, which opens a story or jumps to
 * another page. In reduced-memory mode, onPause recycles the visible image and sets reloadPage,
 * and onResume then asks the view model to load the page again.
 */
package com.quavazo.mynews360

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.EEditionPageFragmentBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PdfiumDecoder
import com.quavazo.mynews360.logic.PdfiumRegionDecoder
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.viewmodel.EEditionPageViewModel
import com.quavazo.mynews360.viewmodel.EEditionPageViewModelFactory
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModel

class EEditionPageFragment : Fragment() {
    /**
     * Set by newInstance. It falls back to page 0 when the fragment has no arguments.
     */
    private val index: Int by lazy { arguments?.getInt("index") ?: 0 }

    /**
     * The factory comes from the host activity, so this fragment must be hosted by
     * EEditionReaderActivity or the cast fails.
     */
    private val activityViewModel: EEditionReaderViewModel by activityViewModels {
        (requireActivity() as EEditionReaderActivity).viewModelFactory
    }

    /**
     * Built lazily on first access, so the page is read from the activity's pages list at that
     * moment. The page passed is null while that LiveData holds no value.
     */
    private val fragmentViewModel: EEditionPageViewModel by viewModels {
        EEditionPageViewModelFactory(
            requireActivity().application,
            index,
            arguments?.getString("pub_id") ?: "",
            activityViewModel.pages.value?.get(index),
            activityViewModel.interstitialAd,
            activityViewModel.reduceMemoryUsage
        )
    }

    /**
     * Non-null only between onCreateView and onDestroyView. Observers and listeners reach views
     * through safe calls, so an emission outside that window does not touch any view.
     */
    private var binding: EEditionPageFragmentBinding? = null
    /**
     * When true, the next onResume calls loadPage. It starts true in reduced-memory mode so that
     * onResume always loads the page itself.
     */
    private var reloadPage = false
    /**
     * Set when a story link opens StoryActivity so that onPause leaves the current image and zoom
     * alone. onResume clears it.
     */
    private var storyLinkTapped = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Determine if memory needs to be conserved by reloading the page every time we come back rather than relying on
        // caching (true = reduceMemoryUsage)
        reloadPage = activityViewModel.reduceMemoryUsage

        // Observe the variables defined in the ViewModel
        fragmentViewModel.pdf.observe(this) { file ->
            activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "pdf"))

            // The decoder factories must be set before setImage so that the file is decoded by
            // Pdfium instead of the view's default bitmap decoder.
            binding?.pdfView?.let { pdfView ->
                pdfView.visibility = View.VISIBLE
                val source = ImageSource.uri(file.absolutePath)
                pdfView.setBitmapDecoderFactory { PdfiumDecoder(0, file, 4.0f) }
                pdfView.setRegionDecoderFactory { PdfiumRegionDecoder(0, file, 4.0f) }
                pdfView.setImage(source)
            }
        }

        // If jpeg indicator is set then load jpeg version of the EEdition image asynchronously
        fragmentViewModel.useJpeg.observe(this) { useJpeg ->
            if (useJpeg) {
                loadAndDisplayJpeg()
            }
        }

        // The ad view is appended on top of the page's root layout, and the spinner is hidden
        // because no image load will do it.
        fragmentViewModel.ad.observe(this) { adView ->
            activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "ad"))

            binding?.progressBar?.visibility = View.GONE
            (this.view as FrameLayout).addView(adView)
        }

        // Links go to both views because a PDF that fails to load falls back to the JPEG view.
        fragmentViewModel.pageLinks.observe(this) { pageLinks ->
            binding?.let { b ->
                b.pdfView.pageLinks = pageLinks
                b.jpegView.pageLinks = pageLinks
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = EEditionPageFragmentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the divisor for the minimum tile DPI
        val factor = if (activityViewModel.reduceMemoryUsage) 4 else 2
        // For example, at densityDpi 480 the tile DPI is 480/4=120 in reduced-memory mode and
        // 480/2=240 otherwise, both within 120..240. The minimum DPI is 240. At densityDpi 160,
        // 160/2=80 is raised to 160.
        binding?.let { binding ->
            // Configure PDF view
            binding.pdfView.setMinimumTileDpi((resources.displayMetrics.densityDpi / factor).coerceIn(120, 240))
            binding.pdfView.setMinimumDpi((resources.displayMetrics.densityDpi / 2).coerceIn(160, 240))
            binding.pdfView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            binding.pdfView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
            binding.pdfView.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                // Pages at least as wide as tall switch to CENTER_INSIDE so the whole page fits.
                // Portrait pages keep SCALE_TYPE_START, and their starting scale and center are
                // saved in the view model so that onPause can return to them.
                override fun onReady() {
                    if (binding.pdfView.sWidth >= binding.pdfView.sHeight) {
                        binding.pdfView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                        binding.pdfView.resetScaleAndCenter()
                    } else {
                        fragmentViewModel.center = binding.pdfView.center
                        fragmentViewModel.scale = binding.pdfView.scale
                        binding.pdfView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                    }
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.GONE
                }

                // A PDF that cannot be decoded is hidden and the JPEG version is downloaded
                // instead.
                override fun onImageLoadError(e: Exception?) {
                    e?.let {
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }
                    binding.pdfView.visibility = View.GONE
                    loadAndDisplayJpeg()
                }

                override fun onTileLoadError(e: Exception?) {
                    e?.let {
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }
                }
            })

            // Configure JPEG view
            binding.jpegView.setMinimumTileDpi((resources.displayMetrics.densityDpi / factor).coerceIn(120, 240))
            binding.jpegView.setMinimumDpi((resources.displayMetrics.densityDpi / 2).coerceIn(160, 240))
            binding.jpegView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            binding.jpegView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
            binding.jpegView.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                override fun onReady() {
                    if (binding.jpegView.sWidth >= binding.jpegView.sHeight) {
                        binding.jpegView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                        binding.jpegView.resetScaleAndCenter()
                    } else {
                        fragmentViewModel.center = binding.jpegView.center
                        fragmentViewModel.scale = binding.jpegView.scale
                        binding.jpegView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                    }
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.GONE
                }

                // If the JPEG also fails, the page-not-available view is shown, and onResume
                // retries the load while it stays visible.
                override fun onImageLoadError(e: Exception?) {
                    e?.let {
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }
                    binding.jpegView.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.VISIBLE
                }

                override fun onTileLoadError(e: Exception?) {
                    e?.let {
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }
                }
            })
        }

        // Detect taps on page links in either page view
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Only confirmed single taps are handled, so a double-tap zoom is not also treated as
            // a link tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                getTappedLink(e.x, e.y)?.let { processTappedLink(it) }
                return true
            }
        })

        binding?.let {
            it.pdfView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
            it.jpegView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only the first loaded view is recycled, and the PDF view is checked before the JPEG
        // view.
        binding?.let {
            when {
                it.pdfView.isImageLoaded -> {
                    it.pdfView.recycle()
                }
                it.jpegView.isImageLoaded -> {
                    it.jpegView.recycle()
                }
            }
        }
        binding = null
    }

    override fun onPause() {
        super.onPause()

        // Skipped when a story was opened from this page, so that returning shows the page as it
        // was left.
        if (!storyLinkTapped) {
            binding?.let {
                // Reduced-memory mode frees the visible bitmap and shows the spinner, then sets
                // reloadPage so that onResume loads the page again.
                if (activityViewModel.reduceMemoryUsage) {
                    when {
                        it.pdfView.visibility == View.VISIBLE && it.pdfView.isImageLoaded -> {
                            it.pdfView.recycle()
                            it.pdfView.visibility = View.GONE
                            it.progressBar.visibility = View.VISIBLE
                            reloadPage = true
                        }

                        it.jpegView.visibility == View.VISIBLE && it.jpegView.isImageLoaded -> {
                            it.jpegView.recycle()
                            it.jpegView.visibility = View.GONE
                            it.progressBar.visibility = View.VISIBLE
                            reloadPage = true
                        }
                    }
                } else {
                    // Otherwise the image is kept and the zoom is reset to the layout from
                    // onReady: fitted for wide pages, or the saved scale and center for portrait
                    // ones. The page then reappears unzoomed when the user pages back to it.
                    when {
                        it.pdfView.isImageLoaded -> {
                            if (it.pdfView.sWidth >= it.pdfView.sHeight) {
                                it.pdfView.resetScaleAndCenter()
                            } else {
                                it.pdfView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                            }
                        }

                        it.jpegView.isImageLoaded -> {
                            if (it.jpegView.sWidth >= it.jpegView.sHeight) {
                                it.jpegView.resetScaleAndCenter()
                            } else {
                                it.jpegView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        binding?.let {
            // A page that failed earlier (page-not-available visible) is retried here as well as
            // one freed in onPause.
            if (reloadPage || it.pageNotAvailable.visibility == View.VISIBLE) {
                it.progressBar.visibility = View.VISIBLE
                fragmentViewModel.loadPage()
                reloadPage = false
            }
        }

        // Cleared here so that a later onPause, such as when paging away, again applies the memory
        // and zoom handling.
        storyLinkTapped = false

        // Update the analytics engine with page info
        fragmentViewModel.page?.track(activityViewModel.rundate)

        // Update Crashlytics page info
        activityViewModel.updateCrashlyticsData(
            Pair("Current_Page_Index", fragmentViewModel.index.toString()),
            Pair("Current_Page_Id", fragmentViewModel.page?.id ?: "")
        )
    }

    /**
     * The image URL is requested at the size set by PortalSettings. The download is handed to
     * SubsamplingScaleImageViewTarget, which feeds jpegView.
     */
    private fun loadAndDisplayJpeg() {
        activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "jpeg"))
        binding?.let {
            it.jpegView.visibility = View.VISIBLE
            Glide.with(this)
                .download(
                    GlideUrl(fragmentViewModel.page?.getImageUrl(PortalSettings.getEeditionMaxSize().toInt()))
                )
                .into(SubsamplingScaleImageViewTarget(it.jpegView))
        }
    }

    /**
     * The PDF view is searched when it holds a loaded image, and the JPEG view otherwise. The
     * tap's view coordinates are checked against the rectangle each view reports for each link,
     * and the first link containing the point wins. The result is null when no link matches or the
     * binding is gone.
     */
    fun getTappedLink(x: Float, y: Float): Link? {
        binding?.let {
            if (it.pdfView.isImageLoaded) {
                it.pdfView.pageLinks?.forEach { link ->
                    if (it.pdfView.getRectangle(link).contains(x, y)) {
                        return link
                    }
                }
            } else {
                it.jpegView.pageLinks?.forEach { link ->
                    if (it.jpegView.getRectangle(link).contains(x, y)) {
                        return link
                    }
                }
            }
        }
        return null
    }

    private fun processTappedLink(link: Link) {
        // A story link acts only when its target is found in the activity's story map. The reader
        // list is then replaced by that single story before StoryActivity starts.
        if (link.type == Link.LinkType.STORY.linkTypeValue) {
            activityViewModel.allStories.get(link.target)?.let {
                storyLinkTapped = true
                MyNewsApp.setCurrentStoryReaderList(ArrayList<Story>().also { l -> l.add(it) })
                val bundle = Bundle().apply {
                    putString("com.quavazo.mynews360.StoryId", link.target)
                }
                GTracker.forMyNews(Tracking.NameMyNews.STORY_READER).addTo(bundle)
                ActivityLauncher.launchWithBackstack(
                    activity,
                    StoryActivity::class.java,
                    bundle
                )
            }
        } else if (link.type == Link.LinkType.JUMP.linkTypeValue) {
            // A jump link scans the pages in order for the first non-null page whose id equals the
            // target. It switches the pager to that page without a scroll animation, and it does
            // nothing when no id matches.
            activityViewModel.pages.value?.let { pages ->
                for (i in pages.indices) {
                    if (pages[i] != null && pages[i]?.id == link.target) {
                        (requireActivity().findViewById(R.id.pagesViewPager) as ViewPager2).setCurrentItem(i, false)
                        break
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Stores the page index and publication id as arguments, so that they are restored when
         * the system recreates the fragment.
         */
        fun newInstance(index: Int, publicationId: String) = EEditionPageFragment().apply {
            arguments = Bundle().apply {
                putInt("index", index)
                putString("pub_id", publicationId)
            }
        }
    }
}
