package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * Glyph names to Unicode, from the Adobe glyph list (and the ZapfDingbats list) that pdfbox ships;
 * also reads the uniXXXX and uXXXX[XX] forms.
 */
public final class GlyphList {

	private GlyphList() {
	}

	/** The Unicode value of the glyph name, or null if it has none. */
	public static Integer getUnicode(String glyphName) {
		if (glyphName == null)
			return null;
		String s = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList().toUnicode(glyphName);
		if (s == null)
			s = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getZapfDingbats().toUnicode(glyphName);
		return s == null || s.isEmpty() ? null : Integer.valueOf(s.charAt(0));
	}

	/** The glyph name of the character, or null. */
	public static String getName(int unicode) {
		String n = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList().codePointToName(unicode);
		return ".notdef".equals(n) ? null : n; //$NON-NLS-1$
	}
}
