/*
 * Shows a publication's top stories as one block. newInstance stores the width and the publication
 * id as arguments, and onCreate reads them back. onViewCreated sizes the root view and starts a
 * background load of the publication's first section. The first story with media leads: it fills
 * the large image, and every story becomes a one-line headline. Any tap goes through storyClicked,
 * which checks sign-in and subscription before the section opens the story.
 */
package com.quavazo.mynews360

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog
import com.quavazo.mynews360.logic.SmartImageViewDl
import com.quavazo.mynews360.logic.SubCategorySection
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.categoryBlocks.BlockData

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * A simple [HomeScreenFragment] subclass.
 * Use the [OverviewBlock_LargeImage.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class OverviewBlock_LargeImage : HomeScreenFragment() {
    /**
     * Stays 0 when no arguments were given. It sets the root view's layout width and the image
     * height.
     */
    private var width: Int = 0
    /**
     * Empty when the "PUBID" argument is missing, because onCreate passes a default of "".
     */
    private var pubId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            width = it.getInt("width")
            pubId = it.getString("PUBID", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_overview_block__large_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Gives the root a fixed width and a content-based height. This relies on onCreate having
        // already read the width from the arguments.
        view.layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        updatePubTopStories()
    }

    private fun updatePubTopStories() {
        //Before we do anything we need to download the pub info to get the first section...
        doAsync {
            val publisher = MyNewsApp.getPublisher(true)
            val publication = publisher.getPublicationById(pubId)

            val items = ArrayList<Story>()

            // With no sections, uiThread is never scheduled, so the inflated layout keeps whatever
            // it held before.
            if (publication.sections != null && publication.sections.size != 0) {
                val sec = publication.sections[0]

                val subsection = SubCategorySection(sec, publication.latestRundate)
                // Runs inside doAsync, off the main thread, and must finish before top5 is read
                // below.
                subsection.downloadStories()

                //the first story with media goes to the top
                var gotMedia = false
                for (i in subsection.top5) {
                    if (i == null) continue
                    i.categoryTitle = publication.name
                    // Only the first story with media moves to index 0, because gotMedia then
                    // stays true. For example, [A, B(media), C(media)] becomes [B, A, C].
                    if(i.hasMedia() && !gotMedia) {
                        gotMedia = true
                        items.add(0, i)
                    } else {
                        items.add(i)
                    }
                }

                uiThread {
                    // The fragment's view can be gone by the time the background work ends.
                    // Without this check, requireView would throw.
                    if (items.isEmpty() || view == null) return@uiThread
                    if (items[0].hasMedia()) {
                        requireView().findViewById<SmartImageViewDl>(R.id.storyimage).useMtsCrop(true)

                        val url = items[0].media?.get(0)?.getBitmapPath(ImageSize.SMALL_48)

                        // The height is the width times 3/4, a 4:3 frame. For example, a width of
                        // 400 gives 300.
                        requireView().findViewById<SmartImageViewDl>(R.id.storyimage).height = (width/1.3333333333333333333).toInt()

                        requireView().findViewById<SmartImageViewDl>(R.id.storyimage).setUrl(url, true)

                        requireView().findViewById<SmartImageViewDl>(R.id.storyimage).visibility = View.VISIBLE
                    } else { //no media, hide the image
                        requireView().findViewById<SmartImageViewDl>(R.id.storyimage).visibility = View.GONE
                    }

                    // Tapping the image opens items[0], which is the media story whenever one was
                    // found.
                    requireView().findViewById<SmartImageViewDl>(R.id.storyimage).setOnClickListener({storyClicked(items[0], subsection)})

                    requireView().findViewById<TextView>(R.id.navTitle).text = items[0].categoryTitle

                    // Clears earlier rows so that a repeated load does not pile up duplicate
                    // headlines.
                    requireView().findViewById<LinearLayout>(R.id.headlinesLayout).removeAllViews()

                    for (currStory in items) {
                        val headlineTxt = TextView(requireContext())

                        val headlineParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        // LayoutParams margins are in raw pixels, not dp.
                        headlineParams.topMargin = 8
                        headlineParams.bottomMargin = 8
                        headlineParams.leftMargin = 4
                        headlineParams.rightMargin = 4
                        headlineParams.gravity = Gravity.CENTER_VERTICAL

                        headlineTxt.layoutParams = headlineParams

                        headlineTxt.textSize = 16f
                        headlineTxt.maxLines = 1
                        headlineTxt.ellipsize = TextUtils.TruncateAt.END

                        headlineTxt.text = currStory.title

                        headlineTxt.setOnClickListener( { storyClicked(currStory, subsection) })

                        requireView().findViewById<LinearLayout>(R.id.headlinesLayout).addView(headlineTxt)

                        // A 1-pixel black divider follows every headline, including the last one.
                        val lineThrough = View(requireContext())
                        lineThrough.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                        lineThrough.setBackgroundColor(Color.parseColor("#000000"))
                        requireView().findViewById<LinearLayout>(R.id.headlinesLayout).addView(lineThrough)
                    }
                }
            }
        }
    }

    /**
     * Signed-out users are prompted first, and only after a successful sign-in is the subscription
     * checked. Signed-in users go straight to the subscription check. In both paths the section
     * opens the story only when User.hasSubscription(pubId) holds.
     */
    fun storyClicked(story: com.quavazo.mynews360.api.Story, section:com.quavazo.mynews360.logic.SubCategorySection) {
        val data = BlockData.story(story)

        if (!User.isSignedIn()) {
            Utils.promptToSignIn(
                activity,
                object : SignInActivity.OnComplete {
                    override fun done(success: Boolean) {
                        // A failed or cancelled sign-in does nothing and shows no popup.
                        if (success) {
                            //User is now signed-in, show him the story
                            if (User.hasSubscription(pubId)) {
                                section.onItemClick(activity, data, true)
                            } else {
                                showNoSubscriptionPopup()
                            }
                        }
                    }
                })
        } else { //User is already signed-in, let's show him the story
            if (!User.hasSubscription(pubId)) {
                showNoSubscriptionPopup()
            } else {
                section.onItemClick(activity, data, true)
            }
        }
    }

    private fun showNoSubscriptionPopup() {
        val popup = OkayPopUpDialog.create(activity)

        popup.build("You do not have a subscription to this publication")

        popup.show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param width The block width
         * @param pubId The publication id.
         * @return A new instance of fragment OverviewBlock_LargeImage.
         */
        @JvmStatic
        fun newInstance(width: Int, pubId: String) = OverviewBlock_LargeImage().apply {
            // These keys must match the ones read in onCreate, or width stays 0 and pubId stays
            // "".
            arguments = Bundle().apply {
                putInt("width", width)
                putString("PUBID", pubId)
            }
        }
    }
}
