package com.solvalio.android.pdfViewer.render;

/**
 * What the rendering of one document shares: its optional-content configuration and the
 * factories (with their caches) that make fonts, images, forms, patterns, colour spaces and
 * functions from PDF objects.
 */
public class RenderContext {

	private LayerManager layerManager;

	public RenderContext() {
	}

	public RenderContext(LayerManager layerManager) {
		this.layerManager = layerManager;
	}

	/** The document's optional-content configuration, or null when all content is shown. */
	public LayerManager getLayerManager() {
		return layerManager;
	}
}
