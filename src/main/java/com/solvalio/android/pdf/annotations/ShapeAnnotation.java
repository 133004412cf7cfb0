/*
 * Adds an interior colour, held as an int, to the base annotation contract.
 */
package com.solvalio.android.pdf.annotations;

/**
 * An annotation drawn as a shape with an interior (fill) colour.
 */
public interface ShapeAnnotation extends Annotation
{
	int getInternalColor();

	void setInternalColor(int color);
}
