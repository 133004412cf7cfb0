package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.Font;

/**
 * The graphics state of a content stream (the text members that fonts draw with).
 */
public class GraphicsState {
	public Matrix ctm = new Matrix();
	public Matrix textMatrix = new Matrix();
	public Font font;
	public double lineX, lineY, textX, textY, leading, charSpacing, wordSpacing, textRise;
	public double horizontalScaling = 1;
	public int renderMode;
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Path clipPath;

	public GraphicsState(boolean antiAlias) {
		fillPaint.setAntiAlias(antiAlias);
		strokePaint.setAntiAlias(antiAlias);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	/** True in the text render modes that add to the clip (4 to 7). */
	public boolean isTextClipping() {
		return renderMode >= 4;
	}

	public Path getClipPath() {
		return clipPath;
	}

	public void clearClip() {
		clipPath = null;
	}

	/** Adds glyph outlines (in the coordinates of the path painting) to the text clip. */
	public void addClipPath(Path path) {
		if (clipPath == null)
			clipPath = new Path();
		clipPath.addPath(path);
	}
}
