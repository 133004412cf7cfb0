/*
 * Represents the PDF null object, written as null. All instances are equal, so any PdfNull can
 * stand for another, and PdfDictionary.get turns it into Java null.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

public class PdfNull extends PdfObject {

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		o.writeString("null"); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfNull;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
