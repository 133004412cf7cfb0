/*
 * Drops the line width field and adds a contents field, which apply writes after the shared
 * properties.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a note: colour, opacity and its text; it has no line width.
 */
public class AreaPropsDialog extends AnnotationPropsDialog
{
	public AreaPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}

	/**
	 * Has no initializer because addFields assigns it inside the base constructor, and an
	 * initializer would run afterwards and reset it to null.
	 */
	private EditText etText;

	@Override
	protected boolean hasWidth()
	{
		return false;
	}

	@Override
	protected void addFields(BaseAnnotation annot)
	{
		etText = addField("text", annot.getContents()); //$NON-NLS-1$
	}

	@Override
	protected void apply(BaseAnnotation annot)
	{
		super.apply(annot);
		// Stored as typed, not trimmed, and only after super.apply has parsed the other fields
		// without error.
		annot.setContents(etText.getText().toString());
	}
}
