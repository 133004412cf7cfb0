/*
 * Turns a page into pixels. render sizes and clears a Bitmap and calls draw, which sets up the
 * page transform and crop clip and runs the joined content streams through a PathRenderer. draw
 * then hands the same canvas and resource chain to drawAnnotations. Annotations with a normal
 * appearance stream are drawn as form XObjects through the context's FormFactory, and those
 * without one fall back to their annotation object's own paint. Each step saves and restores the
 * canvas so that nothing one stage leaves behind reaches the next.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.content.PathRenderer;
import com.solvalio.android.pdf.content.RenderTarget;
import com.solvalio.android.pdf.io.GrowableByteBuffer;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Renders a page onto a canvas or into a Bitmap at a zoom (device pixels per
 * PDF point), rotated as its Rotate says, then draws its annotations: their normal appearances,
 * or the drawing of their annotation objects where they have none.
 */
public final class PageRenderer {

	/** Annotation flags that keep an annotation off the screen: Hidden, NoView. */
	private static final int HIDDEN_FLAGS = 2 | 32;

	private PageRenderer() {
	}

	/** The page at this zoom on a white Bitmap of the size the page is shown at. */
	public static Bitmap render(PDFPage page, RenderContext rc, float zoom, boolean annotations) throws PDFException {
		// Sizes round up so a fractional page still gets its last pixel row. Worked: a display
		// width of 612 at zoom 1.5 gives ceil(918.0) = 918, and at zoom 0.001 the max keeps the
		// width at 1.
		int w = Math.max(1, (int) Math.ceil(page.getDisplayWidth() * zoom));
		int h = Math.max(1, (int) Math.ceil(page.getDisplayHeight() * zoom));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The Bitmap starts transparent; erasing to white first makes areas the content never
		// paints show as white.
		bitmap.eraseColor(Color.WHITE);
		draw(new Canvas(bitmap), page, rc, zoom, annotations);
		return bitmap;
	}

	/**
	 * Draws the page with its top left corner at the canvas origin, then (when annotations is
	 * set) its annotations. A fault in the content is logged and leaves what was
	 * drawn before it.
	 */
	public static void draw(Canvas canvas, PDFPage page, RenderContext rc, float zoom, boolean annotations) throws PDFException {
		int saved = canvas.save();
		canvas.concat(getPageTransform(page, zoom));
		canvas.clipRect(page.getCropBox());
		AppearanceResources resources = new AppearanceResources(null, page.getResources());
		// A second save level around the content lets it be undone alone. Clips and transforms the
		// content stream leaves on the canvas are gone before annotations are drawn, while the
		// page transform and crop clip stay.
		int content = canvas.save();
		try {
			// Processing stops at the exception; what was drawn already stays, and annotations are
			// still drawn.
			new PathRenderer(resources, rc, new RenderTarget(canvas)).process(new ContentReader(getContents(page.getPageDict())));
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
		canvas.restoreToCount(content);
		if (annotations) {
			drawAnnotations(canvas, page, rc, resources);
		}
		canvas.restoreToCount(saved);
	}

	/**
	 * Draws the normal appearance (AP /N, by AS when it has states) of each shown annotation
	 * into its Rect; one without AP /N gets the drawing of its annotation object (drawGenerated).
	 * The canvas is in the page's PDF space.
	 */
	public static void drawAnnotations(Canvas canvas, PDFPage page, RenderContext rc, AppearanceResources resources) throws PDFException {
		// Annotations not held in an array, and array entries that are not dictionaries, are
		// skipped.
		PdfObject annots = page.getPageDict().getValue("Annots"); //$NON-NLS-1$
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			PdfObject a = ((PdfArray) annots).get(i);
			if (!(a instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary annot = (PdfDictionary) a;
			PdfObject ap = annot.getValue("AP"); //$NON-NLS-1$
			PdfObject normal = ap instanceof PdfDictionary ? ((PdfDictionary) ap).getValue("N") : null; //$NON-NLS-1$
			// With no AP dictionary or no N entry, the annotation object paints itself instead.
			if (normal == null) {
				drawGenerated(canvas, page, annot);
				continue;
			}
			// An N that is a dictionary of states is indexed by the AS name. A state that is
			// missing, or an N dictionary with no AS, fails the stream check below and draws
			// nothing.
			if (normal != null && !(normal instanceof PdfStream) && annot.getValue("AS") != null) { //$NON-NLS-1$
				normal = ((PdfDictionary) normal).getValue(annot.getValue("AS").stringValue()); //$NON-NLS-1$
			}
			// Worked: F = 4 passes because 4 & 34 = 0, while F = 34 or F = 2 skips the annotation;
			// a missing F counts as 0.
			if (!(normal instanceof PdfStream) || (PdfUtil.toIntOrDefault(annot.getValue("F"), 0) & HIDDEN_FLAGS) != 0) { //$NON-NLS-1$
				continue;
			}
			// The page's resources are the parent, so names missing from the appearance's
			// Resources resolve against the page.
			AppearanceDrawable drawable = rc.getFormFactory().createForm((PdfStream) normal, rc, resources, null);
			if (!drawable.isVisible()) {
				continue;
			}
			RectF rect = GraphicsUtil.toRectF((PdfArray) annot.getValue("Rect")); //$NON-NLS-1$
			int saved = canvas.save();
			// The canvas is in PDF space with y up. Moving to (left, bottom) of the normalized
			// rect, which is its highest y, and then flipping puts the origin at the rect's visual
			// top left with y down, as AppearanceDrawable.draw(Canvas, RectF) expects.
			canvas.translate(rect.left, rect.bottom);
			canvas.scale(1, -1);
			try {
				drawable.draw(canvas, rect);
			} catch (PDFException e) {
				DebugFlags.logError(e);
			}
			canvas.restoreToCount(saved);
		}
	}

	/**
	 * Draws the page's annotation object of this dictionary with paint (which leaves out Hidden and
	 * NoView ones), its drawing's top left corner at the top left of the Rect; widgets are left to the form.
	 */
	private static void drawGenerated(Canvas canvas, PDFPage page, PdfDictionary annot) throws PDFException {
		// The annotation object is found by identity with the dictionary. Widget annotations are
		// never drawn here, and with no match nothing is drawn.
		for (Annotation a : page.getAnnotations()) {
			if (((BaseAnnotation) a).getDict() == annot && !(a instanceof WidgetAnnotation)) {
				RectF rect = GraphicsUtil.toRectF((PdfArray) annot.getValue("Rect")); //$NON-NLS-1$
				int saved = canvas.save();
				// Same top-left origin and y-down flip as for appearance streams.
				canvas.translate(rect.left, rect.bottom);
				canvas.scale(1, -1);
				a.paint(canvas, false);
				canvas.restoreToCount(saved);
			}
		}
	}

	/** Maps the page's PDF space to device pixels: crop box corner at 0,0, y down, rotated. */
	public static Matrix getPageTransform(PDFPage page, float zoom) {
		RectF box = page.getCropBox();
		float w = box.width() * zoom;
		float h = box.height() * zoom;
		Matrix m = new Matrix();
		// The crop box's lower left corner becomes the origin and y is negated before the
		// rotation, which turns about that origin. Each quarter-turn case then shifts by the
		// scaled width w or height h, and rotations other than 90, 180 and 270 get no shift.
		m.setTranslate(-box.left, -box.bottom);
		m.postScale(zoom, -zoom);
		int rotation = page.getPageRotation();
		m.postRotate(rotation);
		if (rotation == 90) {
			m.postTranslate(h, 0);
		} else if (rotation == 180) {
			m.postTranslate(w, h);
		} else if (rotation == 270) {
			m.postTranslate(0, w);
		}
		return m;
	}

	/** The decoded content streams of the page, joined by line ends. */
	private static byte[] getContents(PdfDictionary page) throws PDFException {
		PdfObject c = page.getValue("Contents"); //$NON-NLS-1$
		GrowableByteBuffer all = new GrowableByteBuffer(4096);
		// The loop runs over every array element, or exactly once when Contents is a single
		// object. Entries that are not streams, and a missing Contents, add nothing.
		for (int i = 0; c instanceof PdfArray ? i < ((PdfArray) c).size() : i < 1; i++) {
			PdfObject part = c instanceof PdfArray ? ((PdfArray) c).get(i) : c;
			if (part instanceof PdfStream) {
				// The line end goes only between streams, so the last token of one stream is not
				// joined to the first token of the next.
				if (all.size() > 0) {
					all.append((byte) '\n');
				}
				all.write(((PdfStream) part).getData());
			}
		}
		// A page with no content streams gives a zero-length array.
		return all.toByteArray(all.size());
	}
}
