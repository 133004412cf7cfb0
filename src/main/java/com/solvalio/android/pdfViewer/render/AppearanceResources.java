package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * The resources a content stream names (fonts, XObjects, ...), looked up in its /Resources dictionary.
 */
public class AppearanceResources {
	private final PdfDictionary resources;

	public AppearanceResources(PdfDictionary resources) {
		this.resources = resources;
	}

	private PdfDictionary getResource(String type, String name) throws PDFException {
		PdfObject dict = resources == null ? null : resources.get(type);
		PdfObject obj = dict instanceof PdfDictionary ? ((PdfDictionary) dict).get(name) : null;
		return obj instanceof PdfDictionary ? (PdfDictionary) obj : null;
	}

	public PdfDictionary getFont(String name) throws PDFException {
		return getResource("Font", name); //$NON-NLS-1$
	}

	public PdfDictionary getXObject(String name) throws PDFException {
		return getResource("XObject", name); //$NON-NLS-1$
	}
}
