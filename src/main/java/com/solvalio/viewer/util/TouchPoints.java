/*
 * Copies the coordinates of the first two pointers of a MotionEvent into fixed arrays, so pinch
 * code can always read indexes 0 and 1.
 */
package com.solvalio.viewer.util;

import android.view.MotionEvent;

/**
 * The positions of the first two pointers of a touch event (one pointer gives the same point twice).
 */
public class TouchPoints
{
	private final float[] xs = new float[2];
	private final float[] ys = new float[2];

	public static TouchPoints fromEvent(MotionEvent e)
	{
		TouchPoints tp = new TouchPoints();
		for (int i = 0; i < 2; i++)
		{
			// Caps the pointer index at the last pointer. With one pointer, i = 1 reads pointer
			// min(1, 0) = 0, so both entries hold the same point.
			int p = Math.min(i, e.getPointerCount() - 1);
			tp.xs[i] = e.getX(p);
			tp.ys[i] = e.getY(p);
		}
		return tp;
	}

	public float getX(int i)
	{
		return xs[i];
	}

	public float getY(int i)
	{
		return ys[i];
	}
}
