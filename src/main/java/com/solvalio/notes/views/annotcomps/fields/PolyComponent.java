package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable polygon or polyline, moved by dragging.
 */
public class PolyComponent extends ShapeComponent
{
	public PolyComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
