/*
 * Records path construction calls as content-stream operator text, flipping each y against a fixed
 * height as it is written. It also tracks the unflipped bounds of every point given. Callers build
 * the path with moveTo, lineTo, addRect and addCircle, then hand getBytes to the writer.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfNumber;

/**
 * A path given in top-down coordinates, kept as content-stream path operators (m, l, c, re, h) with
 * y flipped against the height it was made with; ContentStreamWriter.writeBytesWithPaint paints it.
 */
public class PDFPath {
	// Bezier control distance for a quarter circle of radius 1
	private static final float KAPPA = 0.5522847498f;

	private final float height;
	/**
	 * Operators accumulate in call order; nothing here checks that a path starts with moveTo.
	 */
	private final StringBuilder ops = new StringBuilder();
	private RectF bounds;

	/**
	 * @param height the height of the drawing; y is written as height - y
	 */
	public PDFPath(float height) {
		this.height = height;
	}

	/**
	 * The written y is flipped, but bounds use the y as given. With height 792, point(10, 20)
	 * writes "10 772 " and adds (10, 20) to bounds.
	 */
	private void point(float x, float y) {
		ops.append(PdfNumber.format(x)).append(' ').append(PdfNumber.format(height - y)).append(' ');
		if (bounds == null) {
			bounds = new RectF(x, y, x, y);
		} else {
			bounds.union(x, y);
		}
	}

	public void moveTo(float x, float y) {
		point(x, y);
		ops.append("m\n"); //$NON-NLS-1$
	}

	public void lineTo(float x, float y) {
		point(x, y);
		ops.append("l\n"); //$NON-NLS-1$
	}

	private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		point(x1, y1);
		point(x2, y2);
		point(x3, y3);
		ops.append("c\n"); //$NON-NLS-1$
	}

	public void close() {
		// close adds no point, so bounds are unchanged.
		ops.append("h\n"); //$NON-NLS-1$
	}

	/** Adds a closed rectangle with the top-down edges of a RectF. */
	public void addRect(float left, float top, float right, float bottom) {
		moveTo(left, top);
		lineTo(right, top);
		lineTo(right, bottom);
		lineTo(left, bottom);
		close();
	}

	/** Adds a closed circle made of four Bezier curves. */
	public void addCircle(float cx, float cy, float r) {
		float k = r * KAPPA;
		// The path starts at the rightmost point and goes through four quarter arcs. Control
		// points lie within r of the centre, so bounds come out as exactly cx ± r by cy ± r.
		moveTo(cx + r, cy);
		curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
		curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
		curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
		curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
		close();
	}

	/** The bounds of the points given, top-down; empty for an empty path. */
	public RectF getBounds() {
		// A copy is returned, so callers cannot change the tracked bounds.
		return bounds == null ? new RectF() : new RectF(bounds);
	}

	public byte[] getBytes() {
		return ops.toString().getBytes();
	}
}
