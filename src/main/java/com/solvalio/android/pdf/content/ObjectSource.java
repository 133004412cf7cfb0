package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * Where indirect objects come from: a document reader resolves the references that it parses.
 * getObject gives the same live object each time it is asked for one number, so that changes made
 * to it are kept and written.
 */
public interface ObjectSource {

	/** The length in bytes of the data the objects are read from. */
	long getLength();

	/** The object with this number and generation, or null when there is none. */
	PdfObject getObject(int objNum, int generation) throws PDFException;
}
