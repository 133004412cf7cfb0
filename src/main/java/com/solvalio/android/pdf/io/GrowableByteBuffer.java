/*
 * In-memory byte buffer: the write methods append at count and grow the array on demand, and the
 * read methods copy out or stream only the first count bytes.
 */
package com.solvalio.android.pdf.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte buffer that grows as it is written.
 */
public class GrowableByteBuffer {
	private byte[] buf;
	private int count;

	public GrowableByteBuffer(int capacity) {
		// At least 16 bytes, so the doubling in ensure never starts from an empty array.
		buf = new byte[Math.max(16, capacity)];
	}

	public GrowableByteBuffer(byte[] bytes) {
		// Cloned, so later changes to the caller's array do not reach the buffer.
		buf = bytes.clone();
		count = bytes.length;
	}

	private void ensure(int extra) {
		if (count + extra > buf.length) {
			// Grows to double the length or to exactly what is needed, whichever is larger.
			// Example: length 16 and count 10, writing 20 bytes gives 32, while writing 40 gives
			// 50.
			byte[] nb = new byte[Math.max(buf.length * 2, count + extra)];
			System.arraycopy(buf, 0, nb, 0, count);
			buf = nb;
		}
	}

	public void append(byte b) {
		write(b);
	}

	public void write(byte b) {
		ensure(1);
		buf[count++] = b;
	}

	public void write(byte[] bytes) {
		ensure(bytes.length);
		System.arraycopy(bytes, 0, buf, count, bytes.length);
		count += bytes.length;
	}

	public void writeByte(byte b) {
		write(b);
	}

	public int size() {
		return count;
	}

	public byte byteAt(int index) {
		return buf[index];
	}

	/**
	 * The bytes from index from up to, not including, index to.
	 */
	public byte[] getBytes(int from, int to) {
		byte[] out = new byte[to - from];
		System.arraycopy(buf, from, out, 0, out.length);
		return out;
	}

	public byte[] toByteArray() {
		return getBytes(0, count);
	}

	public byte[] toByteArray(int length) {
		return getBytes(0, Math.min(length, count));
	}

	/**
	 * The contents followed by suffix.
	 */
	public byte[] toByteArray(byte[] suffix) {
		// Copies into a new array sized for both parts, leaving the buffer unchanged.
		byte[] out = new byte[count + suffix.length];
		System.arraycopy(buf, 0, out, 0, count);
		System.arraycopy(suffix, 0, out, count, suffix.length);
		return out;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}

	public InputStream getInputStream(int offset) {
		return new ByteArrayInputStream(buf, offset, count - offset);
	}
}
