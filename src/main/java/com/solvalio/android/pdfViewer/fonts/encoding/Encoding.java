package com.solvalio.android.pdfViewer.fonts.encoding;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import com.solvalio.android.pdf.PDFException;

/**
 * A simple-font encoding: character codes 0..255 and the Unicode characters they stand for. The
 * standard tables are read from pdfbox's encoding data.
 */
public class Encoding {
	private final Map<Character, Integer> codes = new HashMap<Character, Integer>();

	/** The named standard encoding (e.g. WinAnsiEncoding), or null if there is none by that name. */
	public static Encoding getEncoding(String name) {
		org.apache.pdfbox.pdmodel.font.encoding.Encoding table = org.apache.pdfbox.pdmodel.font.encoding.Encoding.getInstance(COSName.getPDFName(name));
		if (table == null) {
			return null;
		}
		Encoding enc = new Encoding();
		for (Map.Entry<Integer, String> e : table.getCodeToNameMap().entrySet()) {
			String u = GlyphList.getAdobeGlyphList().toUnicode(e.getValue());
			if (u != null && u.length() == 1 && !enc.codes.containsKey(u.charAt(0))) {
				enc.codes.put(u.charAt(0), e.getKey());
			}
		}
		return enc;
	}

	/**
	 * The codes of the text, one byte a character. A character the encoding lacks throws when
	 * strict, else it is written as '?'.
	 */
	public byte[] encode(String text, boolean strict) throws PDFException {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			Integer code = codes.get(text.charAt(i));
			if (code == null && strict) {
				throw new PDFException("Character not in encoding: " + text.charAt(i)); //$NON-NLS-1$
			}
			out[i] = (byte) (code == null ? '?' : code);
		}
		return out;
	}
}
