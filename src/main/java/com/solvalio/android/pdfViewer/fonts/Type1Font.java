/*
 * A simple font backed by an optional embedded program. When the program yields no Typeface (Type
 * 1 and CFF programs, standard fonts or a failed load), FontRegistry chooses a machine face from
 * the base name and descriptor. The program, or a bundled substitute, is still handed out for
 * glyph-level use.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.program.FontProgram;

/**
 * A simple font with a font program. An embedded TrueType/OpenType program is drawn through the
 * Typeface made from it; a Type 1 or CFF program (which Android cannot draw) and the standard
 * fonts are drawn with the machine's matching face (FontRegistry).
 */
public class Type1Font extends TypefaceFont {
	private final FontProgram program;

	public Type1Font(FontProgram program, float size, String baseName, Encoding encoding, FontDescriptor descriptor) {
		// The program's Typeface is tried first; TypefaceFont stores it in the typeface field that
		// the next check reads.
		super(program == null ? null : program.getTypeface(), size, baseName, encoding, descriptor);
		this.program = program;
		if (typeface == null)
			typeface = FontRegistry.getTypeface(baseName, descriptor);
	}

	/** The font program; for a standard font, the substitute program that FontRegistry holds. */
	public FontProgram getFontProgram() {
		// Never null while the substitute loads; null only if the bundled substitute could not be
		// read.
		return program != null ? program : FontRegistry.getSubstituteProgram();
	}
}
