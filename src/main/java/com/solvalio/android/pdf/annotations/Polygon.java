/*
 * Closed shape exposing its vertex list, a border effect given as a style name and an intensity,
 * and an intent.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A polygon annotation (plain, area measurement or cloud).
 */
public interface Polygon extends ShapeAnnotation
{
	Vertices getVertices();

	void setBorderEffect(String style, int intensity);

	String getIntent();

	boolean isIntentDimension();

	void revalidateRectangle();
}
