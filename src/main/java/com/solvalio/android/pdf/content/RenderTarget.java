package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.graphics.SoftMask;
import com.solvalio.android.pdfViewer.images.DecodedImage;
import com.solvalio.android.pdfViewer.shading.PatternFill;

/**
 * Where a PathRenderer draws: an Android Canvas whose current transform is the user space of the
 * content stream being drawn (the renderer concatenates each cm onto it).
 */
public class RenderTarget {

	public Canvas canvas;

	private SoftMask softMask;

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
		canvas.drawPath(p, paint);
	}

	/** Draws the image into the unit square of user space, its first row at the top (y = 1). */
	public void drawImage(DecodedImage image, int alpha) {
		Matrix m = new Matrix();
		m.setScale(1f / image.getBitmap().getWidth(), -1f / image.getBitmap().getHeight());
		m.postTranslate(0, 1);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAlpha(alpha);
		canvas.drawBitmap(image.getBitmap(), m, p);
	}

	/** Fills the area (null: the whole clip) with the pattern; ctm is the current transform. */
	public void fillPattern(Path area, PatternFill fill, Matrix ctm, int alpha) {
		fill.fill(canvas, area, ctm, alpha);
	}

	/** Sets the soft mask (null: none) that applies to later drawing, with the ctm it was set under. */
	public void setSoftMask(SoftMask mask, Matrix ctm) {
		softMask = mask;
	}
}
