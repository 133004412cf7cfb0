/*
 * Static Euclidean distance between two points, given either as PointF objects or as raw
 * coordinates.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

/**
 * Plane geometry helpers.
 */
public final class GeometryUtil {

	private GeometryUtil() {
	}

	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		// hypot avoids overflow when squaring large differences; e.g. (0,0) to (3,4) gives 5.
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
}
