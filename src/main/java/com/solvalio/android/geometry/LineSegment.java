/*
 * Holds two endpoints, and offers a static test for whether two segments meet. The test compares
 * orientation signs and falls back to a bounding-box check for touching and collinear cases.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

/**
 * A segment from a start point to an end point (e.g. a text run's baseline in page space).
 */
public class LineSegment {
	private final PointF start;
	private final PointF end;

	public LineSegment(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}

	/** True where the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) meet. */
	public static boolean intersects(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		// d1 and d2 tell which side of segment 3-4 each end of segment 1-2 lies on, as -1, 0 or 1;
		// d3 and d4 do the reverse.
		double d1 = side(x3, y3, x4, y4, x1, y1), d2 = side(x3, y3, x4, y4, x2, y2);
		double d3 = side(x1, y1, x2, y2, x3, y3), d4 = side(x1, y1, x2, y2, x4, y4);
		// Opposite signs on both pairs mean a proper crossing: e.g. (0,0)-(2,2) against
		// (0,2)-(2,0) gives d1*d2 = -1 and d3*d4 = -1.
		if (d1 * d2 < 0 && d3 * d4 < 0)
			return true;
		// A zero sign means an endpoint is collinear with the other segment; it counts only if it
		// lies inside that segment's box, so touching ends and overlapping collinear segments both
		// meet.
		return d1 == 0 && within(x3, y3, x4, y4, x1, y1) || d2 == 0 && within(x3, y3, x4, y4, x2, y2)
				|| d3 == 0 && within(x1, y1, x2, y2, x3, y3) || d4 == 0 && within(x1, y1, x2, y2, x4, y4);
	}

	private static double side(double ax, double ay, double bx, double by, double px, double py) {
		// Sign of the cross product of (b-a) and (p-a): one sign on each side of the line through
		// a and b, zero on it.
		return Math.signum((bx - ax) * (py - ay) - (by - ay) * (px - ax));
	}

	private static boolean within(double ax, double ay, double bx, double by, double px, double py) {
		// Inclusive box test, used only once p is known to be collinear with a and b.
		return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
	}
}
