/*
 * Marks the end of the token stream. It writes nothing and its text is empty, so it adds nothing
 * to any output it reaches.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * The token at the end of the data. endMarker (true for the marked end, -2 from the reader) is not
 * kept: the parsers stop at either end alike.
 */
public class PdfEndOfContent extends PdfObject {
	/**
	 * The argument is accepted and dropped, so every instance is alike.
	 */
	public PdfEndOfContent(boolean endMarker) {
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) {
	}

	@Override
	public String toString() {
		return "";
	}
}
