/*
 * Builds a substitute font for a CID font of a known collection that is not embedded. It looks up
 * the registry-ordering UCS2 map and pairs it with a system typeface chosen by name and
 * descriptor.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.IOException;

import com.solvalio.android.pdf.PDFException;

/**
 * Loads CID fonts of the standard Adobe collections (GB1, CNS1, Japan1, Korea1) that a document
 * does not embed: the CIDs are drawn as Unicode text (through fontbox's predefined UCS2 CMaps) with
 * the machine's face and its fallbacks.
 */
public class CidFontLoader {

	/** The font, or null if the collection has no CID-to-Unicode map. */
	public Font loadFont(Font defaultFont, String registry, String ordering, String name, FontDescriptor fd, float size) throws PDFException, IOException {
		// The map name is built from registry and ordering, e.g. Adobe and Japan1 give
		// Adobe-Japan1-UCS2.
		ToUnicodeMap ucs2 = ToUnicodeMap.getPredefined(registry + "-" + ordering + "-UCS2"); //$NON-NLS-1$ //$NON-NLS-2$
		if (ucs2 == null)
			return null;
		TypefaceCidFont font = new TypefaceCidFont(FontRegistry.getTypeface(name, fd), size, name, null, fd);
		font.setCidToUnicode(ucs2);
		return font;
	}
}
