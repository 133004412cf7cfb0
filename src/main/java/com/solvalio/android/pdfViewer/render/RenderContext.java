package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdfViewer.fonts.FontFactory;

/**
 * What rendering a document shares: its factories (fonts here).
 */
public class RenderContext {
	private FontFactory fontFactory = new FontFactory();

	public FontFactory getFontFactory() {
		return fontFactory;
	}
}
