/*
 * Adds two text fields for the start and end styles of a LineAnnotation, filled with their current
 * names. Both addFields and apply cast the annotation to that type.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LineAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a line: colour, line width, opacity and the styles of its two ends (None,
 * Square, Circle, Diamond, OpenArrow, ClosedArrow, Butt, ROpenArrow, RClosedArrow, Slash).
 */
public class LinePropsDialog extends AnnotationPropsDialog
{
	public LinePropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}

	/**
	 * No initializers, because addFields sets these fields inside the base constructor.
	 */
	private EditText etStart;
	private EditText etEnd;

	@Override
	protected void addFields(BaseAnnotation annot)
	{
		etStart = addField("linestart", ((LineAnnotation) annot).getLineStartName()); //$NON-NLS-1$
		etEnd = addField("lineend", ((LineAnnotation) annot).getLineEndName()); //$NON-NLS-1$
	}

	@Override
	protected void apply(BaseAnnotation annot)
	{
		// The styles are set after the shared properties. They are trimmed but not checked here,
		// so any name goes to setLineStartStyle and setLineEndStyle as typed.
		super.apply(annot);
		((LineAnnotation) annot).setLineStartStyle(text(etStart));
		((LineAnnotation) annot).setLineEndStyle(text(etEnd));
	}
}
