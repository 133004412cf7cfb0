/*
 * Overrides the tap with an empty method, so WidgetComponent's field editing never runs for image
 * widgets and no value changes here.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of an image widget: it holds no value to edit, so a tap only runs its actions
 * (the touch handler does that).
 */
public class ImageComponent extends WidgetComponent
{
	public ImageComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e)
	{
	}
}
