/*
 * Extends AnnotComponent rather than ShapeComponent, so it implements none of the drag callbacks;
 * AnnotComponentHideable is the only type it adds.
 */
package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * An editable text markup (highlight, underline, strike-out). It stays on the text it marks, so
 * it is not moved; its menu gives its properties, delete and copy.
 */
public class MarkupComponent extends AnnotComponent implements AnnotComponentHideable
{
	public MarkupComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}
}
