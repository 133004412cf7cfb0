/*
 * Text box contract covering alignment on both axes, the font set by name and read back as a
 * Typeface, text and border colours, size, rotation, intent, and whether the interior is filled.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Typeface;

/**
 * A free text (text box) annotation.
 */
public interface FreeText extends ShapeAnnotation
{
	int getAlignHorizontal();

	void setAlignHorizontal(int align);

	int getAlignVertical();

	void setAlignVertical(int align);

	Typeface getFont();

	String getFontName();

	/**
	 * Set by name, while getFont returns the resolved Typeface.
	 */
	void setFont(String fontName);

	int getTextColor();

	void setTextColor(int color);

	float getFontSize();

	void setFontSize(float size);

	int getBorderColor();

	void setBorderColor(int color);

	int getRotation();

	void setRotation(int rotation);

	String getIntent();

	void setIntent(String intent);

	void setHasFillColor(boolean hasFill);

	boolean hasFillColor();
}
