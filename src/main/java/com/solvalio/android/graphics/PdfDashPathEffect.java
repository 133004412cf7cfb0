/*
 * Keeps the dash pattern exactly as PDF gave it alongside the Android effect built from it, so
 * getIntervals returns the given array and not the doubled one.
 */
package com.solvalio.android.graphics;

import android.graphics.DashPathEffect;

/**
 * A DashPathEffect made from a PDF dash array, which keeps the array and phase so that they can
 * be written back to PDF. An odd-length array is repeated, as PDF reads it.
 */
public class PdfDashPathEffect extends DashPathEffect {

	private final float[] intervals;
	private final float phase;

	public PdfDashPathEffect(float[] intervals, float phase) {
		// DashPathEffect needs an even count, so e.g. [3] becomes [3,3] and [2,1,4] becomes
		// [2,1,4,2,1,4].
		super(evenLength(intervals), phase);
		// Cloned so that later changes to the caller's array do not change what is written back.
		this.intervals = intervals.clone();
		this.phase = phase;
	}

	private static float[] evenLength(float[] dashes) {
		if (dashes.length % 2 == 0) {
			return dashes;
		}
		float[] twice = new float[dashes.length * 2];
		System.arraycopy(dashes, 0, twice, 0, dashes.length);
		System.arraycopy(dashes, 0, twice, dashes.length, dashes.length);
		return twice;
	}

	public float[] getIntervals() {
		// Returns a copy, so callers cannot alter the stored array.
		return intervals.clone();
	}

	public float getPhase() {
		return phase;
	}
}
