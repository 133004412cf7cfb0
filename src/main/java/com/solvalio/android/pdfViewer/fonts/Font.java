package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.android.pdfViewer.graphics.GraphicsState;

/**
 * A font of a PDF page at one size, which draws the glyphs of character codes.
 */
public abstract class Font {

	/**
	 * Draws the glyphs of these codes at the canvas origin with the state's fill paint, and when
	 * clipMatrix is given adds their outlines, mapped by it, to the state's clip path.
	 *
	 * @return The advance of the drawn glyphs in text space.
	 */
	public abstract float draw(char[] codes, Canvas canvas, GraphicsState state, Matrix clipMatrix);

	/** 0 for horizontal writing, 1 for vertical. */
	public abstract int getWritingMode();

	public abstract float getSize();
}
