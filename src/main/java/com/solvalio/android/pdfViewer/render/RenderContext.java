/*
 * Holds everything that rendering one document shares: an optional LayerManager and one instance
 * of each object factory. Each RenderContext creates its own factories, so whatever they hold
 * lives and dies with the context. Renderers, drawables and patterns receive the context and take
 * the factory they need from it.
 */
package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdfViewer.color.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.function.FunctionFactory;
import com.solvalio.android.pdfViewer.images.ImageFactory;
import com.solvalio.android.pdfViewer.shading.ShadingFactory;

/**
 * What the rendering of one document shares: its optional-content configuration and the
 * factories (with their caches) that make fonts, images, forms, patterns, colour spaces and
 * functions from PDF objects.
 */
public class RenderContext {

	/**
	 * Null when the no-argument constructor is used; MarkedContentState then shows all content.
	 */
	private LayerManager layerManager;
	private final FontFactory fontFactory = new FontFactory();
	private final ImageFactory imageFactory = new ImageFactory();
	private final FormFactory formFactory = new FormFactory();
	/**
	 * Pattern fills, both tiling and shading, come from this ShadingFactory.
	 */
	private final ShadingFactory patternFactory = new ShadingFactory();
	private final ColorSpaceFactory colorSpaceFactory = new ColorSpaceFactory();
	private final FunctionFactory functionFactory = new FunctionFactory();

	public RenderContext() {
	}

	public RenderContext(LayerManager layerManager) {
		this.layerManager = layerManager;
	}

	/** The document's optional-content configuration, or null when all content is shown. */
	public LayerManager getLayerManager() {
		return layerManager;
	}

	public FontFactory getFontFactory() {
		return fontFactory;
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}

	public FormFactory getFormFactory() {
		return formFactory;
	}

	public ShadingFactory getPatternFactory() {
		return patternFactory;
	}

	public ColorSpaceFactory getColorSpaceFactory() {
		return colorSpaceFactory;
	}

	public FunctionFactory getFunctionFactory() {
		return functionFactory;
	}
}
