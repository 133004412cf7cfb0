package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.rendering.MarkedContentState;

/**
 * A form XObject (such as an annotation appearance stream) that can be drawn: into the renderer
 * of the content stream that paints it, or onto a canvas to fill an annotation rectangle.
 */
public class AppearanceDrawable {

	protected final PdfStream form;
	protected final RenderContext renderContext;
	protected final AppearanceResources resources;

	/**
	 * @param form          The form XObject.
	 * @param renderContext The context of the document.
	 * @param parent        The resources of whatever draws the form (used after the form's own).
	 */
	public AppearanceDrawable(PdfStream form, RenderContext renderContext, AppearanceResources parent) throws PDFException {
		this.form = form;
		this.renderContext = renderContext;
		PdfObject res = form.getValue("Resources"); //$NON-NLS-1$
		this.resources = new AppearanceResources(parent, res instanceof PdfDictionary ? (PdfDictionary) res : null);
	}

	/** False when the form's optional content (OC) is hidden. */
	public boolean isVisible() {
		try {
			PdfObject oc = form.getValue("OC"); //$NON-NLS-1$
			return !(oc instanceof PdfDictionary) || new MarkedContentState((PdfDictionary) oc, renderContext.getLayerManager()).isVisible();
		} catch (PDFException e) {
			return true;
		}
	}

	/**
	 * Draws the form onto a canvas whose origin is the top left of the rectangle (the size of
	 * rect), the form's BBox, mapped by its Matrix, scaled to fill it.
	 */
	public void draw(Canvas canvas, RectF rect) throws PDFException {
		throw new PDFException("Form rendering is not available."); //$NON-NLS-1$
	}
}
