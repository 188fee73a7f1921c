// Stand-in for Pdfium's PdfiumCore (pdfium-android needs Android .so files that a JVM can't load): page
// size and page rendering, done by Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore
{
    public PdfiumCore(Context context)
    {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException
    {
        // The descriptor stays open for its owner to close.
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        return new PdfDocument(Loader.loadPDF(in.readAllBytes()));
    }

    public void openPage(PdfDocument doc, int pageIndex)
    {
        doc.document.getPage(pageIndex);
    }

    private PDRectangle pageBox(PdfDocument doc, int pageIndex)
    {
        return doc.document.getPage(pageIndex).getCropBox();
    }

    public float getPageWidthPoint(PdfDocument doc, int pageIndex)
    {
        return pageBox(doc, pageIndex).getWidth();
    }

    public float getPageHeightPoint(PdfDocument doc, int pageIndex)
    {
        return pageBox(doc, pageIndex).getHeight();
    }

    /** Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY) of the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.translate(startX, startY);
            g.scale(drawSizeX / getPageWidthPoint(doc, pageIndex), drawSizeY / getPageHeightPoint(doc, pageIndex));
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, g);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to render page " + pageIndex, e);
        }
        finally
        {
            g.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    public void closeDocument(PdfDocument doc)
    {
        try
        {
            doc.document.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
