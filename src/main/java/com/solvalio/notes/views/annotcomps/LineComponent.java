package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable line annotation.
 */
public class LineComponent extends ShapeComponent
{
	public LineComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
