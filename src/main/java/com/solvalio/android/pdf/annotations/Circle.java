/*
 * Ellipse shape that can be drawn with or without its interior colour.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A circle (ellipse) annotation.
 */
public interface Circle extends ShapeAnnotation
{
	void setHasFillColor(boolean hasFill);

	boolean hasFillColor();
}
