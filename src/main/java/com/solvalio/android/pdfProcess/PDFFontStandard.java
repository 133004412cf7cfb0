/*
 * Maps the three standard PDF families to base font names and to the Android typefaces used to
 * measure text. Fonts are immutable, so a new size always yields a new instance.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Typeface;

/**
 * One of the standard PDF fonts, which every reader has and need not be embedded.
 */
public class PDFFontStandard extends PDFFont {
	/**
	 * Each constant pairs the name written to /BaseFont with the Typeface that stands for it on
	 * screen, so measuring and writing agree on the family.
	 */
	public enum PDFFontFamily {
		COURIER("Courier", Typeface.MONOSPACE), //$NON-NLS-1$
		TIMESROMAN("Times-Roman", Typeface.SERIF), //$NON-NLS-1$
		HELVETICA("Helvetica", Typeface.SANS_SERIF); //$NON-NLS-1$

		final String baseFont;
		final Typeface typeface;

		PDFFontFamily(String baseFont, Typeface typeface) {
			this.baseFont = baseFont;
			this.typeface = typeface;
		}
	}

	private final PDFFontFamily family;

	public PDFFontStandard(PDFFontFamily family, Style style, float size) {
		super(style, size);
		this.family = family;
	}

	@Override
	public String getBaseFont() {
		return family.baseFont;
	}

	/** The Android typeface that measures like this font. */
	public Typeface getTypeFace() {
		return family.typeface;
	}

	@Override
	public PDFFont deriveFont(float size) {
		return new PDFFontStandard(family, style, size);
	}
}
