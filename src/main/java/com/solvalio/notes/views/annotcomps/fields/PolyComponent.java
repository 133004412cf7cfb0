/*
 * Only turns off corner resizing; moves still go through ShapeComponent.applyDrag, which shifts
 * the annotation's rectangle by the drag distance in page units.
 */
package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable polygon or polyline: dragging moves it with all its vertices. Its shape is set by
 * its vertices, so its corner does not resize it.
 */
public class PolyComponent extends ShapeComponent
{
	public PolyComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	protected boolean canResize()
	{
		return false;
	}
}
