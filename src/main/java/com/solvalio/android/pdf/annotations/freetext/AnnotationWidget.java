/*
 * Adds no state or behaviour to WidgetAnnotation; it only sets apart the widgets below it, here
 * ButtonWidget and ListBoxWidget, passing page height and field straight to the base constructor.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.form.field.BaseFormField;

/**
 * A widget that the viewer edits through its generic widget component (buttons, combo boxes,
 * list boxes), as against text fields and signatures, which have their own.
 */
public abstract class AnnotationWidget extends WidgetAnnotation {

	public AnnotationWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}
}
