/*
 * Adds the text around a hit; the page number lives in the inherited index, so getIndex returns
 * it.
 */
package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

/**
 * A search hit with the text before and after it, for a result list.
 */
public class TextPositionWithContext extends TextPosition {
	private final String contextBefore;
	private final String contextAfter;

	public TextPositionWithContext(int page, String contextBefore, String text, String contextAfter, Shape shape, PointF[] corners, float angle) {
		// The page is stored in the inherited index slot, replacing the -1 default.
		super(text, shape, corners, angle, page);
		this.contextBefore = contextBefore;
		this.contextAfter = contextAfter;
	}

	public String getContextBefore() {
		return contextBefore;
	}

	public String getContextAfter() {
		return contextAfter;
	}
}
