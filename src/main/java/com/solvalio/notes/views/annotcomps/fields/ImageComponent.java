package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of an image field.
 */
public class ImageComponent extends WidgetComponent
{
	public ImageComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
