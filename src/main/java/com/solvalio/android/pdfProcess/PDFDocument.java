package com.solvalio.android.pdfProcess;

/**
 * A PDF document (stand-in until the document reader/writer lands).
 */
public class PDFDocument {
}
