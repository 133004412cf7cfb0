package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable typewriter annotation.
 */
public class TypeWriterComponent extends ShapeComponent
{
	public TypeWriterComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
