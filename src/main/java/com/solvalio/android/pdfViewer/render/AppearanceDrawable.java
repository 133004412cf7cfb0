/*
 * Wraps a form XObject so it can be painted in two ways. It can be drawn inside a running
 * PathRenderer, where the form's Matrix, BBox clip and Resources are applied on top of the
 * caller's state. It can also be drawn onto a bare canvas, where a fresh PathRenderer is built
 * after the BBox is scaled to fill an annotation rectangle. Both paths end in draw(PathRenderer),
 * which swaps the renderer's resources for the form's own chain and puts the caller's chain back
 * afterwards. isVisible is separate, and callers check it before drawing.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PathRenderer;
import com.solvalio.android.pdf.content.RenderTarget;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.rendering.MarkedContentState;
import com.solvalio.android.util.GraphicsUtil;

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
		// A Resources entry that is missing or not a dictionary gives null, so every lookup then
		// falls straight through to parent.
		this.resources = new AppearanceResources(parent, res instanceof PdfDictionary ? (PdfDictionary) res : null);
	}

	/** False when the form's optional content (OC) is hidden. */
	public boolean isVisible() {
		try {
			PdfObject oc = form.getValue("OC"); //$NON-NLS-1$
			// No OC entry, or one that is not a dictionary, means visible; a null layer manager is
			// handled by MarkedContentState as all shown.
			return !(oc instanceof PdfDictionary) || new MarkedContentState((PdfDictionary) oc, renderContext.getLayerManager()).isVisible();
		} catch (PDFException e) {
			// An unreadable OC entry is treated as visible rather than hiding the appearance.
			return true;
		}
	}

	/**
	 * Draws the form onto a canvas whose origin is the top left of the rectangle (the size of
	 * rect), the form's BBox, mapped by its Matrix, scaled to fill it.
	 */
	public void draw(Canvas canvas, RectF rect) throws PDFException {
		RectF box = new RectF();
		getMatrix().mapRect(box, GraphicsUtil.toRectF((PdfArray) form.getValue("BBox"))); //$NON-NLS-1$
		// A BBox of zero or negative size after the Matrix would divide by zero in the scale
		// below, so nothing is drawn.
		if (box.width() <= 0 || box.height() <= 0) {
			return;
		}
		Matrix m = new Matrix();
		m.setTranslate(-box.left, -box.top);
		// Worked: BBox 0 0 100 50 into a 200 by 100 rect gives scales 2 and -2. Form point (0,50)
		// becomes (0,-100), then (0,0) after the shift, and (100,0) becomes (200,100), so the
		// form's top lands at the canvas origin.
		m.postScale(rect.width() / box.width(), -rect.height() / box.height());
		m.postTranslate(0, rect.height());
		// The save pairs with restoreToCount so the concat and the BBox clip set inside
		// draw(PathRenderer) do not reach the caller's canvas.
		int saved = canvas.save();
		canvas.concat(m);
		draw(new PathRenderer(resources, renderContext, new RenderTarget(canvas)));
		canvas.restoreToCount(saved);
	}

	/**
	 * Draws the form into the renderer's current state: its Matrix is concatenated, its BBox
	 * clips, its content is processed with its resources. The caller saves and restores the state.
	 */
	public void draw(PathRenderer renderer) throws PDFException {
		Matrix m = getMatrix();
		// The Matrix goes both into the canvas and into the state's ctm so the two keep describing
		// the same transform.
		renderer.target.concat(m);
		renderer.getState().ctm.preConcat(m);
		RectF bbox = GraphicsUtil.toRectF((PdfArray) form.getValue("BBox")); //$NON-NLS-1$
		Path clip = new Path();
		clip.addRect(bbox, Path.Direction.CW);
		renderer.target.clipPath(clip);
		AppearanceResources outer = renderer.resources;
		// Nested forms build resource chains on top of this one; the finally puts the caller's
		// chain back even when processing throws.
		renderer.resources = resources;
		try {
			renderer.process(new ContentReader(form.getData()));
		} finally {
			renderer.resources = outer;
		}
	}

	private Matrix getMatrix() throws PDFException {
		return GraphicsUtil.toMatrix(form.getValue("Matrix")); //$NON-NLS-1$
	}
}
