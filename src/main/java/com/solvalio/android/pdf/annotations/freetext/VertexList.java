/*
 * Keeps vertices in insertion order. addVertex sets the modified flag, and whoever writes the list
 * clears it through setModified.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * The vertices of a polygon, polyline or ink gesture. It starts modified, so that a new list is
 * written to the dictionary.
 */
public class VertexList implements Vertices
{
	private Vector<PointF> points = new Vector<PointF>();
	private boolean modified = true;

	public VertexList()
	{
	}

	public VertexList(Vector points)
	{
		// Only references are copied, so the PointF objects are shared with the caller.
		this.points.addAll(points);
	}

	@Override
	public void addVertex(float x, float y)
	{
		points.add(new PointF(x, y));
		modified = true;
	}

	@Override
	public int getVertexCount()
	{
		return points.size();
	}

	@Override
	public PointF getVertex(int index)
	{
		// Changing the returned point does not set the modified flag.
		return points.get(index);
	}

	@Override
	public boolean isModified()
	{
		return modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
