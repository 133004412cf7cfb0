/*
 * Converts L*a*b* to XYZ relative to the given white point, then to linear sRGB with the standard
 * matrix, then applies the sRGB transfer curve per channel.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

/**
 * Lab (CIE 1976 L*a*b*) with a white point, converted to sRGB.
 */
public class LabColorSpace extends ColorSpace {

	private final float[] white;

	/** @param white The WhitePoint XYZ (Y = 1). */
	public LabColorSpace(float[] white) {
		this.white = white;
	}

	private static double inverse(double t) {
		// Inverse of the Lab f function: it cubes above the 6/29 breakpoint and is linear below
		// it.
		return t > 6.0 / 29 ? t * t * t : 3 * (6.0 / 29) * (6.0 / 29) * (t - 4.0 / 29);
	}

	private static int gamma(double v) {
		v = Math.max(0, Math.min(1, v));
		v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
		return (int) Math.round(v * 255);
	}

	@Override
	public int toColor(float[] c) {
		// L is offset by 16 so that fy = (L + 16) / 116; e.g. L = 100 gives fy = 1 and Y equal to
		// white[1].
		double l = (c.length > 0 ? c[0] : 0) + 16;
		double fy = l / 116;
		double x = white[0] * inverse(fy + (c.length > 1 ? c[1] : 0) / 500);
		double y = white[1] * inverse(fy);
		double z = white[2] * inverse(fy - (c.length > 2 ? c[2] : 0) / 200);
		return Color.rgb(gamma(3.2406 * x - 1.5372 * y - 0.4986 * z), gamma(-0.9689 * x + 1.8758 * y + 0.0415 * z),
				gamma(0.0557 * x - 0.2040 * y + 1.0570 * z));
	}

	@Override
	public int getNumComponents() {
		return 3;
	}
}
