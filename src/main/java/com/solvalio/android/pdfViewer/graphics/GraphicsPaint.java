/*
 * A Paint that can hand its painting over to an overlay. GraphicsState sets a ShadingPaint as the
 * overlay for pattern colours, and apply then passes each path to that overlay together with this
 * paint's current style and stroke width.
 */
package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.content.RenderTarget;

/**
 * The fill or stroke paint of a graphics state. A pattern colour is set as an overlay paint,
 * which then paints in its place.
 */
public class GraphicsPaint extends Paint {

	/**
	 * The copy constructor copies this reference, so a paint and its copies share one overlay
	 * object.
	 */
	private GraphicsPaint overlay;

	public GraphicsPaint(Paint.Style style, boolean antiAlias) {
		setStyle(style);
		setAntiAlias(antiAlias);
		// Starts as opaque black.
		setColor(0xff000000);
	}

	public GraphicsPaint(GraphicsPaint other) {
		super(other);
		overlay = other.overlay;
	}

	void setOverlay(GraphicsPaint overlay) {
		this.overlay = overlay;
	}

	/**
	 * Paints the path, given in the target's current user space, on the target.
	 *
	 * @param ctm   The current transformation matrix.
	 * @param alpha The opacity (0..255) to paint with.
	 */
	public void apply(Path path, RenderTarget target, Matrix ctm, int alpha) {
		if (overlay != null) {
			// Style and width are copied on every call, so the overlay always strokes with the
			// line width currently in effect.
			overlay.setStyle(getStyle());
			overlay.setStrokeWidth(getStrokeWidth());
			overlay.apply(path, target, ctm, alpha);
		} else {
			// This branch uses neither ctm nor alpha; the paint's own colour and alpha apply.
			target.drawPath(path, this);
		}
	}
}
