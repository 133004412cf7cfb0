package com.solvalio.android.pdf.annotations;

/**
 * A combo box field widget.
 */
public interface WidgetCombo extends Widget
{
}
