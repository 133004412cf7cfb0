package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a signed signature field.
 */
public class SignedSignatureComponent extends WidgetComponent
{
	public SignedSignatureComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
