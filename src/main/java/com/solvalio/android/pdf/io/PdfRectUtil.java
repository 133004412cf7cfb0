package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * Helpers for the values that PDF dictionaries and content streams hold.
 */
public final class PdfRectUtil {

	private PdfRectUtil() {
	}

	public static int getInt(PdfObject obj, int defaultValue) {
		return PdfUtil.toIntOrDefault(obj, defaultValue);
	}

	/**
	 * The text as a PDF literal string, parentheses and backslashes escaped. Mode 1 (symbol fonts)
	 * keeps the character codes; mode 0 keeps the characters, for the caller to encode.
	 */
	public static String encodeString(String text, int mode) {
		StringBuilder sb = new StringBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (PdfString.needsEscape((byte) c) && c < 128) {
				sb.append('\\').append(c == '\r' ? 'r' : c);
			} else if (mode == 1 && c > 126) {
				sb.append('\\').append(Integer.toOctalString(0x100 | (c & 0xff)).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.append(')').toString();
	}
}
