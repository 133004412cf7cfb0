package com.solvalio.android.pdfViewer.render;

/**
 * The optional content (layers) of a document, which decides what is drawn.
 */
public class LayerManager {
}
