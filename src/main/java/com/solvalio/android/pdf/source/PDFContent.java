/*
 * Wraps one byte array for the signing step: writeContents streams chosen ranges of it, and
 * setBytes overwrites bytes without moving any.
 */
package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a PDF file, with random access: copies runs of them to a stream and overwrites bytes
 * in place (signing fills in the placeholders it wrote).
 */
public class PDFContent {
	private byte[] bytes;

	public PDFContent(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public long length() {
		return bytes.length;
	}

	public void setBytes(byte[] data, long off) {
		// Writes over data.length bytes starting at off; the array keeps its length, so byte
		// offsets recorded in the file stay valid.
		System.arraycopy(data, 0, bytes, (int) off, data.length);
	}

	/**
	 * Copies len bytes from off to out.
	 */
	public void writeContents(OutputStream out, long off, long len) throws IOException {
		// Example: with 12 bytes, off 10 and len 5 give 15 > 12, so the range is refused before
		// anything is written.
		if (off < 0 || len < 0 || off + len > bytes.length)
			throw new IOException("Range outside the file: " + off + " " + len); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(bytes, (int) off, (int) len);
	}
}
