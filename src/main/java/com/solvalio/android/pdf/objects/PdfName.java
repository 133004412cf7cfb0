/*
 * Holds a name without its slash. All its comparisons are exact except nameEquals, which ignores
 * case. encode adds the slash and #xx escapes, and every write path goes through it.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A name. toString and getName give the bare name, without the slash.
 */
public class PdfName extends PdfObject {
	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return name;
	}

	@Override
	public boolean isName(String s) {
		return name.equals(s);
	}

	@Override
	public boolean matches(String s) {
		return name.equals(s);
	}

	public boolean isType(String s) {
		return name.equals(s);
	}

	public boolean equalsName(String s) {
		return name.equals(s);
	}

	@Override
	public boolean nameEquals(String s) {
		return name.equalsIgnoreCase(s);
	}

	@Override
	public String stringValue() {
		return name;
	}

	/**
	 * The name in PDF syntax: a slash, then the name with delimiters, white space and bytes outside
	 * 33..126 written as #xx.
	 */
	public static String encode(String name) {
		StringBuilder sb = new StringBuilder("/");
		for (int i = 0; i < name.length(); i++) {
			// Each char is taken as one byte: only its low 8 bits are written.
			int c = name.charAt(i) & 0xff;
			// '#' itself is escaped so that it is not read back as the start of an escape.
			if (c < 33 || c > 126 || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) { //$NON-NLS-1$
				// Character.forDigit gives lowercase hex: a space becomes #20 and '/' becomes #2f,
				// so A B encodes as /A#20B.
				sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	public static void write(OutputWriter o, String name) throws IOException {
		o.writeString(encode(name));
	}

	public static void writeName(OutputWriter o, String name) throws IOException {
		write(o, name);
	}

	public static void write(PdfStream writer, String name) {
		writer.writeString(encode(name));
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		write(o, name);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfName && ((PdfName) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
