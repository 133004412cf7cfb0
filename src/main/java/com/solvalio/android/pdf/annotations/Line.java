/*
 * Two-point shape whose coordinates are set one at a time. Its end styles are set by name but read
 * back as ints, and its intent has arrow and dimension tests.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A line annotation with two end points, line endings and an intent (arrow, dimension).
 */
public interface Line extends ShapeAnnotation
{
	float getX1();

	float getY1();

	float getX2();

	float getY2();

	void setX1(float x);

	void setY1(float y);

	void setX2(float x);

	void setY2(float y);

	int getLineStartStyle();

	int getLineEndStyle();

	void setLineStartStyle(String style);

	void setLineEndStyle(String style);

	String getIntent();

	boolean isIntentArrow();

	boolean isIntentDimension();

	void revalidateRectangle();

	void setHasFillColor(boolean hasFill);

	boolean hasFillColor();
}
