/*
 * Single-byte encodings mapping each of 256 codes to a glyph name and a drawn character. Named
 * encodings are built from pdfbox's tables, or as identity and symbol-area ranges, and cached as
 * shared instances. getCode builds a character-to-code index lazily; setMapping and clone clear it
 * so it is rebuilt from the current arrays. encode uses that index to turn text into code bytes.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import java.util.Hashtable;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

/**
 * A simple font's encoding: for each of the 256 codes the glyph name and the character drawn for it
 * (its Unicode value, or a glyph index where the name has none). The standard encodings are read
 * from the tables that pdfbox ships.
 */
public class Encoding implements Cloneable {
	/**
	 * Cache of shared instances, filled only with names that load; unknown names are not stored.
	 */
	private static final Hashtable<String, Encoding> encodings = new Hashtable<String, Encoding>();

	private String name;
	private char[] chars = new char[256];
	private String[] glyphNames = new String[256];
	private Hashtable<Character, Integer> codes;

	public Encoding(String name) {
		this.name = name;
	}

	/**
	 * The named encoding: StandardEncoding, WinAnsiEncoding, MacRomanEncoding, MacExpertEncoding,
	 * Symbol, ZapfDingbats, WindowsSymbol / Wingdings (codes to the U+F0xx symbol area) or identity;
	 * null for other names. The instance is shared: clone it before changing it.
	 */
	public static synchronized Encoding getEncoding(String name) {
		if (name == null)
			return null;
		Encoding e = encodings.get(name);
		if (e == null) {
			e = load(name);
			if (e != null)
				encodings.put(name, e);
		}
		return e;
	}

	private static Encoding load(String name) {
		Encoding e = new Encoding(name);
		// These three have characters but no glyph names. Identity maps code 0x41 to 'A';
		// WindowsSymbol and Wingdings map it to U+F041.
		if (name.equals("identity") || name.equals("WindowsSymbol") || name.equals("Wingdings")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			int base = name.equals("identity") ? 0 : 0xF000; //$NON-NLS-1$
			for (int c = 0; c < 256; c++)
				e.chars[c] = (char) (base + c);
			return e;
		}
		org.apache.pdfbox.pdmodel.font.encoding.Encoding src;
		// startsWith, so any name beginning with Symbol or ZapfDingbats uses those tables.
		if (name.startsWith("Symbol")) //$NON-NLS-1$
			src = SymbolEncoding.INSTANCE;
		else if (name.startsWith("ZapfDingbats")) //$NON-NLS-1$
			src = ZapfDingbatsEncoding.INSTANCE;
		else
			src = org.apache.pdfbox.pdmodel.font.encoding.Encoding.getInstance(COSName.getPDFName(name));
		if (src == null)
			return null;
		for (Map.Entry<Integer, String> entry : src.getCodeToNameMap().entrySet()) {
			Integer u = GlyphList.getUnicode(entry.getValue());
			// A glyph name with no Unicode value keeps its name but gets character 0, which
			// getChar reports as "none".
			e.setMapping(entry.getKey(), u == null ? 0 : (char) u.intValue(), entry.getValue());
		}
		return e;
	}

	public void setMapping(int code, char c, String glyphName) {
		// Codes outside 0 to 255 are ignored without error.
		if (code < 0 || code > 255)
			return;
		chars[code] = c;
		glyphNames[code] = glyphName;
		// Drops the reverse index so the next getCode sees the new character.
		codes = null;
	}

	/** The character drawn for the code, 0 if none. */
	public char getChar(int code) {
		return code >= 0 && code < 256 ? chars[code] : 0;
	}

	public String getGlyphName(int code) {
		return code >= 0 && code < 256 ? glyphNames[code] : null;
	}

	/** The code of the character, or -1 if the encoding has none. */
	public synchronized int getCode(char c) {
		if (codes == null) {
			codes = new Hashtable<Character, Integer>();
			// Walking from 255 down lets lower codes overwrite higher ones, so a character mapped
			// by several codes returns the lowest.
			for (int code = 255; code >= 0; code--)
				if (chars[code] != 0)
					codes.put(chars[code], code);
		}
		Integer code = codes.get(c);
		return code == null ? -1 : code;
	}

	/**
	 * The text as codes of this encoding. Where a character has no code, strict gives null, else
	 * the character's low byte is written (or '?' above Latin-1).
	 */
	public byte[] encode(String text, boolean strict) {
		byte[] result = new byte[text.length()];
		for (int i = 0; i < result.length; i++) {
			char c = text.charAt(i);
			int code = getCode(c);
			if (code < 0) {
				if (strict)
					return null;
				// The fallback is the character's own value when it fits in a byte: 'é' (0xE9)
				// with no code is written as 0xE9, while '€' becomes '?'.
				code = c < 256 ? c : '?';
			}
			// Codes 128 to 255 wrap to negative bytes but keep the same bit pattern.
			result[i] = (byte) code;
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Object clone() {
		try {
			Encoding e = (Encoding) super.clone();
			// The arrays are copied, so changing the clone never changes a cached shared instance;
			// the index is cleared to be rebuilt from the copies.
			e.chars = chars.clone();
			e.glyphNames = glyphNames.clone();
			e.codes = null;
			return e;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
