/*
 * Shared singleton that converts four CMYK components to opaque RGB with integer arithmetic on the
 * 0..255 scale.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

/**
 * DeviceCMYK, converted to RGB by the plain complement (each of R, G, B is
 * (1 - colour) * (1 - black)).
 */
public class CmykColorSpace extends ColorSpace {

	private static final CmykColorSpace INSTANCE = new CmykColorSpace();

	public static CmykColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int toColor(float[] c) {
		// k holds 1 - black on the 0..255 scale; e.g. C=0, M=0, Y=1, K=0.5 gives k=127 and RGB
		// (127, 127, 0).
		int k = 255 - component(c, 3);
		return Color.rgb((255 - component(c, 0)) * k / 255, (255 - component(c, 1)) * k / 255, (255 - component(c, 2)) * k / 255);
	}

	@Override
	public int getNumComponents() {
		return 4;
	}
}
