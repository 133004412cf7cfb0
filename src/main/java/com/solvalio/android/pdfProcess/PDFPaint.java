/*
 * Holds the settings ContentStreamWriter needs to paint a path: fill and stroke colours, stroke
 * width, dash pattern, blend mode and painting style. A fresh paint fills in opaque black with a
 * 1-point solid stroke and normal blending. The copy constructor lets a caller change one setting
 * without touching the source paint.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Color;

/**
 * How ContentStreamWriter paints a path: fill and stroke colours (ARGB; alpha goes out through an
 * ExtGState), stroke width, dash pattern, blend mode and whether the path is stroked, filled or both.
 */
public class PDFPaint {
	public enum Style {
		STROKE, FILL, FILLANDSTROKE
	}

	/** Blend modes; null is the normal mode. */
	public enum Composite {
		MULTIPLY
	}

	private int fillColor = Color.BLACK;
	private int strokeColor = Color.BLACK;
	private float strokeWidth = 1;
	private float[] dashPattern;
	private float dashPhase;
	private Composite composite;
	private Style style = Style.FILL;

	public PDFPaint() {
	}

	public PDFPaint(PDFPaint paint) {
		fillColor = paint.fillColor;
		strokeColor = paint.strokeColor;
		strokeWidth = paint.strokeWidth;
		// The dash array itself is shared, not copied, so changing its elements through either
		// paint changes both.
		dashPattern = paint.dashPattern;
		dashPhase = paint.dashPhase;
		composite = paint.composite;
		style = paint.style;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/** The dash intervals, on and off lengths; null for a solid line. */
	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	/**
	 * Intervals and phase are set together, so a pattern never keeps the phase of an earlier one.
	 */
	public void setDashStyle(float[] intervals, float phase) {
		dashPattern = intervals;
		dashPhase = phase;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}
}
