/*
 * Chooses the typeface for a CID font: the program's own typeface, unless there is no program or
 * it is the shared substitute program. In those cases CidFontBase falls back to FontRegistry by
 * name and descriptor.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.program.FontProgram;

/**
 * A CID font with a font program: an embedded one (drawn through its Typeface where Android can
 * read it) or the substitute program of a standard font (drawn with the machine's face).
 */
public class CidFont extends CidFontBase {

	public CidFont(FontProgram program, float size, String name, FontDescriptor fd, Encoding encoding) {
		super(program == null || program == FontRegistry.getSubstituteProgram() ? null : program.getTypeface(), program, size, name, encoding, fd);
	}
}
