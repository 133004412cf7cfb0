/*
 * Passes state calls straight to the canvas and wraps each drawing in beginMasked and endMasked.
 * setSoftMask renders the mask once to a device-size bitmap under the canvas's current matrix.
 * While a mask is set, each drawing goes to its own layer, which is cut by the mask's alpha and
 * then merged back.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.graphics.SoftMask;
import com.solvalio.android.pdfViewer.images.DecodedImage;
import com.solvalio.android.pdfViewer.shading.PatternFill;

/**
 * Where a PathRenderer draws: an Android Canvas whose current transform is the user space of the
 * content stream being drawn (the renderer concatenates each cm onto it). While a soft mask is
 * set, each drawing is made in a layer that the mask's alpha is then applied to.
 */
public class RenderTarget {

	/**
	 * Drawing straight on this canvas bypasses the soft mask.
	 */
	public Canvas canvas;

	/** The soft mask as device-size alpha, or null. */
	private Bitmap softMask;

	public RenderTarget(Canvas canvas) {
		this.canvas = canvas;
	}

	public void save() {
		canvas.save();
	}

	public void restore() {
		canvas.restore();
	}

	public void concat(Matrix m) {
		canvas.concat(m);
	}

	public void clipPath(Path p) {
		canvas.clipPath(p);
	}

	public void drawPath(Path p, Paint paint) {
		int layer = beginMasked();
		canvas.drawPath(p, paint);
		endMasked(layer);
	}

	/**
	 * Draws the image into the unit square of user space, its first row at the top (y = 1); a
	 * stencil mask in its colour.
	 */
	public void drawImage(DecodedImage image, int alpha) {
		Matrix m = new Matrix();
		// The bitmap is scaled with y flipped, then shifted up by 1: for a 200 by 100 bitmap,
		// pixel (0, 0) lands at (0, 1) and (200, 100) at (1, 0).
		m.setScale(1f / image.getBitmap().getWidth(), -1f / image.getBitmap().getHeight());
		m.postTranslate(0, 1);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (image.isMask()) {
			// SRC_IN keeps the mask's alpha and replaces its colour with the image colour.
			p.setColorFilter(new PorterDuffColorFilter(image.getColor(), PorterDuff.Mode.SRC_IN));
		}
		p.setAlpha(alpha);
		int layer = beginMasked();
		canvas.drawBitmap(image.getBitmap(), m, p);
		endMasked(layer);
	}

	/** Fills the area (null: the whole clip) with the pattern; ctm is the current transform. */
	public void fillPattern(Path area, PatternFill fill, Matrix ctm, int alpha) {
		int layer = beginMasked();
		fill.fill(canvas, area, ctm, alpha);
		endMasked(layer);
	}

	/**
	 * Sets the soft mask (null: none) that applies to later drawing. Its group is drawn in the
	 * current user space, whose transform (the ctm) the canvas holds.
	 */
	public void setSoftMask(SoftMask mask, Matrix ctm) {
		// The mask is cleared first, so null, a zero-size canvas or a failed render leaves no
		// mask.
		softMask = null;
		if (mask != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
			try {
				softMask = mask.render(canvas.getMatrix(), canvas.getWidth(), canvas.getHeight());
			} catch (PDFException e) {
				// Drawing then goes on unmasked.
				DebugFlags.logError(e);
			}
		}
	}

	private int beginMasked() {
		// A value of -1 marks no layer; a layer with null bounds covers the whole canvas.
		return softMask == null ? -1 : canvas.saveLayer(null, null);
	}

	private void endMasked(int layer) {
		if (layer < 0) {
			return;
		}
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// The identity matrix puts the device-size mask at pixel 0, 0, where it was rendered.
		// DST_IN scales the layer by the mask's alpha, and restoreToCount brings back the matrix
		// that saveLayer saved.
		canvas.setMatrix(new Matrix());
		canvas.drawBitmap(softMask, 0, 0, p);
		canvas.restoreToCount(layer);
	}
}
