/*
 * Shows one fixed-size home-screen tile that either displays a supplied image or, when none was
 * given, loops through album images with a fade in, hold and fade out. `onCreate` reads the size,
 * click data and optional image from the arguments written by `newInstance`. `onViewCreated` sizes
 * the view and wires the click. It then either shows the image or starts the loop, where the
 * fade-out's end calls `update`. `update` downloads the album list once on a background thread,
 * then one image per cycle, and starts the fade-in on the UI thread. `albums`, `currentPos` and
 * `mediaBitmap` persist across cycles and are read and written on both threads.
 */
package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import com.quavazo.mynews360.api.Album
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.SmartImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HomeScreenPhotoBlockFragment : HomeScreenFragment() {
    private var data: Bundle? = null
    /**
     * Cached album list, filled on the first `update` and kept after that, so later cycles only
     * download images.
     */
    var albums = ArrayList<Album>()
    /**
     * Index of the album whose image shows next; it is wrapped to 0 inside `update` once it passes
     * the end of `albums`.
     */
    var currentPos: Int = 0
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Holds the image passed in, and is then overwritten by each downloaded album image.
     */
    var mediaBitmap : Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            data = it.getBundle("data")
            width = it.getInt("width")
            height = it.getInt("height")
            mediaBitmap = it.getParcelable ("image")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_screen_photo_block, container, false)
    }
    override fun onViewCreated(view:View,savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The tile takes exactly the width and height from the arguments, which are 0 if the
        // arguments lacked them.
        view.layoutParams = LinearLayout.LayoutParams(width, height)
        view.setOnClickListener {
            // `data` must have been supplied to `newInstance`, or this click throws.
            listener?.onBlockClicked(data!!)
        }
        if (mediaBitmap!=null) view.findViewById<SmartImageView>(R.id.currentImage).setImageBitmap(mediaBitmap)
        else {
            // Without a fixed image, cycle through album images with a fade in / fade out loop
            val fadein = AlphaAnimation(0.0f, 1.0f)
            fadein.duration = 3000
            val fadeout = AlphaAnimation(1.0f, 0.0f)
            // The offset keeps the image fully visible for 5 s before the 3 s fade-out, so one
            // cycle is 3 + 5 + 3 = 11 s plus download time.
            fadeout.startOffset = 5000
            fadeout.duration = 3000
            fadein.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(p0: Animation?) {
                    // When the fade-in ends, the fade-out is started on the same view, which is
                    // what chains the two animations.
                    requireView().findViewById<SmartImageView>(R.id.currentImage).startAnimation(fadeout)
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationStart(p0: Animation?) {
                    requireView().findViewById<SmartImageView>(R.id.currentImage).visibility = View.VISIBLE
                }

            })
            fadeout.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(p0: Animation?) {
                    // The image is hidden before the next image loads, so a slow download leaves
                    // the tile blank rather than showing the old picture.
                    requireView().findViewById<SmartImageView>(R.id.currentImage).visibility = View.GONE
                    update(fadein)
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationStart(p0: Animation?) {
                }

            })
            update(fadein)
        }
    }
    fun update(fadein: Animation)
    {
        doAsync {
            if (albums.size==0)
            {
                // The album list is only fetched when it is empty, so a failed or empty fetch is
                // retried on the next cycle.
                albums = Album.download(false, 0, 4)
                // Walking from the end keeps the indices of unvisited albums stable while
                // `removeAt` shifts later items down.
                for (i in albums.size-1 downTo 0) {
                    if (!albums[i].hasImages())
                        albums.removeAt(i)
                }
            }
            // With no usable albums, nothing is posted and the loop stops for good.
            if (albums.size==0) return@doAsync
            if (currentPos > albums.size - 1) currentPos = 0
            mediaBitmap = albums[currentPos].downloadAsBitmap(ImageSize.MEDIUM_96.toInt(), DownloadOptions.checkDisc())
            uiThread {
                // If the fragment's view is gone by the time the download returns, the cycle ends
                // here without rescheduling.
                val currentView = view ?: return@uiThread
                if (mediaBitmap != null) {
                    currentView.findViewById<SmartImageView>(R.id.currentImage).setImageBitmap(mediaBitmap)
                    currentView.findViewById<SmartImageView>(R.id.currentImage).startAnimation(fadein)
                }
                // Moves to the next album even when the download failed, so a bad album is skipped
                // on the next cycle, which then starts after a fade's length.
                currentPos++
                if (mediaBitmap == null) currentView.postDelayed({ update(fadein) }, fadein.duration)
            }
        }
    }
    companion object {
        @JvmStatic
        fun newInstance(
            image: Bitmap?,
            height: Int, width: Int, data: Bundle?
        ) =
            HomeScreenPhotoBlockFragment().apply {
                arguments = Bundle().apply {
                    putInt("height", height)
                    putInt("width", width)
                    putParcelable("image", image)
                    putBundle("data", data)
                }
            }
    }
}
