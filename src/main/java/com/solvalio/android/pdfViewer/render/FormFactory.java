/*
 * Builds an AppearanceDrawable for a form XObject; the last argument of createForm is accepted but
 * not read.
 */
package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * Makes the drawables of form XObjects.
 */
public class FormFactory {

	/**
	 * @param form   The form XObject.
	 * @param parent The resources of the stream that draws it.
	 * @param unused Not read.
	 */
	public AppearanceDrawable createForm(PdfStream form, RenderContext rc, AppearanceResources parent, Object unused) throws PDFException {
		return new AppearanceDrawable(form, rc, parent);
	}
}
