/*
 * Receives a Glide download as a File and shows it in the page image view as a file URI. On
 * failure it hides the view and its progress spinner and shows a "page not available" image. Those
 * sibling views are looked up through the view's parent, so the parent must be a FrameLayout
 * containing progressBar and pageNotAvailable.
 */
package com.quavazo.mynews360

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.quavazo.mynews360.logic.EEditionPageImageView
import java.io.File

class SubsamplingScaleImageViewTarget(view: EEditionPageImageView) : CustomViewTarget<EEditionPageImageView, File>(view) {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        view.setImage(ImageSource.uri(Uri.fromFile(resource)));
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.visibility = View.GONE
        // The cast assumes a FrameLayout parent; any other parent type throws here.
        val progressBar = (view.parent as FrameLayout).findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        val notAvailableView = (view.parent as FrameLayout).findViewById<ImageView>(R.id.pageNotAvailable)
        notAvailableView.visibility = View.VISIBLE
    }

    /**
     * Clearing the request leaves the currently shown image in place.
     */
    protected override fun onResourceCleared(placeholder: Drawable?) {

    }
}
