/*
 * Holder of one located text run with its corner points, enclosing shape and angle. The fields are
 * final, but getCorners hands out the array itself, so its points can still be changed.
 */
package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

/**
 * A piece of text found on a page (a search hit or a selection): its text, its four corners in
 * page space (top left, top right, bottom left, bottom right), the shape around it, its angle in
 * radians, and the page number or index that the finder gives.
 */
public class TextPosition {
	private final String text;
	private final Shape shape;
	private final PointF[] corners;
	private final float angle;
	private final int index;

	public TextPosition(String text, Shape shape, PointF[] corners, float angle) {
		// Used for hits that have no page information.
		this(text, shape, corners, angle, -1);
	}

	public TextPosition(String text, Shape shape, PointF[] corners, float angle, int index) {
		this.text = text;
		this.shape = shape;
		this.corners = corners;
		this.angle = angle;
		this.index = index;
	}

	public String getText() {
		return text;
	}

	public Shape getShape() {
		return shape;
	}

	public PointF[] getCorners() {
		return corners;
	}

	public float getAngle() {
		return angle;
	}

	/** The page number or index given, -1 if none. */
	public int getIndex() {
		return index;
	}
}
