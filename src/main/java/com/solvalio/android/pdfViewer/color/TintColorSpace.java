/*
 * Converts tint values by evaluating the tint transform and handing its output to the alternate
 * space. The component count it reports is the number of tints, not the alternate's.
 */
package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdfViewer.function.PdfFunction;

/**
 * Separation and DeviceN: tints drawn in the alternate space through the tint transform.
 */
public class TintColorSpace extends ColorSpace {

	private final int numComponents;
	private final ColorSpace alternate;
	private final PdfFunction tintTransform;

	public TintColorSpace(int numComponents, ColorSpace alternate, PdfFunction tintTransform) {
		this.numComponents = numComponents;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
	}

	@Override
	public int toColor(float[] c) {
		return alternate.toColor(tintTransform.evaluate(c, null));
	}

	@Override
	public int getNumComponents() {
		return numComponents;
	}
}
