/*
 * Shows one publication's top stories as a vertical list of rows, each a square thumbnail or blank
 * square beside a headline. newInstance stores the width, publication id and headline line limit
 * as arguments; onCreate reads them back, and onViewCreated applies the width and starts the load.
 * The load fetches the publication and downloads the stories of its first section in the
 * background, then rebuilds the headlines layout on the UI thread. Tapping a row opens the story
 * through that section only once the user is signed in and subscribed to the publication.
 */
package com.quavazo.mynews360

import android.app.Activity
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
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog
import com.quavazo.mynews360.logic.SmartImageViewDl
import com.quavazo.mynews360.logic.SubCategorySection
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.categoryBlocks.BlockData
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.uiThread

/**
 * Argument keys written by newInstance and read in onCreate; the two must match.
 */
private const val ARG_WIDTH = "width"
private const val ARG_PUBID = "PUBID"
private const val ARG_MAXLINES = "MAXLINES"

class OverviewBlock_SmallImages : HomeScreenFragment() {

    private var width: Int = 0
    private var pubId: String = ""
    /**
     * Caps the headline lines of every row built in updatePubTopStories.
     */
    var maxLines: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            width = it.getInt(ARG_WIDTH)
            // A missing line limit falls back to 1, while a missing width reads as 0.
            maxLines = it.getInt(ARG_MAXLINES, 1)
            pubId = it.getString(ARG_PUBID, "")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_overview_block__small_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The width argument is used as an exact pixel width, so a fragment built without
        // newInstance gets a zero-width root.
        val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.layoutParams = params
        updatePubTopStories()
    }

    private fun updatePubTopStories(){
        doAsync {
            val pub = MyNewsApp.getPublisher(true).getPublicationById(pubId)
            val top5News = ArrayList<Story>()
            // With no sections the load stops here and the UI thread is never reached, so the
            // inflated layout stays unchanged.
            if(pub.sections == null || pub.sections.size == 0) return@doAsync

            val section = SubCategorySection(pub.sections[0], pub.latestRundate)
            section.downloadStories()

            // Null entries are skipped; each kept story is labelled with the publication name,
            // which later titles the block.
            for (story in section.top5) {
                if (story == null) continue
                story.categoryTitle = pub.name
                top5News.add(story)
            }

            uiThread {
                // The view can be destroyed while the download runs; without this check
                // requireView would throw.
                if (it.view == null) return@uiThread
                val screenSize = Device.getScreenSize()
                // The thumbnail side is a quarter of the screen width, e.g. 1080 px gives a 270 px
                // square.
                val percentWidth = screenSize.width * .25
                val catTitle: TextView = it.requireView().findViewById(R.id.navTitle)
                // With no stories the title is set to null, which leaves it blank.
                catTitle.text = top5News.firstOrNull()?.categoryTitle
                // Clearing first keeps a repeated load from stacking duplicate rows.
                it.requireView().findViewById<LinearLayout>(R.id.headlinesLayout).removeAllViews()
                for (story in top5News) {
                    val headlineLayout = LinearLayout(it.context)
                    headlineLayout.orientation = LinearLayout.HORIZONTAL
                    headlineLayout.layoutParams = ViewGroup.LayoutParams(it.width, ViewGroup.LayoutParams.WRAP_CONTENT)

                    if (story.hasMedia()) {
                        val image = SmartImageViewDl(it.context)
                        image.layoutParams = ViewGroup.LayoutParams(percentWidth.toInt(), percentWidth.toInt())
                        image.adjustViewBounds = true
                        image.useMtsCrop(true)
                        // Only the first media item supplies the thumbnail, at the small size.
                        val path = story.media?.get(0)?.getBitmapPath(ImageSize.SMALL_48)
                        image.setUrl(path, true)
                        image.visibility = View.VISIBLE
                        headlineLayout.addView(image)
                    } else {
                        // A white square of the same size stands in for a missing image, keeping
                        // all headlines aligned.
                        val view = View(it.context)
                        view.layoutParams = LinearLayout.LayoutParams(percentWidth.toInt(), percentWidth.toInt())
                        view.setBackgroundColor(Color.parseColor("#ffffff"))
                        headlineLayout.addView(view)
                    }

                    val headlineText = TextView(it.context)
                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // These margins are raw pixels, not density-scaled units.
                    textParams.topMargin = 8
                    textParams.bottomMargin = 8
                    textParams.leftMargin = 4
                    textParams.rightMargin = 4
                    textParams.gravity = Gravity.CENTER_VERTICAL
                    headlineText.leftPadding = 3
                    headlineText.leftPadding = 3
                    headlineText.layoutParams = textParams
                    headlineText.textSize = 16f
                    headlineText.maxLines = it.maxLines
                    headlineText.ellipsize = TextUtils.TruncateAt.END
                    headlineText.text = story.title
                    headlineLayout.addView(headlineText)
                    // A signed-out user is prompted first and the subscription is checked only
                    // after a successful sign-in; a failed sign-in does nothing. A signed-in user
                    // without a subscription sees the popup instead of the story.
                    headlineLayout.setOnClickListener {
                        val item = BlockData.story(story)
                        if (!User.isSignedIn()) {
                            Utils.promptToSignIn(activity as Activity, SignInActivity.OnComplete { success ->
                                if (success) {
                                    if (User.hasSubscription(pubId)) {
                                        section.onItemClick(activity as Activity, item, true)
                                    } else {
                                        showNoSubscriptionPopup()
                                    }
                                }
                            })
                        } else if (!User.hasSubscription(pubId)) {
                            showNoSubscriptionPopup()
                        } else {
                            section.onItemClick(activity as Activity, item, true)
                        }
                    }
                    // A one-pixel black divider follows each row, including the last.
                    val view2 = View(it.context)
                    view2.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    view2.setBackgroundColor(Color.parseColor("#000000"))
                    it.requireView().findViewById<LinearLayout>(R.id.headlinesLayout).addView(headlineLayout)
                    it.requireView().findViewById<LinearLayout>(R.id.headlinesLayout).addView(view2)
                }
            }
        }
    }

    /**
     * Shows a single-button dialog with a fixed message; it is used by both subscription checks in
     * the row click handler.
     */
    internal fun showNoSubscriptionPopup() {
        val popup = OkayPopUpDialog.create(activity as Activity)
        popup.build("You do not have a subscription to this publication")
        popup.show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param width Display width in pixels.
         * @param pubId Publication Id.
         * @param maxLines Max lines for the headline.
         * @return A new instance of fragment OverviewBlock_SmallImages.
         */
        @JvmStatic
        fun newInstance(width: Int, pubId:String, maxLines:Int) =
                OverviewBlock_SmallImages().apply {
                    // Keeping the values in the arguments bundle lets them survive when the
                    // framework recreates the fragment, because onCreate reads them again.
                    arguments = Bundle().apply {
                        putInt(ARG_WIDTH, width)
                        putString(ARG_PUBID, pubId)
                        putInt(ARG_MAXLINES, maxLines)
                    }
                }
    }
}
