/*
 * Uses the ink dialog unchanged, showing colour, line width and opacity for freehand drawing.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a freehand ink annotation: colour, line width, opacity.
 */
public class FreehandPropsDialog extends InkPropsDialog
{
	public FreehandPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}
}
