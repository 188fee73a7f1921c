/*
 * Renders one whole page of a PDF file into a bitmap for the zoom view, using `file` and
 * `position` and ignoring the uri. The page is drawn at `scale` times its size in points. Each
 * call opens the descriptor, the document and the page, and closes the document and descriptor
 * before returning.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException

class PdfiumDecoder(val position: Int, val file: File, private val scale: Float) : ImageDecoder {

    @kotlin.Throws(IOException::class)
    override fun decode(context: Context?, uri: Uri): Bitmap {
        var fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        var core = PdfiumCore(context)
        var pdf = core.newDocument(fd)
        core.openPage(pdf, position)
        // Adding 0.5 before toInt rounds to the nearest pixel, e.g. 612 pt at scale 1.5 gives 918.
        var bitmap = Bitmap.createBitmap((core.getPageWidthPoint(pdf, position) * scale + 0.5f).toInt(), (core.getPageHeightPoint(pdf, position) * scale + 0.5f).toInt(), Bitmap.Config.ARGB_8888)
        // With an untouched Matrix, mapRect leaves the rectangle as it is. `result` is then the
        // scaled page rounded to whole pixels, the same size as the bitmap, and the render fills
        // it from 0,0.
        var mapped = Matrix()
        var mappedRect = RectF()
        var result = Rect()
        mappedRect[0f, 0f, core.getPageWidthPoint(pdf, position) * scale] = core.getPageHeightPoint(pdf, position) * scale
        mapped.mapRect(mappedRect)
        mappedRect.round(result)
        core.renderPageBitmap(pdf, bitmap, position, result.left, result.top, result.width(), result.height())
        // The bitmap keeps its pixels after the document is closed.
        core.closeDocument(pdf)
        fd?.close()
        return bitmap
    }
}
