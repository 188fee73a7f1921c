// Stand-in for Pdfium's PdfDocument (pdfium-android needs Android .so files that a JVM can't load): an
// open document, held as an Apache PDFBox PDDocument.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument
{
    final PDDocument document;

    PdfDocument(PDDocument document)
    {
        this.document = document;
    }
}
