package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable text markup (highlight, underline, strike-out).
 */
public class MarkupComponent extends ShapeComponent
{
	public MarkupComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
