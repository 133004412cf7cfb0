/*
 * Ordered strokes, each added empty and then filled through its Vertices, with one change flag for
 * the whole list.
 */
package com.solvalio.android.pdf.annotations;

/**
 * The strokes (gestures) of an ink annotation, each a list of vertices.
 */
public interface GestureList
{
	Vertices addGesture();

	int getGestureCount();

	Vertices getGesture(int index);

	boolean isModified();

	void setModified(boolean modified);
}
