/*
 * Supplies the shared WinAnsiEncoding instance for form field text; clone it before changing it.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The encoding that form fields write their text in: WinAnsiEncoding, as their default
 * appearance fonts use.
 */
public final class FontManager {

	private FontManager() {
	}

	public static Encoding getInstance() {
		return Encoding.getEncoding("WinAnsiEncoding"); //$NON-NLS-1$
	}
}
