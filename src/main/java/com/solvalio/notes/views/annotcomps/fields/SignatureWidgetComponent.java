package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of an unsigned signature field.
 */
public class SignatureWidgetComponent extends WidgetComponent
{
	public SignatureWidgetComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
