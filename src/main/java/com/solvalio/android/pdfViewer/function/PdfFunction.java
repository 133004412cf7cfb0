/*
 * Base class that ties the function types together. evaluate clips the inputs to domain, calls the
 * subclass's compute, clips the outputs to range when it is set, and copies the result into the
 * caller's array if one is given. FunctionFactory assigns domain and range after constructing the
 * subclass.
 */
package com.solvalio.android.pdfViewer.function;

/**
 * A PDF function (sampled, exponential, stitching or PostScript calculator): maps m inputs to n
 * outputs, the inputs limited to the Domain and the outputs to the Range.
 */
public abstract class PdfFunction {

	/**
	 * Both hold min/max pairs, one pair per value. Values with no pair are not clipped.
	 */
	protected float[] domain;
	protected float[] range;

	/**
	 * @param in  The inputs.
	 * @param out Array to put the outputs in, or null for a new one.
	 * @return The outputs.
	 */
	public float[] evaluate(float[] in, float[] out) {
		float[] y = compute(clip(in, domain));
		if (range != null) {
			y = clip(y, range);
		}
		if (out == null) {
			return y;
		}
		// Copies only as many values as the shorter array holds. Any extra slots in out are left
		// unchanged.
		System.arraycopy(y, 0, out, 0, Math.min(y.length, out.length));
		return out;
	}

	/** The function itself (the factory's result and the function are one object). */
	public PdfFunction getFunction() {
		return this;
	}

	protected abstract float[] compute(float[] in);

	private static float[] clip(float[] v, float[] limits) {
		// Clipping works on a copy, so the caller's input array is never modified.
		float[] r = v.clone();
		for (int i = 0; limits != null && i < r.length && 2 * i + 1 < limits.length; i++) {
			r[i] = Math.max(limits[2 * i], Math.min(limits[2 * i + 1], r[i]));
		}
		return r;
	}

	/** Linear map of x from [x0, x1] to [y0, y1]. */
	protected static float interpolate(float x, float x0, float x1, float y0, float y1) {
		// A zero-width source interval gives y0, which avoids dividing by zero. For example,
		// interpolate(0.5, 0, 1, 10, 20) is 15.
		return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}
}
