/*
 * Holds a document given as a stream, reading it fully on the first getBytes call and keeping the
 * bytes, since a stream can be read only once.
 */
package com.solvalio.android.pdf.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document read from a stream. It has no file, so it can only be saved to a new path.
 */
public class InputStreamPDFSource extends PDFSource {
	private InputStream in;
	private String name;
	private byte[] bytes;

	/** name may be null for a document without one. */
	public InputStreamPDFSource(InputStream in, String name) {
		this.in = in;
		this.name = name;
	}

	@Override
	public boolean canSave() {
		return false;
	}

	@Override
	public String getName() {
		return name == null ? "Untitled.pdf" : name; //$NON-NLS-1$
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public synchronized byte[] getBytes() throws IOException {
		// The stream is read to its end once and closed, and later calls return the same array.
		// synchronized keeps two callers from reading the stream at the same time. A null stream,
		// as a new document has, gives an empty array.
		if (bytes == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			bytes = out.toByteArray();
		}
		return bytes;
	}
}
