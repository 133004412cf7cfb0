/*
 * Composite font that delegates code reading, widths, drawing, vertical metrics and writing mode
 * to its first descendant font. Only its own ToUnicode, checked first in toUnicode, and resizing
 * are handled here; resizing also resizes every descendant.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A composite (Type 0) font: its codes are read, measured and drawn by its descendant CID font.
 */
public class Type0Font extends Font {
	private Font[] descendants;

	public Type0Font(String baseFont, float size, Font[] descendants) {
		// The descriptor is taken from the first descendant; with no descendants it is null.
		super(baseFont, size, null, descendants.length > 0 ? descendants[0].getFontDescriptor() : null);
		this.descendants = descendants;
	}

	/**
	 * Only index 0 is ever used; further descendants are kept only so that deriveFont resizes them
	 * too.
	 */
	private Font getDescendant() {
		return descendants[0];
	}

	@Override
	protected int nextCode(char[] codes, int[] pos) {
		return getDescendant().nextCode(codes, pos);
	}

	@Override
	public float getWidth(int code) {
		return getDescendant().getWidth(code);
	}

	@Override
	protected float getDefaultWidth(int code) {
		return getDescendant().getDefaultWidth(code);
	}

	@Override
	protected void drawGlyph(int code, Canvas canvas, Paint fill, Paint stroke, float width, Path clip) {
		getDescendant().drawGlyph(code, canvas, fill, stroke, width, clip);
	}

	@Override
	public String toUnicode(int code) {
		String s = super.toUnicode(code);
		// The Type 0 font's own mapping wins; the descendant's mapping is the fallback for codes
		// it leaves unmapped.
		return s != null ? s : getDescendant().toUnicode(code);
	}

	@Override
	public int getWritingMode() {
		return getDescendant().getWritingMode();
	}

	@Override
	protected float getVerticalOrigin() {
		return getDescendant().getVerticalOrigin();
	}

	@Override
	protected float getVerticalAdvance(int code) {
		return getDescendant().getVerticalAdvance(code);
	}

	@Override
	public Font deriveFont(float newSize) {
		Type0Font f = (Type0Font) super.deriveFont(newSize);
		// A fresh array, so the derived font never shares its descendants' array with this font,
		// and each descendant is at the new size.
		f.descendants = new Font[descendants.length];
		for (int i = 0; i < descendants.length; i++)
			f.descendants[i] = descendants[i].deriveFont(newSize);
		return f;
	}
}
