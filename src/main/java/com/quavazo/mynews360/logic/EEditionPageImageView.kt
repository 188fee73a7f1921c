/*
 * A zoomable page image that, once the base class has drawn the page, paints a translucent
 * rectangle over each link in pageLinks. getRectangle scales a link's box into source-image
 * pixels, flips its y so it counts from the top, then maps both corners into view coordinates for
 * the current zoom and pan.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.Link

class EEditionPageImageView : SubsamplingScaleImageView {
    private val paint = Paint()
    var pageLinks: List<Link>? = null

    constructor(con: Context, attr: AttributeSet) : super(con, attr) {
    }

    /**
     * Reused on every draw so that drawing each link does not allocate new points.
     */
    private val sTopLeftCorner = PointF()
    private val vTopLeftCorner = PointF()
    private val sBottomRightCorner = PointF()
    private val vBottomRightCorner = PointF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the image is ready, sWidth, sHeight and the source-to-view mapping are not yet
        // usable.
        if (!isReady) {
            return
        }
        for (l in pageLinks ?: listOf()) {
            paint.color = l.color
            // Set after the color because setting a color also replaces the alpha.
            paint.alpha = 70
            paint.isAntiAlias = true
            canvas.drawRect(getRectangle(l), paint)
        }
    }

    fun getRectangle(link: Link) : RectF {
        // Converts link units to source pixels, e.g. sWidth 2160 with a DPI value of 1 gives f =
        // 2, so a link at x 100 lands at source x 200.
        var f = sWidth / 1080f * MyNewsApp.getEeditionDPI()
        var h = link.height * f
        var w = link.width * f
        var x = link.x * f
        var y = link.y * f
        // Link y counts up from the bottom, e.g. sHeight 3000, y 200, h 100 gives a top edge of
        // 2700.
        y = sHeight - y - h
        sTopLeftCorner[x] = y
        sBottomRightCorner[(x + w)] = y + h
        sourceToViewCoord(sTopLeftCorner, vTopLeftCorner)
        sourceToViewCoord(sBottomRightCorner, vBottomRightCorner)
        val left = vTopLeftCorner.x
        val top = vTopLeftCorner.y
        val right = vBottomRightCorner.x
        val bottom = vBottomRightCorner.y
        return RectF(left, top, right, bottom)
    }
}
