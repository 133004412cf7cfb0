/*
 * Wraps an optional-content dictionary as a Layer; isVisible always reports true without reading
 * the dictionary.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * A layer (optional content group) backed by its dictionary.
 */
public class LayerObject implements Layer {
	private PdfDictionary dict;

	public LayerObject(PdfDictionary dict) {
		this.dict = dict;
	}

	public PdfDictionary getDict() {
		return dict;
	}

	@Override
	public boolean isVisible() {
		return true;
	}
}
