/*
 * Maps drawing given in the shown page's coordinates to PDF user space and emits it through the
 * ContentStreamWriter. One matrix, built from the page rotation and crop box and extended by
 * concatCanvasMatrix, is applied to every path, text line and image; drawText and drawBitmap also
 * flip y from top-down using the shown page's height.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfProcess.content.XObjectResource;

/**
 * Draws on a page through its ContentStreamWriter, in the page's shown orientation: x to the right
 * and y up from the bottom of the shown page, as transformed by concatCanvasMatrix. drawText takes
 * its baseline y top-down, drawBitmap the top edge of the image relative to the top of the page.
 */
public class PDFCanvas {
	private final PDFPage page;
	private final ContentStreamWriter writer;
	// Canvas to page user space: the page rotation, then what concatCanvasMatrix added
	private final Matrix matrix = new Matrix();
	private final float height;

	public PDFCanvas(PDFPage page, ContentStreamWriter writer) throws PDFException {
		this.page = page;
		this.writer = writer;
		RectF box = page.getCropBox();
		// Brings the rotation into 0..359, so -90 becomes 270.
		int r = ((page.getPageRotation() % 360) + 360) % 360;
		matrix.setRotate(r);
		// The translation moves the rotated page back over the crop box. Example: rotation 90 and
		// a crop box at 0,0 that is 612 wide: setRotate maps (x, y) to (-y, x), and the
		// translation makes it (612 - y, x).
		matrix.postTranslate(box.left + (r == 90 || r == 180 ? box.width() : 0), box.top + (r >= 180 ? box.height() : 0));
		// The shown height, which turns a top-down y into the bottom-up y of the canvas.
		height = page.getDisplayHeight();
	}

	/** Transforms everything drawn later by m (applied before the transform so far). */
	public void concatCanvasMatrix(Matrix m) {
		// preConcat makes m act on points before the rotation and crop-box shift.
		matrix.preConcat(m);
	}

	/** Paints the path (already in PDF direction) under the canvas transform. */
	public void drawPath(PDFPath path, PDFPaint paint) {
		// Save and restore keep the concatenated matrix from affecting anything drawn later.
		writer.saveState();
		writer.concatMatrix(matrix);
		writer.writeBytesWithPaint(path.getBytes(), paint);
		writer.restoreState();
	}

	/** Draws one line of text with its baseline at x, y (y top-down). */
	public void drawText(String text, int color, float x, float y, PDFFont font) throws PDFException {
		Matrix tm = new Matrix(matrix);
		// Example: a shown height of 792 and y 100 put the baseline at 692.
		tm.preTranslate(x, height - y);
		writer.drawTextInUserSpace(text, color, tm, page.useFont(font), font.getSize());
	}

	/**
	 * Draws the bitmap scaled to w by h, its left edge at dx and its top edge dy above the top of
	 * the page (so dy is 0 or negative), with a constant alpha 0..255.
	 */
	public void drawBitmap(Bitmap bitmap, int dx, int dy, float w, float h, ImageParam param, int alpha) throws PDFException {
		XObjectResource image = new XObjectResource(page, bitmap, param.getCompression());
		Matrix m = new Matrix(matrix);
		// The image is drawn in a unit square, scaled to w by h and shifted so its bottom is at
		// height + dy - h. Example: height 792, dy 0 and h 100 place the image between 692 and
		// 792.
		m.preTranslate(dx, height + dy - h);
		m.preScale(w, h);
		PDFPaint paint = null;
		if (alpha != 255) {
			paint = new PDFPaint();
			// The alpha rides on a black colour in the paint; at 255 no paint is passed.
			paint.setFillColor(Color.argb(alpha, 0, 0, 0));
			paint.setStrokeColor(paint.getFillColor());
		}
		writer.drawXObjectInUserSpace(image, paint, m);
	}
}
