/*
 * Uses the square's dialog unchanged: the fill colour field plus the base colour, line width and
 * opacity fields.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a circle: those of a square (colour, fill, line width, opacity).
 */
public class CirclePropsDialog extends SquarePropsDialog
{
	public CirclePropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}
}
