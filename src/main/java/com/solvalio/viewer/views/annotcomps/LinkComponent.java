/*
 * Overrides onDraw with nothing, so a link component draws no frame while keeping the base class's
 * placement and gesture handling.
 */
package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a link: no frame is drawn; the link's actions run when it is tapped.
 */
public class LinkComponent extends AnnotComponent
{
	public LinkComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
	}
}
