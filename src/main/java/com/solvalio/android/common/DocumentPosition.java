/*
 * Immutable value giving where a document opens; all four fields are final and set once by the
 * constructor.
 */
package com.solvalio.android.common;

/**
 * A place in a document to open at: a zero-based page index, a point in page coordinates and a
 * zoom (0 or less keeps the fit-width zoom).
 */
public class DocumentPosition
{
	public final int pageIndex;
	public final int x;
	public final int y;
	public final float zoom;

	public DocumentPosition(int pageIndex, int x, int y, float zoom)
	{
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}
}
