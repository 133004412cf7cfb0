/*
 * Callbacks for one drag gesture; ShapeComponent needs pressed before dragged and released,
 * because pressed records the start point.
 */
package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;

/**
 * A component that the user drags to move its annotation.
 */
public interface AnnotComponentMovable
{
	void pressed(MotionEvent e);

	void dragged(MotionEvent e);

	void released(MotionEvent e);
}
