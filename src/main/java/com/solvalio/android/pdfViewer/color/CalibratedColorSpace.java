/*
 * Wraps another colour space and forwards both colour conversion and component count to it
 * unchanged, so its results equal those of the wrapped space.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * A colour space drawn through a device space: CalGray, CalRGB and ICCBased spaces (by their
 * number of components), and the underlying space of an uncoloured Pattern space.
 */
public class CalibratedColorSpace extends ColorSpace {

	private final ColorSpace base;

	public CalibratedColorSpace(ColorSpace base) {
		this.base = base;
	}

	@Override
	public int toColor(float[] c) {
		return base.toColor(c);
	}

	@Override
	public int getNumComponents() {
		return base.getNumComponents();
	}
}
