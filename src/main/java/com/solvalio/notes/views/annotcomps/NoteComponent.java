package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable note: moved by dragging; a double tap shows its text.
 */
public class NoteComponent extends ShapeComponent
{
	public NoteComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void doubleTap(MotionEvent e)
	{
		showNote();
	}
}
