/*
 * Chooses the PatternFill class for a shading or pattern dictionary. Axial and radial shadings
 * become GradientShading and other shading types give null. Any pattern that is not PatternType 2
 * is built as a TilingPattern from its stream, and a shading pattern passes its own Matrix on to
 * the shading it holds.
 */
package com.solvalio.android.pdfViewer.shading;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Makes PatternFills from shading dictionaries (for sh and shading patterns) and from pattern
 * dictionaries (for scn).
 */
public class ShadingFactory {

	/**
	 * The shading, or null for a type that is not drawn (function-based and mesh shadings).
	 *
	 * @param matrix Maps shading space to the page's default space (the ctm for sh).
	 */
	public static PatternFill createShading(PdfDictionary shading, RenderContext rc, AppearanceResources resources, Matrix matrix) throws PDFException {
		int type = PdfUtil.toInt(shading.getValue("ShadingType")); //$NON-NLS-1$
		// Worked: ShadingType 1, 4 or 6 returns null, so callers must check for null before
		// filling.
		if (type != 2 && type != 3) {
			return null;
		}
		return new GradientShading(shading, rc, resources, matrix);
	}

	/** The tiling or shading pattern, or null when its shading is not drawn. */
	public PatternFill createPattern(PdfDictionary pattern, RenderContext rc, AppearanceResources resources) throws PDFException {
		// A missing Matrix gives the identity.
		Matrix matrix = GraphicsUtil.toMatrix(pattern.getValue("Matrix")); //$NON-NLS-1$
		if (PdfUtil.toInt(pattern.getValue("PatternType")) == 2) { //$NON-NLS-1$
			return createShading((PdfDictionary) pattern.getValue("Shading"), rc, resources, matrix); //$NON-NLS-1$
		}
		// Every type other than 2 lands here, and the pattern must be a stream for the cast to
		// succeed.
		return new TilingPattern((PdfStream) pattern, rc, resources, matrix);
	}
}
