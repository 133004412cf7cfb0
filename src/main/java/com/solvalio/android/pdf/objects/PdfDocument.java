package com.solvalio.android.pdf.objects;

/**
 * The document that streams belong to, as the object model sees it.
 */
public interface PdfDocument {
}
