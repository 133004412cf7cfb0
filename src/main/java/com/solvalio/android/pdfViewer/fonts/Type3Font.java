/*
 * A font whose glyphs are content streams from its CharProcs dictionary. They are picked by the
 * encoding's glyph name and drawn by a nested PathRenderer on the same canvas, scaled by the font
 * size and then by FontMatrix. Widths from the base class are scaled to text space with
 * FontMatrix's horizontal factor. A depth counter passed into each nested renderer stops glyphs
 * that use Type 3 fonts from nesting beyond MAX_DEPTH.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PathRenderer;
import com.solvalio.android.pdf.content.RenderTarget;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;

/**
 * A Type 3 font: each glyph is a content stream (CharProcs, named by the encoding) drawn in the
 * glyph space that FontMatrix maps to text space. Widths are in glyph space too.
 */
public class Type3Font extends Font {
	/**
	 * Limit on nested glyph procedures; drawGlyph draws nothing once depth reaches it.
	 */
	private static final int MAX_DEPTH = 8;
	private final PdfDictionary fontDict;
	private final Matrix fontMatrix = new Matrix();
	private final float widthScale;
	protected final RenderContext renderContext;
	protected final AppearanceResources resources;
	protected final int depth;

	public Type3Font(PdfDictionary fontDict, String name, Encoding encoding, float size, RenderContext renderContext, AppearanceResources resources, int depth) throws PDFException {
		super(name, size, encoding, null);
		this.fontDict = fontDict;
		this.renderContext = renderContext;
		this.resources = resources;
		this.depth = depth;
		PdfObject m = fontDict.get("FontMatrix"); //$NON-NLS-1$
		// Default FontMatrix, used when the entry is missing, not an array or shorter than six
		// numbers.
		float[] v = { 0.001f, 0, 0, 0.001f, 0, 0 };
		if (m instanceof PdfArray && ((PdfArray) m).size() >= 6)
			for (int i = 0; i < 6; i++)
				v[i] = PdfUtil.toFloat(((PdfArray) m).get(i));
		fontMatrix.setValues(GraphicsUtil.toMatrixValues(v[0], v[1], v[2], v[3], v[4], v[5]));
		// Converts widths to the 1/1000 units other fonts use. The default 0.001 gives 1. A
		// FontMatrix of [0.01 0 0 0.01 0 0] gives 10, so a glyph width of 50 becomes 500.
		widthScale = v[0] * 1000;
	}

	/** The glyph procedure of the code, or null. */
	public PdfStream getCharProc(int code) throws PDFException {
		// Glyph procedures are named only through the encoding; with no encoding or no name for
		// the code there is no procedure.
		String glyph = encoding == null ? null : encoding.getGlyphName(code);
		PdfObject procs = fontDict.get("CharProcs"); //$NON-NLS-1$
		PdfObject proc = glyph != null && procs instanceof PdfDictionary ? ((PdfDictionary) procs).get(glyph) : null;
		return proc instanceof PdfStream ? (PdfStream) proc : null;
	}

	@Override
	public float getWidth(int code) {
		return super.getWidth(code) * widthScale;
	}

	@Override
	protected float getDefaultWidth(int code) {
		// No fallback width: Type 3 glyphs have no font program to measure.
		return -1;
	}

	/**
	 * Draws the glyph procedure in glyph space with a renderer whose colours start as the text's
	 * (a d1 glyph leaves them so). Glyphs of Type 3 fonts that glyphs use are drawn down to
	 * MAX_DEPTH procedures deep.
	 */
	@Override
	protected void drawGlyph(int code, Canvas canvas, Paint fill, Paint stroke, float width, Path clip) {
		Paint paint = fill != null ? fill : stroke;
		// Nothing is drawn when there is no paint or the nesting limit has been reached.
		if (paint == null || depth >= MAX_DEPTH)
			return;
		try {
			PdfStream proc = getCharProc(code);
			if (proc == null)
				return;
			// Size first, then FontMatrix: with the default matrix and size 12, 1000 glyph units
			// become 12 units on the canvas.
			canvas.scale(size, size);
			canvas.concat(fontMatrix);
			PathRenderer glyph = new GlyphRenderer(canvas);
			// Both colours start as the text's paint colour (fill preferred over stroke), so a
			// glyph that sets no colour draws in the text colour.
			glyph.getState().getFillPaint().setColor(paint.getColor());
			glyph.getState().getStrokePaint().setColor(paint.getColor());
			glyph.process(new ContentReader(proc.getData()));
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
	}

	/** A renderer of glyph procedures, with the font's resources (else the page's) and one level deeper. */
	private class GlyphRenderer extends PathRenderer {
		GlyphRenderer(Canvas canvas) throws PDFException {
			// Lookups use the font's own Resources over the outer resources; a missing or
			// non-dictionary entry passes null for that layer.
			super(new AppearanceResources(Type3Font.this.resources, fontDict.get("Resources") instanceof PdfDictionary ? (PdfDictionary) fontDict.get("Resources") : null), //$NON-NLS-1$ //$NON-NLS-2$
					Type3Font.this.renderContext, new RenderTarget(canvas));
			// One level deeper than this font, so Type 3 glyphs drawn inside this procedure count
			// toward MAX_DEPTH.
			depth = Type3Font.this.depth + 1;
		}
	}
}
