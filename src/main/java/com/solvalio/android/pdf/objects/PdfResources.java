package com.solvalio.android.pdf.objects;

/**
 * A resource dictionary (fonts, XObjects, ExtGStates, patterns, shadings, colour spaces).
 */
public class PdfResources extends PdfDictionary {
}
