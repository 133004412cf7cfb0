package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable callout text box.
 */
public class CalloutComponent extends ShapeComponent
{
	public CalloutComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
