/*
 * Shared singleton that maps three components, each clamped to 0..1, straight to opaque red, green
 * and blue.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

/**
 * DeviceRGB.
 */
public class RgbColorSpace extends ColorSpace {

	private static final RgbColorSpace INSTANCE = new RgbColorSpace();

	public static RgbColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int toColor(float[] c) {
		return Color.rgb(component(c, 0), component(c, 1), component(c, 2));
	}

	@Override
	public int getNumComponents() {
		return 3;
	}
}
