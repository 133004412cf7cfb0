package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget.
 */
public class WidgetComponent extends AnnotComponent
{
	public WidgetComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	public WidgetAnnotation getWidget()
	{
		return (WidgetAnnotation) annot;
	}
}
