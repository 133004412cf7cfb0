/*
 * Byte-array InputStream used to scan PDF data. read and peek share one position, setPosition can
 * move it back for re-reading, and end bounds every read.
 */
package com.solvalio.android.pdf.io;

import java.io.InputStream;

/**
 * Reads the bytes of a PDF file or content stream one at a time, with one byte of look-ahead.
 */
public class ContentReader extends InputStream {
	private final byte[] data;
	private final int end;
	private int position;

	public ContentReader(byte[] data) {
		this(data, 0, data.length);
	}

	public ContentReader(byte[] data, int offset, int length) {
		this.data = data;
		this.position = offset;
		// end is clamped to the array length, so a length past the array only shortens the
		// readable range.
		this.end = Math.min(data.length, offset + length);
	}

	@Override
	public int read() {
		return position < end ? data[position++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length request returns 0 even at the end, as InputStream expects; otherwise
		// running out gives -1.
		if (len == 0) {
			return 0;
		}
		int n = Math.min(len, end - position);
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(data, position, b, off, n);
		position += n;
		return n;
	}

	/**
	 * The next byte, left unread; -1 at the end.
	 */
	public int peek() {
		return position < end ? data[position] & 0xff : -1;
	}

	@Override
	public int available() {
		return end - position;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		// Clamped to 0..end before the int cast, so a long past the int range cannot wrap.
		this.position = (int) Math.max(0, Math.min(position, end));
	}
}
