/*
 * Describes a font's metrics, style flags and embedded program streams, either given directly or
 * read from a PDF font descriptor dictionary. Missing entries fall back to fixed defaults, and the
 * bold and italic tests combine the flag bits with the weight and angle values.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * A font descriptor: the metrics and style flags of a font and its embedded program, if any.
 */
public class FontDescriptor {
	public static final int FIXED_PITCH = 1;
	public static final int SERIF = 2;
	public static final int SYMBOLIC = 4;
	public static final int ITALIC = 64;
	/**
	 * Bit 19 of the Flags value, counted from 1 as the other constants are, i.e. the value 262144.
	 */
	public static final int FORCE_BOLD = 1 << 18;

	protected String fontName;
	protected int flags;
	protected float ascent, descent, capHeight, italicAngle, fontWeight;
	/**
	 * -1 marks "no MissingWidth"; the dictionary constructor keeps that default when the entry is
	 * absent.
	 */
	protected float missingWidth = -1;
	private PdfStream fontFile, fontFile2, fontFile3;

	public FontDescriptor(String fontName, int flags, float ascent, float descent) {
		this.fontName = fontName;
		this.flags = flags;
		this.ascent = ascent;
		this.descent = descent;
	}

	/**
	 * Every numeric entry defaults to 0 except MissingWidth, which defaults to -1. A FontFile
	 * entry that is not a stream leaves its field null, the same as an absent entry.
	 */
	public FontDescriptor(PdfDictionary dict) throws PDFException {
		PdfObject name = dict.get("FontName"); //$NON-NLS-1$
		fontName = name == null ? null : name.stringValue();
		// A missing or non-integer Flags entry gives 0, so no style bits are set.
		flags = PdfUtil.toIntOrDefault(dict.get("Flags"), 0); //$NON-NLS-1$
		ascent = number(dict.get("Ascent"), 0); //$NON-NLS-1$
		descent = number(dict.get("Descent"), 0); //$NON-NLS-1$
		capHeight = number(dict.get("CapHeight"), 0); //$NON-NLS-1$
		italicAngle = number(dict.get("ItalicAngle"), 0); //$NON-NLS-1$
		fontWeight = number(dict.get("FontWeight"), 0); //$NON-NLS-1$
		missingWidth = number(dict.get("MissingWidth"), -1); //$NON-NLS-1$
		fontFile = stream(dict.get("FontFile")); //$NON-NLS-1$
		fontFile2 = stream(dict.get("FontFile2")); //$NON-NLS-1$
		fontFile3 = stream(dict.get("FontFile3")); //$NON-NLS-1$
	}

	/**
	 * An absent entry gives the default. A present entry goes through PdfUtil.toFloat, whose
	 * PDFException propagates to the constructor.
	 */
	private static float number(PdfObject obj, float dflt) throws PDFException {
		return obj == null ? dflt : PdfUtil.toFloat(obj);
	}

	private static PdfStream stream(PdfObject obj) {
		return obj instanceof PdfStream ? (PdfStream) obj : null;
	}

	public PdfStream getFontFile() {
		return fontFile;
	}

	public PdfStream getFontFile2() {
		return fontFile2;
	}

	public PdfStream getFontFile3() {
		return fontFile3;
	}

	/** The MissingWidth, -1 if none is given. */
	public float getMissingWidth() {
		return missingWidth;
	}

	public String getFontName() {
		return fontName;
	}

	public int getFlags() {
		return flags;
	}

	/** Ascent in glyph space (1/1000 of the font size). */
	public float getAscent() {
		return ascent;
	}

	/** Descent in glyph space, negative below the baseline. */
	public float getDescent() {
		return descent;
	}

	public boolean isBold() {
		// A FontWeight of 0, the value when the entry is absent, never counts as bold; 600 or more
		// does, so 700 is bold and 400 is not.
		return (flags & FORCE_BOLD) != 0 || fontWeight >= 600;
	}

	public boolean isItalic() {
		// Any non-zero angle counts, whatever its sign, so an ItalicAngle of -12 with no ITALIC
		// flag is still italic.
		return (flags & ITALIC) != 0 || italicAngle != 0;
	}
}
