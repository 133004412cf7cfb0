/*
 * Signals a font program that is too short to identify.
 */
package com.solvalio.android.pdfViewer.fonts.program;

/**
 * A font program that cannot be read or is of a kind that cannot be drawn.
 */
public class FontException extends Exception {
	private static final long serialVersionUID = 1L;

	public FontException(String message) {
		super(message);
	}
}
