/*
 * Static helpers that turn PDF number arrays into floats, normalized rectangles and Android
 * matrices, write matrices back as PDF arrays, and build stroke paints with optional PDF dashing.
 */
package com.solvalio.android.util;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solvalio.android.graphics.PdfDashPathEffect;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * Conversions between PDF arrays and android.graphics matrices, dashes and paints.
 */
public final class GraphicsUtil {

	private GraphicsUtil() {
	}

	/** The numbers of a PDF array, such as a dash array. */
	public static float[] toFloatArray(PdfArray array) throws PDFException {
		float[] values = new float[array.size()];
		for (int i = 0; i < values.length; i++) {
			// Each entry goes through PdfUtil.toFloat, so its rules for non-numbers apply to every
			// element.
			values[i] = PdfUtil.toFloat(array.get(i));
		}
		return values;
	}

	/** The PDF rectangle [x1 y1 x2 y2] normalized: left/top hold the smaller x and y. */
	public static RectF toRectF(PdfArray array) throws PDFException {
		float[] r = toFloatArray(array);
		// Worked: [10 20 0 5] gives left 0, top 5, right 10 and bottom 20, so in PDF's y-up space
		// top is the lower edge. Fewer than four numbers throws ArrayIndexOutOfBoundsException.
		return new RectF(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3]));
	}

	/** The PDF matrix [a b c d e f] as the nine values of Matrix.setValues. */
	public static float[] toMatrixValues(float a, float b, float c, float d, float e, float f) {
		// Android matrices are row-major and map x' = a·x + c·y + e, y' = b·x + d·y + f, so a, c,
		// e form the first row and b, d, f the second.
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}

	/** The matrix of a PDF matrix array (such as a form's or a pattern's Matrix); identity when it is no array. */
	public static Matrix toMatrix(PdfObject array) throws PDFException {
		Matrix m = new Matrix();
		if (array instanceof PdfArray) {
			float[] v = toFloatArray((PdfArray) array);
			// An array of fewer than six numbers throws ArrayIndexOutOfBoundsException; extra
			// entries are ignored.
			m.setValues(toMatrixValues(v[0], v[1], v[2], v[3], v[4], v[5]));
		}
		return m;
	}

	/** Appends the six numbers of the PDF form of the matrix to the array. */
	public static void writeMatrixArray(PdfArray array, Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		// Reads the entries in PDF order a b c d e f, the inverse of toMatrixValues; perspective
		// values are dropped.
		for (int i : new int[] { Matrix.MSCALE_X, Matrix.MSKEW_Y, Matrix.MSKEW_X, Matrix.MSCALE_Y, Matrix.MTRANS_X, Matrix.MTRANS_Y }) {
			array.add(new PdfNumber(v[i]));
		}
	}

	/** An anti-aliased stroke paint of this width. */
	public static Paint createPaint(float width) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(width);
		return p;
	}

	/** A stroke paint of this width dashed as the PDF dash array says (none when empty). */
	public static Paint createPaint(float width, float[] dashes) {
		Paint p = createPaint(width);
		if (dashes != null && dashes.length > 0) {
			// The dash phase is always 0.
			p.setPathEffect(new PdfDashPathEffect(dashes, 0));
		}
		return p;
	}
}
