package com.solvalio.android.pdf.annotations;

/**
 * The widget of a text field.
 */
public interface WidgetText extends Widget
{
	int getMaxLength();

	void setMaxLength(int maxLength);

	boolean isMultiLine();

	boolean doNotScroll();

	boolean isCombFormat();

	boolean isPassword();

	double stringWidth(String text);
}
