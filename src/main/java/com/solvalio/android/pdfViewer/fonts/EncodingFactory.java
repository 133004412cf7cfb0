package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;

/**
 * The registry of the named PDF encodings.
 */
public class EncodingFactory {
	public static final EncodingFactory instance = new EncodingFactory();

	public Encoding getEncoding(String name) {
		return Encoding.getEncoding(name);
	}
}
