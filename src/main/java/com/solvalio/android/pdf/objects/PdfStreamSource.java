/*
 * Records where a stream's data begins in a file, and copies that data out of the file's bytes on
 * request.
 */
package com.solvalio.android.pdf.objects;

/**
 * Where the data of a stream read from a file starts: the position just after the "stream"
 * keyword.
 */
public class PdfStreamSource {
	private final long position;

	/** sourceLength is not kept: read is given the source's data, whose length it has. */
	public PdfStreamSource(long sourceLength, long position) {
		this.position = position;
	}

	/**
	 * The stream's encoded bytes from the file data: the end of line after "stream" is skipped,
	 * then length bytes are taken, as many as the data holds.
	 */
	public byte[] read(byte[] file, int length) {
		// Skips "\r\n", "\n" or a lone "\r"; e.g. position 100 with CR LF there starts at 102, and
		// a length of 50 in a 120-byte file yields 18 bytes.
		int start = (int) position;
		if (start < file.length && file[start] == '\r') {
			start++;
		}
		if (start < file.length && file[start] == '\n') {
			start++;
		}
		int n = Math.max(0, Math.min(length, file.length - start));
		byte[] out = new byte[n];
		System.arraycopy(file, start, out, 0, n);
		return out;
	}
}
