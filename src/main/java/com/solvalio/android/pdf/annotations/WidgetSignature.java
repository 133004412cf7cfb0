/*
 * Signature widget that reports whether it is custom drawn.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A signature field widget.
 */
public interface WidgetSignature extends Widget
{
	boolean isCustomDrawn();
}
