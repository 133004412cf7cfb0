package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

/**
 * A path to draw on a PDFCanvas (smallest stand-in: its bounds).
 */
public class PDFPath {
	private RectF bounds = new RectF();

	public RectF getBounds() {
		return new RectF(bounds);
	}
}
