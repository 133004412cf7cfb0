/*
 * Freehand shape exposing two stroke lists, polylines and gestures, each of which can be appended
 * to.
 */
package com.solvalio.android.pdf.annotations;

/**
 * An ink (freehand) annotation made of gestures.
 */
public interface Ink extends ShapeAnnotation
{
	GestureList getPolylines();

	GestureList getGestures();

	Vertices addPolyline();

	Vertices addGesture();

	void revalidateRectangle();
}
