/*
 * Form widget contract that links the widget to its FormField. It exposes the appearance state,
 * background and border colours, caption, highlight mode and horizontal text alignment, plus two
 * edit checks.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;

/**
 * A form field widget annotation.
 */
public interface Widget extends Annotation
{
	boolean canEdit();

	boolean isEditable();

	FormField getField();

	void setField(FormField field);

	String getAppearanceState();

	void setAppearanceState(String state);

	int getBackground();

	void setBackground(int color);

	int getBorderColor();

	void setBorderColor(int color);

	String getCaption();

	void setCaption(String caption);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getHorzTextAlign();
}
