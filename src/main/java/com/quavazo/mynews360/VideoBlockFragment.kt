/*
 * Shows a home-screen block at a fixed width and height, with a video thumbnail, and passes taps
 * to the inherited listener along with its data bundle. If newInstance was given a bitmap, it is
 * shown at once. Otherwise update fetches the most recent video in the background, downloads its
 * thumbnail at the block's size, and sets it on the UI thread. Width and height come from the
 * arguments in onCreate and are applied as layout params in onViewCreated.
 */
package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.quavazo.mynews360.api.Video
import com.quavazo.mynews360.logic.Dimensions
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.SmartImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class VideoBlockFragment : HomeScreenFragment() {
    /**
     * The click handler asserts this is non-null, so a block must be created with a data bundle
     * for taps to work.
     */
    private var data: Bundle? = null
    var height = 0
    var width = 0
    var albums = ArrayList<Video>();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            data= it.getBundle("data");
            // A missing key defaults to 0, which gives the view zero width or height in
            // onViewCreated.
            width = it.getInt("width", 0)
            height = it.getInt("height", 0)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.layoutParams = LinearLayout.LayoutParams(width, height)

        view.setOnClickListener {
            listener?.onBlockClicked(data!!)
        }

        // A bitmap supplied by the factory skips the network download completely.
        if (arguments?.getParcelable<Bitmap>("image") != null) {
            val iv = view.findViewById<SmartImageView>(R.id.currentImage)
            iv.setImageBitmap(arguments?.getParcelable("image"))
        }
        else
            update();
    }

    fun update() {
        doAsync {
            // Only the first entry of the result is used.
            albums = Video.downloadRecent(0, 1)
            // An empty result leaves the image as it was.
            if (albums.size != 0) {
                val dimensions = Dimensions(width, height)

                // This download runs in the background, sized to the block's width and height.
                val bitmap = Image.downloadAlbumBitmap(dimensions, albums[0].thumbnailLink, DownloadOptions.checkDisc())
                uiThread {
                    if (bitmap != null) {
                        // The view can be gone by the time the download finishes; in that case the
                        // bitmap is dropped.
                        val iv = view?.findViewById<SmartImageView>(R.id.currentImage) ?: return@uiThread
                        iv.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment VideoBlockFragment.
         */
        @JvmStatic
        fun newInstance(image: Bitmap?, height: Int, width: Int, data: Bundle?): VideoBlockFragment {
            val fragment = VideoBlockFragment()
            fragment.arguments = Bundle().apply {
                putInt("height", height)
                putInt("width", width)
                // A null image is stored as null, which makes onViewCreated call update.
                putParcelable("image", image)
                putBundle("data", data)
            }
            return fragment
        }
    }
}
