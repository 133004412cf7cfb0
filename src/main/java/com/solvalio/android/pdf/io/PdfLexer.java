/*
 * Thin token source: each call passes the reader to ObjectParser.readToken and returns its result
 * unchanged.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * Splits content into tokens, as ObjectParser.readToken reads them.
 */
public class PdfLexer {

	public PdfObject nextToken(ContentReader source) throws PDFException {
		return ObjectParser.readToken(source);
	}
}
