/*
 * Adds no state or behaviour to WidgetAnnotation; only its type sets it apart from other widgets.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.form.field.BaseFormField;

/**
 * Widget of a field that shows an image (its appearance) rather than a value the user types or
 * picks; the viewer gives it an image component.
 */
public class ImageAnnotation extends WidgetAnnotation
{
	public ImageAnnotation(float pageHeight, BaseFormField field)
	{
		super(pageHeight, field);
	}
}
