package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * The token at the end of the data. endMarker tells the marked end (-2 from the reader) from the
 * plain end of data.
 */
public class PdfEndOfContent extends PdfObject {
	private final boolean endMarker;

	public PdfEndOfContent(boolean endMarker) {
		this.endMarker = endMarker;
	}

	public boolean isEndMarker() {
		return endMarker;
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) {
	}

	@Override
	public String toString() {
		return "";
	}
}
