/*
 * Holds a string object as raw bytes plus a flag for hexadecimal form, and converts between those
 * bytes, Java text and the two written forms. The String constructor encodes text, and getText
 * decodes it by its byte order mark. getChars gives the unsigned byte codes that fonts use.
 * writeTo passes the bytes through the security handler, and writes the literal form only when
 * they come back unchanged; otherwise it writes the hex form.
 */
package com.solvalio.android.pdf.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A string: the bytes as the file holds them (decrypted).
 */
public class PdfString extends PdfObject {
	/** Format of a string that was read as, and is written as, hexadecimal. */
	public static final int HEX = 1;

	/**
	 * Kept as given, not copied; getRawBytes returns this same array.
	 */
	private final byte[] bytes;
	/**
	 * 0 for a literal string, HEX for a hexadecimal one.
	 */
	private final int format;

	public PdfString(byte[] bytes) {
		this(bytes, 0);
	}

	public PdfString(byte[] bytes, int format) {
		this.bytes = bytes;
		this.format = format;
	}

	/**
	 * A text string: one byte a character where every character fits, else UTF-16BE with its byte
	 * order mark. null gives the empty string.
	 */
	public PdfString(String text) {
		this(toBytes(text), 0);
	}

	private static byte[] toBytes(String text) {
		if (text == null) {
			return new byte[0];
		}
		for (int i = 0; i < text.length(); i++) {
			// One character above 255 switches the whole string to UTF-16BE; e.g. "€" gives FE FF
			// 20 AC, while "é" stays the single byte E9.
			if (text.charAt(i) > 255) {
				byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
				byte[] out = new byte[utf.length + 2];
				out[0] = (byte) 0xfe;
				out[1] = (byte) 0xff;
				System.arraycopy(utf, 0, out, 2, utf.length);
				return out;
			}
		}
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static PdfString valueOf(byte[] bytes) {
		return new PdfString(bytes);
	}

	public byte[] getRawBytes() {
		return bytes;
	}

	public boolean isHex() {
		return format == HEX;
	}

	/** One char per byte: the character codes that a font maps to glyphs. */
	public char[] getChars() {
		return toChars(bytes);
	}

	public static char[] toChars(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps bytes 128 to 255 positive, so byte E9 gives char 233 rather than a
			// negative value.
			chars[i] = (char) (bytes[i] & 0xff);
		}
		return chars;
	}

	/** The string decoded as a text string: UTF-16 with a byte order mark, UTF-8 with one, else one byte a character. */
	public String getText() {
		int n = bytes.length;
		if (n >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			return new String(bytes, 2, n - 2, StandardCharsets.UTF_16BE);
		}
		// A little-endian byte order mark is accepted as well.
		if (n >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			return new String(bytes, 2, n - 2, StandardCharsets.UTF_16LE);
		}
		if (n >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
			return new String(bytes, 3, n - 3, StandardCharsets.UTF_8);
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Override
	public String stringValue() {
		return getText();
	}

	public String getString() {
		return getText();
	}

	public String getValue() {
		return getText();
	}

	public static boolean needsEscape(byte b) {
		// A carriage return inside a literal string is read back as an end of line, so it is
		// written as \r.
		return b == '(' || b == ')' || b == '\\' || b == '\r';
	}

	/**
	 * The bytes of a literal string, escaped; with brackets, inside parentheses. asciiOnly also
	 * writes bytes outside 32..126 as octal escapes.
	 */
	public static byte[] escape(byte[] bytes, boolean brackets, boolean asciiOnly) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 8);
		if (brackets) {
			out.write('(');
		}
		for (byte b : bytes) {
			int c = b & 0xff;
			if (needsEscape(b)) {
				out.write('\\');
				out.write(c == '\r' ? 'r' : c);
			} else if (asciiOnly && (c < 32 || c > 126)) {
				out.write('\\');
				// Three octal digits, highest first: byte 200 gives \310.
				out.write('0' + ((c >> 6) & 7));
				out.write('0' + ((c >> 3) & 7));
				out.write('0' + (c & 7));
			} else {
				out.write(c);
			}
		}
		if (brackets) {
			out.write(')');
		}
		return out.toByteArray();
	}

	public String toHexString(boolean brackets) {
		StringBuilder sb = new StringBuilder(bytes.length * 2 + 2);
		if (brackets) {
			sb.append('<');
		}
		for (byte b : bytes) {
			// The masks keep the sign bits out, and forDigit yields lower case, which is made
			// upper at the end, so byte AB gives "AB".
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		if (brackets) {
			sb.append('>');
		}
		return sb.toString().toUpperCase();
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException {
		byte[] data = bytes;
		if (securityHandler != null) {
			data = securityHandler.encrypt(data, objNum, generation);
		}
		// Encrypted bytes are arbitrary, so the hex form is used whenever the handler returns a
		// new array; the base handler returns the same array, which keeps the literal form.
		if (format == HEX || data != bytes) {
			o.writeString(new PdfString(data).toHexString(true));
		} else {
			o.write(escape(data, true, false));
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only the bytes count, so a hex string and a literal string with the same bytes are
		// equal.
		return obj instanceof PdfString && Arrays.equals(((PdfString) obj).bytes, bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
