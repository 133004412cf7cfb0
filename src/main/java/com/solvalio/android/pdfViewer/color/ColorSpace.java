/*
 * Base for the colour spaces: subclasses turn component arrays into ARGB ints and report how many
 * components they read.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * A PDF colour space: turns colour components into an opaque ARGB colour.
 */
public abstract class ColorSpace {

	/** The opaque ARGB colour of these components (each in the space's range). */
	public abstract int toColor(float[] components);

	public abstract int getNumComponents();

	/** The component at i, 0 when missing, limited to 0..1, as 0..255. */
	protected static int component(float[] c, int i) {
		float v = i < c.length ? c[i] : 0;
		// Clamping keeps out-of-range values from wrapping; e.g. 1.3 gives 255 and 0.5 gives 128.
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}
}
