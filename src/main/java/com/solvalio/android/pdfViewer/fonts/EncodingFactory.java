/*
 * A shared instance that forwards encoding lookups by name to Encoding.getEncoding, with nothing
 * cached here.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;

/**
 * Gives the standard encodings by name (see Encoding.getEncoding).
 */
public class EncodingFactory {
	public static final EncodingFactory instance = new EncodingFactory();

	public Encoding getEncoding(String name) {
		return Encoding.getEncoding(name);
	}
}
