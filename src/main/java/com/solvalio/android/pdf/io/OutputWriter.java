/*
 * Wraps an OutputStream and counts every byte written through it. All string and array writes pass
 * through the counting methods, so getPosition is the byte offset of the next write.
 */
package com.solvalio.android.pdf.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PDF syntax to an output stream and keeps count of the bytes written, so that the document
 * writer can record the offset of each object.
 */
public class OutputWriter {
	private OutputStream out;
	/**
	 * Starts at 0 whatever the stream already holds, so offsets are relative to this writer.
	 */
	private long position;

	public OutputWriter(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
		position += length;
	}

	/**
	 * Writes the string one byte per character (PDF syntax is Latin-1).
	 */
	public void writeString(String s) throws IOException {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			// Each char keeps only its low 8 bits.
			bytes[i] = (byte) s.charAt(i);
		}
		write(bytes);
	}

	public void write(String s) throws IOException {
		writeString(s);
	}

	public long getPosition() {
		return position;
	}

	public void flush() throws IOException {
		out.flush();
	}
}
