/*
 * Free text variant that can resize its rectangle to fit its text.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A typewriter free text annotation, sized to its text.
 */
public interface TypeWriter extends FreeText
{
	void resizeToText();
}
