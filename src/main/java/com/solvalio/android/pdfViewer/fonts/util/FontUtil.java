/*
 * Turns a string into the one-byte-per-character form that content-stream string operands use.
 */
package com.solvalio.android.pdfViewer.fonts.util;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for writing text into content streams.
 */
public final class FontUtil {

	private FontUtil() {
	}

	/** The text as bytes, one per character (ISO-8859-1), as content-stream operators are written. */
	public static byte[] toBytes(String text) {
		// Characters above U+00FF cannot be encoded and come out as '?'.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
