/*
 * Overrides only the double tap, routing it to showNote, so the note hook or a plain info display
 * shows the contents. Single taps and presses stay ignored.
 */
package com.solvalio.viewer.views.annotcomps.impl;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A note in read-only mode: a double tap shows its text.
 */
public class AreaComponent extends AnnotComponent
{
	public AreaComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void doubleTap(MotionEvent e)
	{
		showNote();
	}
}
