/*
 * Turns off corner resizing, so no handle is drawn and every press moves the icon, and makes every
 * double tap show the note, even on a FreeTextBox.
 */
package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable note: its icon is moved by dragging, keeps its size, and a double tap shows its
 * text.
 */
public class NoteComponent extends ShapeComponent
{
	public NoteComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	protected boolean canResize()
	{
		return false;
	}

	@Override
	public void doubleTap(MotionEvent e)
	{
		showNote();
	}
}
