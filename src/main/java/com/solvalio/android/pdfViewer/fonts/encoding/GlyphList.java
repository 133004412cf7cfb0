/*
 * Maps glyph names to Unicode with pdfbox's Adobe glyph list, extended once by its additional list
 * and backed up by the ZapfDingbats list. Maps code points back to names with the plain Adobe
 * list.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import java.io.IOException;
import java.io.InputStream;

import com.solvalio.android.debug.DebugFlags;

/**
 * Glyph names to Unicode, from the Adobe glyph list with the additional names (such as TeX's
 * circlecopyrt) and the ZapfDingbats list that pdfbox ships; also reads the uniXXXX and uXXXX[XX]
 * forms.
 */
public final class GlyphList {
	/**
	 * Built lazily by getNames and then reused for every lookup.
	 */
	private static org.apache.pdfbox.pdmodel.font.encoding.GlyphList names;

	private GlyphList() {
	}

	/** The Unicode value of the glyph name, or null if it has none. */
	public static Integer getUnicode(String glyphName) {
		if (glyphName == null)
			return null;
		String s = getNames().toUnicode(glyphName);
		if (s == null)
			s = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getZapfDingbats().toUnicode(glyphName);
		// Only the first UTF-16 unit of the mapped text is kept, so a name mapping to several
		// characters gives its first one. An empty mapping gives null.
		return s == null || s.isEmpty() ? null : Integer.valueOf(s.charAt(0));
	}

	private static synchronized org.apache.pdfbox.pdmodel.font.encoding.GlyphList getNames() {
		if (names == null) {
			names = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList();
			// If reading the additional list fails, the error is logged and names stays the plain
			// Adobe list, which is still stored, so it is not retried.
			try (InputStream in = names.getClass().getResourceAsStream("/org/apache/pdfbox/resources/glyphlist/additional.txt")) { //$NON-NLS-1$
				names = new org.apache.pdfbox.pdmodel.font.encoding.GlyphList(names, in);
			} catch (IOException e) {
				DebugFlags.logError(e);
			}
		}
		return names;
	}

	/** The glyph name of the character, or null. */
	public static String getName(int unicode) {
		String n = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList().codePointToName(unicode);
		// pdfbox gives ".notdef" for code points it has no name for; that becomes null here.
		return ".notdef".equals(n) ? null : n; //$NON-NLS-1$
	}
}
