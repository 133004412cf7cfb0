/*
 * Looks up the metrics of one of the standard 14 fonts and builds a FontDescriptor from them. A
 * font name is normalised in three ways: a six-letter subset prefix is removed, a spelling that
 * differs only in case is accepted, and an alias is mapped to its base font. get derives the
 * flags, ascent and descent from those metrics. getDefault builds the Helvetica descriptor once
 * and keeps it in a static field.
 */
package com.solvalio.android.pdfViewer.fonts.standard;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * Descriptors and metrics of the standard 14 fonts, from the AFM files that pdfbox ships.
 */
public final class StandardFontDescriptors {
	/**
	 * Built on the first getDefault call and shared by every later caller.
	 */
	private static FontDescriptor defaultDescriptor;

	private StandardFontDescriptors() {
	}

	/** The metrics of the standard font with this name in any case (or an alias such as Arial), or null. */
	public static FontMetrics getMetrics(String name) {
		if (name == null)
			return null;
		// A subset tag is six letters followed by '+', as in "ABCDEFG+Helvetica" minus one letter:
		// only a '+' at index 6 is treated as a prefix and dropped.
		int plus = name.indexOf('+');
		String n = plus == 6 ? name.substring(7) : name;
		// This runs only when the exact name is unknown. A name that equals a standard name apart
		// from case is replaced by the standard spelling, so "helvetica-bold" becomes
		// "Helvetica-Bold".
		if (!Standard14Fonts.containsName(n))
			for (String s : Standard14Fonts.getNames())
				if (s.equalsIgnoreCase(n))
					n = s;
		// getMappedFontName turns an alias into the base font whose AFM is loaded. A name still
		// unknown after the case match gives null.
		return Standard14Fonts.containsName(n) ? Standard14Fonts.getAFM(Standard14Fonts.getMappedFontName(n).getName()) : null;
	}

	/** The descriptor of the standard font with this name, or null. */
	public static FontDescriptor get(String name) {
		FontMetrics m = getMetrics(name);
		if (m == null)
			return null;
		String family = m.getFamilyName();
		// Fixed pitch, serif and symbolic come only from the family name. Italic comes from a
		// non-zero italic angle, and force-bold only from the weight "Bold".
		int flags = (family.equals("Courier") ? FontDescriptor.FIXED_PITCH : 0) | (family.startsWith("Times") ? FontDescriptor.SERIF : 0) //$NON-NLS-1$ //$NON-NLS-2$
				| (family.equals("Symbol") || family.startsWith("ITC Zapf") ? FontDescriptor.SYMBOLIC : 0) //$NON-NLS-1$ //$NON-NLS-2$
				| (m.getItalicAngle() != 0 ? FontDescriptor.ITALIC : 0) | ("Bold".equals(m.getWeight()) ? FontDescriptor.FORCE_BOLD : 0); //$NON-NLS-1$
		// When an AFM gives 0 for the ascender or descender, the top or bottom of the font
		// bounding box is used in its place.
		return new FontDescriptor(m.getFontName(), flags, m.getAscender() != 0 ? m.getAscender() : m.getFontBBox().getUpperRightY(),
				m.getDescender() != 0 ? m.getDescender() : m.getFontBBox().getLowerLeftY());
	}

	/** The descriptor of Helvetica, the default font. */
	public static synchronized FontDescriptor getDefault() {
		// Synchronized, so concurrent first calls build the descriptor once and all see the same
		// one.
		if (defaultDescriptor == null)
			defaultDescriptor = get("Helvetica"); //$NON-NLS-1$
		return defaultDescriptor;
	}
}
