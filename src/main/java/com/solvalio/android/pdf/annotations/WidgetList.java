package com.solvalio.android.pdf.annotations;

/**
 * The widget of a list box.
 */
public interface WidgetList extends Widget
{
	/** True when the viewer draws the widget itself rather than its appearance stream. */
	boolean isCustomDrawn();
}
