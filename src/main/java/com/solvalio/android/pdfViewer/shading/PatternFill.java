/*
 * Base for fills that paint in their own pattern space: fill clips the canvas to the area, swaps
 * the current transform for the pattern Matrix and lets the subclass paint over the clip.
 */
package com.solvalio.android.pdfViewer.shading;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

/**
 * A pattern or shading that fills an area.
 */
public abstract class PatternFill {

	/** Maps pattern space to the default space of the page (the space the ctm maps to). */
	protected Matrix matrix = new Matrix();

	/**
	 * Fills the area (null: the whole clip) of the canvas, whose current transform is the ctm.
	 */
	public void fill(Canvas canvas, Path area, Matrix ctm, int alpha) {
		// The save and the restore below bracket both the clip and the transform, so the caller's
		// canvas is unchanged afterwards.
		canvas.save();
		if (area != null) {
			canvas.clipPath(area);
		}
		Matrix toPattern = new Matrix();
		// Applying ctm inverted and then matrix cancels the transform in effect, so the pattern
		// follows its own Matrix whatever the ctm is when filling.
		ctm.invert(toPattern);
		toPattern.preConcat(matrix);
		canvas.concat(toPattern);
		paint(canvas, alpha);
		canvas.restore();
	}

	/** Paints the pattern over the canvas clip, the canvas being in pattern space. */
	protected abstract void paint(Canvas canvas, int alpha);
}
