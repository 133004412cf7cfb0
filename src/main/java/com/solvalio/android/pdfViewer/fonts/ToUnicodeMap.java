/*
 * Maps character codes or CIDs to Unicode text through a fontbox CMap. The CMap is parsed from a
 * ToUnicode stream, from any input stream, or by name from fontbox's predefined CMaps.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.IOException;
import java.io.InputStream;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * A CMap from character codes (or CIDs) to Unicode: a font's ToUnicode stream, or one of the
 * predefined CMaps that fontbox ships (e.g. Adobe-Japan1-UCS2), parsed with fontbox.
 */
public class ToUnicodeMap {
	private final CMap cmap;

	public ToUnicodeMap(PdfStream stream) throws PDFException, IOException {
		this(stream.getInputStream());
	}

	public ToUnicodeMap(InputStream in) throws IOException {
		cmap = new CMapParser().parse(new RandomAccessReadBuffer(in));
	}

	private ToUnicodeMap(CMap cmap) {
		this.cmap = cmap;
	}

	/** The predefined CMap with this name, or null if fontbox has none. */
	public static ToUnicodeMap getPredefined(String name) {
		try {
			return new ToUnicodeMap(new CMapParser().parsePredefined(name));
		} catch (IOException e) {
			return null;
		}
	}

	/** The Unicode text of the code, or null. */
	public String toUnicode(int code) {
		String s = cmap.toUnicode(code);
		// A code up to 0xff that has no one-byte mapping is tried again as a two-byte code. For
		// example, 0x41 is looked up as <0041>, since many ToUnicode maps use two-byte codes only.
		// Larger codes are not retried.
		return s != null || code > 0xff ? s : cmap.toUnicode(code, 2);
	}
}
