/*
 * Overlay paint for pattern colours. Instead of drawing with a Paint colour, it passes the area to
 * RenderTarget.fillPattern along with the pattern, the CTM and the alpha.
 */
package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdf.content.RenderTarget;
import com.solvalio.android.pdfViewer.shading.PatternFill;

/**
 * The overlay paint of a pattern colour: fills (or strokes) a path with the pattern.
 */
public class ShadingPaint extends GraphicsPaint {

	private final PatternFill fill;

	public ShadingPaint(PatternFill fill) {
		// GraphicsPaint.apply overwrites this style and the stroke width before each call.
		super(Style.FILL, true);
		this.fill = fill;
	}

	@Override
	public void apply(Path path, RenderTarget target, Matrix ctm, int alpha) {
		Path area = path;
		if (getStyle() == Style.STROKE) {
			area = new Path();
			// getFillPath converts the stroke into its outline, using the width copied in, so the
			// pattern fills that outline.
			getFillPath(path, area);
		}
		target.fillPattern(area, fill, ctm, alpha);
	}
}
