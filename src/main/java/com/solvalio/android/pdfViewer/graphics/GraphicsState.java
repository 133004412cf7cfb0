/*
 * Mutable graphics state for a content stream. Saving the state means calling copy(), which gives
 * an independent snapshot that can be restored later. Matrices, paints and the text clip are
 * duplicated in the copy, while the font, colour spaces and soft mask are shared. The text clip
 * grows through addClipPath and is dropped with clearClip.
 */
package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.graphics.SoftMask;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.GrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.Font;

/**
 * The graphics state of a content stream: transformation, text state, colour spaces, fill and
 * stroke paints (with line style and alpha), the soft mask and the clip that text collects.
 */
public class GraphicsState {

	/** Current transformation matrix, user space to the space the drawing started in. */
	public Matrix ctm = new Matrix();
	/**
	 * Text matrix, kept apart from the CTM.
	 */
	public Matrix textMatrix = new Matrix();
	public Font font;
	/**
	 * The start of the current text line and the current text position.
	 */
	public double lineX, lineY, textX, textY;
	public double leading, charSpacing, wordSpacing, textRise;
	/**
	 * 1 means 100% horizontal scaling.
	 */
	public double horizontalScaling = 1;
	/**
	 * Text render mode 0..7; modes 4 and above add glyphs to the clip.
	 */
	public int renderMode;
	/** "W" or "W*" while a clip is pending for the current path, else null. */
	public String clipRule;
	public ColorSpace fillColorSpace = GrayColorSpace.getInstance();
	public ColorSpace strokeColorSpace = GrayColorSpace.getInstance();
	/** Opacity (0..255) that constant alpha is relative to in inline mode. */
	public int baseStrokeAlpha = 255, baseFillAlpha = 255;

	private GraphicsPaint fillPaint;
	private GraphicsPaint strokePaint;
	private SoftMask softMask;
	private Path clipPath;

	/**
	 * @param antiAlias Whether paths and text are drawn anti-aliased.
	 */
	public GraphicsState(boolean antiAlias) {
		fillPaint = new GraphicsPaint(Paint.Style.FILL, antiAlias);
		strokePaint = new GraphicsPaint(Paint.Style.STROKE, antiAlias);
		// Default line width is 1.
		strokePaint.setStrokeWidth(1);
	}

	/** A copy to restore later; the matrices, paints and clip path are copied, not shared. */
	public GraphicsState copy() {
		// The anti-alias setting is taken from the fill paint. The paints that constructor creates
		// are replaced below.
		GraphicsState s = new GraphicsState(fillPaint.isAntiAlias());
		s.ctm = new Matrix(ctm);
		s.textMatrix = new Matrix(textMatrix);
		// Font and colour spaces are shared with the copy, not duplicated.
		s.font = font;
		s.lineX = lineX;
		s.lineY = lineY;
		s.textX = textX;
		s.textY = textY;
		s.leading = leading;
		s.charSpacing = charSpacing;
		s.wordSpacing = wordSpacing;
		s.textRise = textRise;
		s.horizontalScaling = horizontalScaling;
		s.renderMode = renderMode;
		s.clipRule = clipRule;
		s.fillColorSpace = fillColorSpace;
		s.strokeColorSpace = strokeColorSpace;
		s.baseStrokeAlpha = baseStrokeAlpha;
		s.baseFillAlpha = baseFillAlpha;
		// The new paints still refer to the same overlay objects as the originals.
		s.fillPaint = new GraphicsPaint(fillPaint);
		s.strokePaint = new GraphicsPaint(strokePaint);
		s.softMask = softMask;
		// The clip path is duplicated, so glyphs added after a save do not change the restored
		// state.
		s.clipPath = clipPath != null ? new Path(clipPath) : null;
		return s;
	}

	public GraphicsPaint getFillPaint() {
		return fillPaint;
	}

	public GraphicsPaint getStrokePaint() {
		return strokePaint;
	}

	/** A pattern paint that fills in place of the fill colour, or null for the colour. */
	public void setFillPaintOverlay(ShadingPaint overlay) {
		// Changes only this state's current fill paint. A copy made earlier keeps its own paint.
		fillPaint.setOverlay(overlay);
	}

	public void setStrokePaintOverlay(ShadingPaint overlay) {
		strokePaint.setOverlay(overlay);
	}

	public int getFillAlpha() {
		// Reads the fill paint's alpha, in the range 0..255.
		return fillPaint.getAlpha();
	}

	public int getStrokeAlpha() {
		return strokePaint.getAlpha();
	}

	public SoftMask getSoftMask() {
		return softMask;
	}

	public void setSoftMask(SoftMask softMask) {
		this.softMask = softMask;
	}

	/** Whether the text render mode (4..7) adds text to the clip. */
	public boolean isTextClipping() {
		return renderMode >= 4;
	}

	/** The clip collected from text since the text object began, or null. */
	public Path getClipPath() {
		return clipPath;
	}

	/** Adds glyph outlines (in the space the clip is applied in) to the text clip. */
	public void addClipPath(Path path) {
		if (clipPath == null) {
			// Created lazily, so null means no text clip has been collected.
			clipPath = new Path();
		}
		clipPath.addPath(path);
	}

	public void clearClip() {
		// After this, the next addClipPath starts a new path.
		clipPath = null;
	}
}
