/*
 * Pairs a standard font's lower-cased registry name with the Android Typeface drawn for it;
 * FontRegistry creates and caches these, and both fields are final.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

/**
 * A standard font as the machine has it: its registry name (e.g. "helvetica", "times-roman") and
 * the Android Typeface that stands for it.
 */
public class StandardFontTF {
	private final String fontName;
	private final Typeface typeface;

	public StandardFontTF(String fontName, Typeface typeface) {
		this.fontName = fontName;
		this.typeface = typeface;
	}

	public String getFontName() {
		return fontName;
	}

	public Typeface getTypeface() {
		return typeface;
	}
}
