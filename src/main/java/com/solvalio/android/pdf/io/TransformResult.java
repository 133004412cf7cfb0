/*
 * Bundles the two values that PdfUtil.transform returns. size may have negative parts, because it
 * is the rotated vector and not a width and height.
 */
package com.solvalio.android.pdf.io;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * The result of rotating a box: the matrix that rotates it into the positive quadrant, and the
 * rotated (width, height) vector.
 */
public class TransformResult {
	public Matrix matrix;
	public PointF size;

	public TransformResult(Matrix matrix, PointF size) {
		this.matrix = matrix;
		this.size = size;
	}
}
