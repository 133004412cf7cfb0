/*
 * Paints a tiling pattern by rendering one cell of its content into a Bitmap, then filling the
 * clip with a repeating BitmapShader. The Bitmap is sized from how large one XStep by YStep step
 * appears on the canvas. The content runs through a PathRenderer with the pattern's own resources
 * chained to those of whatever uses it. An uncoloured pattern takes a colour only if setColor is
 * called before painting, and that colour stays in effect for later paints.
 */
package com.solvalio.android.pdfViewer.shading;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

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
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;

/**
 * A tiling pattern (PatternType 1): its cell is drawn once at the device resolution and
 * repeated every XStep and YStep. An uncoloured pattern (PaintType 2) is drawn in the colour
 * that setColor gives.
 */
public class TilingPattern extends PatternFill {

	/**
	 * Upper bound on either side of the cell bitmap, in pixels, however far the canvas is zoomed.
	 */
	private static final int MAX_CELL = 2048;

	private final PdfStream pattern;
	private final RenderContext renderContext;
	private final AppearanceResources resources;
	private final RectF bbox;
	private final float xStep, yStep;
	private Integer color;

	public TilingPattern(PdfStream pattern, RenderContext rc, AppearanceResources parent, Matrix matrix) throws PDFException {
		this.matrix = new Matrix(matrix);
		this.pattern = pattern;
		this.renderContext = rc;
		PdfObject res = pattern.getValue("Resources"); //$NON-NLS-1$
		this.resources = new AppearanceResources(parent, res instanceof PdfDictionary ? (PdfDictionary) res : null);
		bbox = GraphicsUtil.toRectF((PdfArray) pattern.getValue("BBox")); //$NON-NLS-1$
		// Negative steps are made positive, so the cell is always laid out in the positive
		// direction.
		xStep = Math.abs(PdfUtil.toFloat(pattern.getValue("XStep"))); //$NON-NLS-1$
		yStep = Math.abs(PdfUtil.toFloat(pattern.getValue("YStep"))); //$NON-NLS-1$
	}

	/** The colour of an uncoloured pattern. */
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	protected void paint(Canvas canvas, int alpha) {
		float[] v = { xStep, 0, 0, yStep };
		canvas.getMatrix().mapVectors(v);
		// Worked: XStep 10 and YStep 20 under a canvas scale of 3 map to (30,0) and (0,60), giving
		// a 30 by 60 cell. A tiny step still gives at least one pixel, and a huge one stops at
		// 2048.
		int w = (int) Math.min(MAX_CELL, Math.max(1, Math.ceil(Math.hypot(v[0], v[1]))));
		int h = (int) Math.min(MAX_CELL, Math.max(1, Math.ceil(Math.hypot(v[2], v[3]))));
		Bitmap cell = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Cell pixels map to pattern space from the BBox origin, one step across the bitmap.
		Matrix cellToPattern = new Matrix();
		// One cell pixel covers xStep/w by yStep/h pattern units, so the bitmap spans exactly one
		// step with BBox.left, BBox.top at its first pixel corner.
		cellToPattern.setScale(xStep / w, yStep / h);
		cellToPattern.postTranslate(bbox.left, bbox.top);
		Canvas c = new Canvas(cell);
		Matrix patternToCell = new Matrix();
		cellToPattern.invert(patternToCell);
		// The cell canvas draws through the inverse so content given in pattern coordinates lands
		// in cell pixels.
		c.concat(patternToCell);
		PathRenderer pr = new PathRenderer(resources, renderContext, new RenderTarget(c));
		try {
			// The colour is set on the fill and stroke paints before the content runs, so colour
			// operators inside the content can still change it. Coloured patterns, and uncoloured
			// ones with no colour set, keep the renderer's own paints.
			if (color != null && PdfUtil.toIntOrDefault(pattern.getValue("PaintType"), 1) == 2) { //$NON-NLS-1$
				pr.getState().getFillPaint().setColor(color);
				pr.getState().getStrokePaint().setColor(color);
			}
			pr.process(new ContentReader(pattern.getData()));
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
		BitmapShader shader = new BitmapShader(cell, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The shader's local matrix is the same cellToPattern, so the bitmap tiles in pattern
		// space with one repeat per step.
		shader.setLocalMatrix(cellToPattern);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setShader(shader);
		p.setAlpha(alpha);
		canvas.drawPaint(p);
	}
}
