/*
 * Tile decoder for the zoom view. init opens the file and page once and reports the page size in
 * pixels at `scale`, decodeRegion renders only the requested tile, and recycle closes the document
 * and the descriptor. All three share fd, pdfiumCore and pdfDocument, so init must run before any
 * decodeRegion and recycle after the last one.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException

class PdfiumRegionDecoder(val position: Int, val file: File, private val scale: Float) : ImageRegionDecoder {
    private var fd: ParcelFileDescriptor? = null
    private lateinit var pdfiumCore: PdfiumCore
    private var pdfDocument: PdfDocument? = null

    @kotlin.Throws(IOException::class)
    override fun init(context: Context?, uri: Uri): Point {
        fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        pdfiumCore = PdfiumCore(context)
        pdfDocument = pdfiumCore.newDocument(fd)
        pdfiumCore.openPage(pdfDocument, position)
        // Rounds to the nearest pixel, the same way the whole-page decoder sizes its bitmap, so
        // both report the same page size.
        val pgW = (pdfiumCore.getPageWidthPoint(pdfDocument, position) * scale + 0.5f).toInt()
        val pgH = (pdfiumCore.getPageHeightPoint(pdfDocument, position) * scale + 0.5f).toInt()
        return Point(pgW, pgH)
    }

    override fun decodeRegion(sRect:Rect, sampleSize :Int) :  Bitmap {
        // The tile bitmap is the region shrunk by sampleSize, e.g. a 1024x1024 region at sample 4
        // gives 256x256.
        val bitmap = Bitmap.createBitmap(sRect.width() / sampleSize,
                sRect.height() / sampleSize, Bitmap.Config.ARGB_8888)
        val mapped = Matrix()
        val mappedRect = RectF()
        val result = Rect()
        // Maps page points to tile pixels as (p*scale - sRect.left)/sampleSize, e.g. scale 2,
        // sampleSize 2, left 1000: point 500 lands at x 0.
        mapped.setScale(scale/sampleSize, scale/sampleSize)
        mapped.postTranslate(-sRect.left.toFloat()/sampleSize, -sRect.top.toFloat()/sampleSize)
        mappedRect[0f, 0f, pdfiumCore.getPageWidthPoint(pdfDocument, position) ] = pdfiumCore.getPageHeightPoint(pdfDocument, position)
        mapped.mapRect(mappedRect)
        mappedRect.round(result)
        // The whole page is drawn at the shifted size and offset, so only the part that falls
        // inside the tile bitmap shows.
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, position, result.left, result.top,
                result.width(), result.height())
        return bitmap
    }

    /**
     * Always true: the document is opened in init, before the view asks for tiles.
     */
    override fun isReady(): Boolean = true

    override fun recycle() {
        pdfiumCore.closeDocument(pdfDocument)
        fd?.close()
    }
}
