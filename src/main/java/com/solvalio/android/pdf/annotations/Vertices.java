/*
 * Growable point list with indexed read access and a modified flag that callers set and clear.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

/**
 * A list of points (a polyline or polygon outline) that remembers whether it was changed.
 */
public interface Vertices
{
	void addVertex(float x, float y);

	int getVertexCount();

	PointF getVertex(int index);

	boolean isModified();

	void setModified(boolean modified);
}
