/*
 * Shared singleton that maps one gray component, clamped to 0..1, to an opaque colour with equal
 * red, green and blue.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

/**
 * DeviceGray.
 */
public class GrayColorSpace extends ColorSpace {

	private static final GrayColorSpace INSTANCE = new GrayColorSpace();

	public static GrayColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int toColor(float[] c) {
		int g = component(c, 0);
		return Color.rgb(g, g, g);
	}

	@Override
	public int getNumComponents() {
		return 1;
	}
}
