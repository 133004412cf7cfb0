package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;

/**
 * A widget annotation: the on-page part of a form field, with its appearance state, its
 * appearance characteristics (MK) and its highlight mode.
 */
public interface Widget
{
	boolean canEdit();

	String getAppearanceState();

	void setAppearanceState(String state);

	int getBackground();

	void setBackground(int color);

	String getCaption();

	void setCaption(String caption);

	int getBorderColor();

	void setBorderColor(int color);

	int getHighlightMode();

	void setHighlightMode(int mode);

	FormField getField();

	void setField(FormField field);

	boolean isEditable();

	int getHorzTextAlign();
}
