package com.solvalio.android.pdf.source;

import java.io.IOException;

/**
 * Where a document's bytes come from.
 */
public abstract class PDFSource {

	/** True when the document can be saved back to where it came from. */
	public abstract boolean canSave();

	/** The file name shown to the user. */
	public abstract String getName();

	/** The path of the file, null when the document has none. */
	public abstract String getPath();

	/** All the bytes of the document. */
	public abstract byte[] getBytes() throws IOException;
}
