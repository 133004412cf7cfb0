package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable rubber stamp.
 */
public class AnnotComponentStamp extends ShapeComponent
{
	public AnnotComponentStamp(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
