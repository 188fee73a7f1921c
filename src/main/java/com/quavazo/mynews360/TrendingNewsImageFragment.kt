/*
 * Shows one trending story's image and opens the story reader when the image is tapped.
 * newInstance stores the story id and image URL as arguments, onCreate reads them back,
 * onCreateView inflates the binding, and onViewCreated sets up the click and loads the image with
 * Glide. The trending_news drawable is shown when the URL is null or the load fails. The binding
 * exists only between onCreateView and onDestroyView.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.quavazo.mynews360.databinding.FragmentTrendingNewsImageBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

class TrendingNewsImageFragment : Fragment() {

    private var binding : FragmentTrendingNewsImageBinding? = null
    /**
     * Starts as an empty string and stays that way only if the fragment has no arguments; a
     * missing key gives null instead.
     */
    private var storyId: String? = ""
    private var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            storyId = it.getString("story_id");
            imageUrl = it.getString("image_url");
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentTrendingNewsImageBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.storyImage?.setOnClickListener {
            val data = Bundle()
            // The reader receives the story id under this key, even when it is null.
            data.putString("com.quavazo.mynews360.StoryId", storyId)
            // Tracking data is added to the same bundle, so it must be done before the bundle goes
            // to the launcher.
            GTracker.for360(Tracking.Name360.STORY_READER)
                .addTo(data)
            ActivityLauncher.launchWithBackstack(activity, StoryActivity::class.java, data)

        }

        binding?.let {
            Glide.with(this)
                .load(imageUrl )
                .fallback(R.drawable.trending_news)
                .error(R.drawable.trending_news)
                .into(it.storyImage)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment holding the destroyed views; every use goes
        // through a safe call and does nothing afterwards.
        binding = null
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment TrendingNewsImageFragment.
         */
        @JvmStatic
        fun newInstance(storyId: String?, imageUrl: String?): TrendingNewsImageFragment {
            val fragment = TrendingNewsImageFragment()
            // These keys must match the ones read in onCreate.
            fragment.arguments = Bundle().apply {
                putString("story_id", storyId)
                putString("image_url", imageUrl)
            }
            return fragment
        }
    }
}
