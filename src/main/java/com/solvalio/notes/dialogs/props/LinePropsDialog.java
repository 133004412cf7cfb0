package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a line.
 */
public class LinePropsDialog extends AnnotationPropsDialog
{
	public LinePropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}
}
