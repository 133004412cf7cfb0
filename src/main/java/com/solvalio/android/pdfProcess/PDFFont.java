/*
 * Holds the style and point size shared by every font that page content draws with. Subclasses
 * supply the /BaseFont name and make resized copies through deriveFont.
 */
package com.solvalio.android.pdfProcess;

/**
 * A font that content written through PDFPage/PDFCanvas draws text with: a PDF base font and a size.
 */
public abstract class PDFFont {
	public enum Style {
		NORMAL
	}

	protected final Style style;
	protected final float size;

	protected PDFFont(Style style, float size) {
		this.style = style;
		this.size = size;
	}

	public float getSize() {
		return size;
	}

	/** The PDF /BaseFont name. */
	public abstract String getBaseFont();

	public abstract PDFFont deriveFont(float size);
}
