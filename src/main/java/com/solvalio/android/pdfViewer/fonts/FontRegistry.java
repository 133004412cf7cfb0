/*
 * Picks Android faces for fonts that a document names but does not embed. Standard-font names are
 * looked up in the fontbox AFM metrics. The family is chosen from name patterns, falling back to
 * descriptor flags only for names that are not standard. Bold and italic come from name fragments
 * or the descriptor. find caches one StandardFontTF per lower-cased name. getFont builds an
 * unembedded Type1Font with default encoding and descriptor. A bundled Liberation Sans program is
 * loaded lazily as a substitute program.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.fontbox.afm.FontMetrics;

import android.graphics.Typeface;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.program.FontProgram;
import com.solvalio.android.pdfViewer.fonts.standard.StandardFontDescriptors;

/**
 * The fonts the machine has for fonts that a document names but does not embed: the standard 14
 * (and their aliases such as Arial) map to the sans, serif and monospace faces; other names get
 * the face their descriptor's flags ask for.
 */
public final class FontRegistry {
	/**
	 * Keys are lower-cased names. Only names that have metrics are stored, so an unknown name is
	 * looked up again on every call.
	 */
	private static final Hashtable<String, StandardFontTF> standardFonts = new Hashtable<String, StandardFontTF>();
	private static FontProgram substituteProgram;
	/** Names of monospaced and of serif families (fonts that are often embedded or named without flags). */
	private static final Pattern MONO_NAMES = Pattern.compile("courier|mono|nimbusmon|cm\\w*tt|consol"); //$NON-NLS-1$
	private static final Pattern SERIF_NAMES = Pattern.compile("times|serif|rom|georgia|garamond|palatino|cambria|^cm(r|b|ti|sl)"); //$NON-NLS-1$

	private FontRegistry() {
	}

	/** The standard font with this registry name ("helvetica", "courier", "times-roman", ...), or null. */
	public static synchronized StandardFontTF find(String name) {
		if (name == null)
			return null;
		String key = name.toLowerCase();
		StandardFontTF f = standardFonts.get(key);
		if (f == null) {
			// A bare "times" has no metrics entry under that name, so it is looked up as
			// Times-Roman. The registry key stays "times".
			FontMetrics m = StandardFontDescriptors.getMetrics(key.equals("times") ? "Times-Roman" : name); //$NON-NLS-1$ //$NON-NLS-2$
			if (m == null)
				return null;
			f = new StandardFontTF(key, getTypeface(m.getFontName(), null));
			standardFonts.put(key, f);
		}
		return f;
	}

	/** The face for the font name: family from the name or the descriptor, with its bold/italic style. */
	public static Typeface getTypeface(String name, FontDescriptor fd) {
		FontMetrics m = StandardFontDescriptors.getMetrics(name);
		// Standard names are replaced by their canonical metrics name. A null name becomes "",
		// which matches no pattern and falls through to sans.
		String n = (m != null ? m.getFontName() : name == null ? "" : name).toLowerCase(); //$NON-NLS-1$
		// Drops a six-letter subset prefix: "ABCDEF+Georgia-Bold" becomes "georgia-bold", which
		// then matches the serif pattern and the bold test.
		n = n.indexOf('+') == 6 ? n.substring(7) : n;
		int flags = fd == null ? 0 : fd.getFlags();
		// The FIXED_PITCH and SERIF flags count only when the name is not a standard font (m ==
		// null). A "sans" anywhere in the name overrides a serif match: "ptsans-roman" contains
		// "rom" but is still given the sans face.
		Typeface family = MONO_NAMES.matcher(n).find() || (m == null && (flags & FontDescriptor.FIXED_PITCH) != 0) ? Typeface.MONOSPACE
				: SERIF_NAMES.matcher(n).find() && !n.contains("sans") || n.equals("symbol") //$NON-NLS-1$ //$NON-NLS-2$
						|| (m == null && (flags & FontDescriptor.SERIF) != 0) ? Typeface.SERIF : Typeface.SANS_SERIF;
		// "-medi" catches names such as "-Medium" and "-MediumItalic"; "cmbx" catches a TeX bold
		// name without the word bold.
		boolean bold = n.contains("bold") || n.contains("-medi") || n.contains("cmbx") || fd != null && fd.isBold(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		boolean italic = n.contains("ital") || n.contains("obli") || fd != null && fd.isItalic(); //$NON-NLS-1$ //$NON-NLS-2$
		return Typeface.create(family, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
	}

	/**
	 * The font for a name that the document does not embed, drawn with the machine's face. A null
	 * encoding gives the font's standard one; a null descriptor the standard metrics.
	 */
	public static Font getFont(String name, float size, Encoding encoding, FontDescriptor fd) {
		FontMetrics m = StandardFontDescriptors.getMetrics(name);
		if (encoding == null) {
			String family = m == null ? "" : m.getFamilyName(); //$NON-NLS-1$
			// Symbol and names starting with "ITC Zapf" get their own encodings; every other
			// family, including unknown names with empty family, gets StandardEncoding.
			encoding = Encoding.getEncoding(family.equals("Symbol") ? "Symbol" : family.startsWith("ITC Zapf") ? "ZapfDingbats" : "StandardEncoding"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		if (fd == null)
			fd = m != null ? StandardFontDescriptors.get(name) : StandardFontDescriptors.getDefault();
		return new Type1Font(null, size, name, encoding, fd);
	}

	/** A real program for the default sans face: the metric-compatible sans that pdfbox ships. */
	static synchronized FontProgram getSubstituteProgram() {
		if (substituteProgram == null) {
			try {
				InputStream in = FontRegistry.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"); //$NON-NLS-1$
				substituteProgram = new FontProgram(ByteBuffer.wrap(in.readAllBytes()));
				in.close();
			} catch (Exception e) {
				DebugFlags.logError(e);
			}
		}
		return substituteProgram;
	}
}
