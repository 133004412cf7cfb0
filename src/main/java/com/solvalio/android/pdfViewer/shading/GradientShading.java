/*
 * Turns an axial or radial shading dictionary into an Android gradient. The constructor samples
 * the shading's function at 256 evenly spaced points across the Domain, converting each output
 * through the colour space into a packed colour. paint then builds a LinearGradient or
 * RadialGradient from those samples and the Coords, clips the canvas to the region the Extend
 * flags allow, and fills the whole clip. PatternFill.fill has already placed the canvas in shading
 * space, so Coords are used as they stand.
 */
package com.solvalio.android.pdfViewer.shading;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;

/**
 * An axial (type 2) or radial (type 3) shading, drawn with an Android gradient whose colours are
 * sampled from the shading's function over its Domain.
 */
public class GradientShading extends PatternFill {

	private static final int STEPS = 256;
	/**
	 * Half-width of the linear clip strip and the length an extended end reaches, in shading space
	 * units.
	 */
	private static final float FAR = 100000;

	private final boolean radial;
	private final float[] coords;
	private final boolean extendStart, extendEnd;
	private final long[] colors = new long[STEPS];
	private final float[] stops = new float[STEPS];

	public GradientShading(PdfDictionary shading, RenderContext rc, AppearanceResources resources, Matrix matrix) throws PDFException {
		// Copied so later changes to the caller's matrix do not move the shading.
		this.matrix = new Matrix(matrix);
		radial = PdfUtil.toInt(shading.getValue("ShadingType")) == 3; //$NON-NLS-1$
		coords = GraphicsUtil.toFloatArray((PdfArray) shading.getValue("Coords")); //$NON-NLS-1$
		float[] domain = floats(shading.getValue("Domain"), new float[] { 0, 1 }); //$NON-NLS-1$
		PdfObject ext = shading.getValue("Extend"); //$NON-NLS-1$
		// Without Extend, or with a non-boolean entry, each end defaults to not extended.
		extendStart = ext instanceof PdfArray && PdfUtil.toBooleanOrDefault(((PdfArray) ext).get(0), false);
		extendEnd = ext instanceof PdfArray && PdfUtil.toBooleanOrDefault(((PdfArray) ext).get(1), false);
		ColorSpace cs = rc.getColorSpaceFactory().createColorSpace(shading.getValue("ColorSpace"), resources, rc); //$NON-NLS-1$
		PdfFunction f = rc.getFunctionFactory().create(shading.getValue("Function")); //$NON-NLS-1$
		for (int i = 0; i < STEPS; i++) {
			stops[i] = i / (float) (STEPS - 1);
			// Sample i sits at stop i/255, for example i = 51 at 0.2. With Domain [2 4] the
			// function is then evaluated at t = 2 + 0.2 × 2 = 2.4.
			colors[i] = Color.pack(cs.toColor(f.evaluate(new float[] { domain[0] + stops[i] * (domain[1] - domain[0]) }, null)));
		}
	}

	private static float[] floats(PdfObject o, float[] dflt) throws PDFException {
		return o instanceof PdfArray ? GraphicsUtil.toFloatArray((PdfArray) o) : dflt;
	}

	@Override
	protected void paint(Canvas canvas, int alpha) {
		Shader shader;
		Path area = new Path();
		if (radial) {
			// CLAMP repeats the end colours beyond the stops; the clips below limit how far that
			// reaches.
			shader = new RadialGradient(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], colors, stops, Shader.TileMode.CLAMP);
			// Only extendEnd is checked here; the clip is a circle around the end centre with the
			// larger of the two radii.
			if (!extendEnd) {
				area.addCircle(coords[3], coords[4], Math.max(coords[2], coords[5]), Path.Direction.CW);
				canvas.clipPath(area);
			}
		} else {
			shader = new LinearGradient(coords[0], coords[1], coords[2], coords[3], colors, stops, Shader.TileMode.CLAMP);
			// Without Extend the shading stops at the lines through the ends, across the axis.
			float dx = coords[2] - coords[0];
			float dy = coords[3] - coords[1];
			float len = (float) Math.hypot(dx, dy);
			// A zero-length axis has no direction, so no clip is set and the clamped gradient
			// fills the whole clip.
			if (len > 0) {
				dx /= len;
				dy /= len;
				float s = extendStart ? FAR : 0;
				float e = extendEnd ? FAR : 0;
				float x0 = coords[0] - dx * s, y0 = coords[1] - dy * s;
				float x1 = coords[2] + dx * e, y1 = coords[3] + dy * e;
				// The four corners lie FAR to either side of the axis, perpendicular to it.
				// Worked: Coords 0 0 10 0 without Extend gives dx = 1, dy = 0 and s = e = 0. The
				// corners are then (0,100000), (10,100000), (10,-100000) and (0,-100000), a strip
				// from x = 0 to x = 10.
				area.moveTo(x0 - dy * FAR, y0 + dx * FAR);
				area.lineTo(x1 - dy * FAR, y1 + dx * FAR);
				area.lineTo(x1 + dy * FAR, y1 - dx * FAR);
				area.lineTo(x0 + dy * FAR, y0 - dx * FAR);
				area.close();
				canvas.clipPath(area);
			}
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setShader(shader);
		p.setAlpha(alpha);
		// drawPaint covers the whole current clip, which fill has already narrowed to the area
		// being painted.
		canvas.drawPaint(p);
	}
}
