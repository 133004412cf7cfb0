/*
 * Decodes one byte per read from the current run, which is either literal bytes buffered in run or
 * a repeated byte with a count. When the run is used up, it reads the next length byte.
 */
package com.solvalio.android.pdf.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes RunLengthDecode data. It stops at the end-of-data byte 128, leaving what follows unread,
 * so an inline image's EI stays in the content stream.
 */
public class RunLengthInputStream extends InputStream {
	private final InputStream in;
	private final byte[] run = new byte[128];
	private int runLength;
	private int runPos;
	/**
	 * This is -1 while the current run is literal; otherwise it holds the byte being repeated.
	 */
	private int repeat = -1;
	private boolean done;

	/**
	 * @param in the encoded data
	 * @param stopAtEnd unused flag kept for callers: decoding always stops at end of data
	 */
	public RunLengthInputStream(InputStream in, boolean stopAtEnd) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		while (true) {
			if (repeat >= 0 && runPos < runLength) {
				runPos++;
				return repeat;
			}
			if (repeat < 0 && runPos < runLength) {
				return run[runPos++] & 0xff;
			}
			if (done) {
				return -1;
			}
			int len = in.read();
			if (len < 0 || len == 128) {
				done = true;
				return -1;
			}
			runPos = 0;
			if (len < 128) {
				// A length of 0 to 127 copies the next length + 1 bytes, so 2 gives 3.
				runLength = len + 1;
				repeat = -1;
				for (int i = 0; i < runLength; i++) {
					int b = in.read();
					if (b < 0) {
						// Truncated data keeps the bytes already read, and decoding then ends.
						runLength = i;
						done = true;
						break;
					}
					run[i] = (byte) b;
				}
			} else {
				// A length of 129 to 255 repeats the next byte 257 - length times: 129 gives 128
				// and 255 gives 2.
				runLength = 257 - len;
				repeat = in.read();
				if (repeat < 0) {
					done = true;
					return -1;
				}
			}
		}
	}

	/** All the decoded bytes up to the end of data. */
	public byte[] getDecodedBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = read()) >= 0) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
