/*
 * Classifies bytes for the tokenizer by table lookup. skipWhitespace moves a reader to the first
 * byte of the next token.
 */
package com.solvalio.android.pdf.content;

import java.io.IOException;

import com.solvalio.android.pdf.io.ContentReader;

/**
 * The character classes of PDF syntax: 0 regular, 1 white space, 2 delimiter.
 */
public final class CharTypes {
	public static final int WHITESPACE = 1;
	public static final int DELIMITER = 2;

	/**
	 * The table is indexed by byte value, so an index must lie between 0 and 255, as a byte read
	 * gives.
	 */
	public static final int[] charTypes = new int[256];

	static {
		for (char c : new char[] { 0, 9, 10, 12, 13, 32 }) {
			charTypes[c] = WHITESPACE;
		}
		for (char c : "()<>[]{}/%".toCharArray()) { //$NON-NLS-1$
			charTypes[c] = DELIMITER;
		}
	}

	private CharTypes() {
	}

	/**
	 * Skips white space and comments, and reads the next character: -1 at the end of the data.
	 */
	public static int skipWhitespace(ContentReader source) throws IOException {
		int ch = source.read();
		while (ch != -1) {
			if (ch == '%') {
				// A comment runs to the line end, and that CR or LF is then skipped as white
				// space, so a comment line followed by 1 yields 1.
				while (ch != -1 && ch != '\r' && ch != '\n') {
					ch = source.read();
				}
			} else if (charTypes[ch] != WHITESPACE) {
				return ch;
			} else {
				ch = source.read();
			}
		}
		return -1;
	}
}
