/*
 * A CID font that the document does not embed, drawn with a machine face through CidFontBase.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;

/**
 * A CID font that the document does not embed, drawn with a face of the machine.
 */
public class TypefaceCidFont extends CidFontBase {

	public TypefaceCidFont(Typeface typeface, float size, String name, Encoding encoding, FontDescriptor fd) {
		super(typeface, null, size, name, encoding, fd);
	}
}
