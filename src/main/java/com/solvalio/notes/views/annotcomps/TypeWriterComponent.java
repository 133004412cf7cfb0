/*
 * Turns off corner resizing. When text is edited, it stores the text first through
 * ShapeComponent.setText and then calls resizeToText, so the change reported afterwards already
 * includes the refitted box.
 */
package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.TypewriterAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable typewriter annotation: moved by dragging; its box follows its text, so a double
 * tap edits the text and the box is fitted to it.
 */
public class TypeWriterComponent extends ShapeComponent
{
	public TypeWriterComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	protected boolean canResize()
	{
		return false;
	}

	@Override
	protected void setText(String text)
	{
		super.setText(text);
		((TypewriterAnnotation) annot).resizeToText();
	}
}
