/*
 * Text field widget with a length limit, layout modes and text width measurement.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A text field widget.
 */
public interface WidgetText extends Widget
{
	int getMaxLength();

	void setMaxLength(int maxLength);

	boolean isMultiLine();

	boolean doNotScroll();

	boolean isCombFormat();

	boolean isPassword();

	double stringWidth(String value);
}
