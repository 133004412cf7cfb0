/*
 * List box widget that reports whether it is custom drawn.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A list box field widget.
 */
public interface WidgetList extends Widget
{
	boolean isCustomDrawn();
}
