/*
 * Reuses the free text fields without the line width field, and after applying them fits the box
 * to the new text.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.TypewriterAnnotation;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a typewriter annotation: those of a free text box but for the border; its
 * box is fitted to the text.
 */
public class TypewriterPropsDialog extends FreeTextPropsDialog
{
	public TypewriterPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}

	@Override
	protected boolean hasWidth()
	{
		return false;
	}

	@Override
	protected void apply(BaseAnnotation annot)
	{
		// resizeToText runs after super.apply so that the box is sized for the new contents, font
		// and font size.
		super.apply(annot);
		((TypewriterAnnotation) annot).resizeToText();
	}
}
