package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.form.FormField;

/**
 * A form field that is a button (the widget kind is chosen by this type).
 */
public interface ButtonField extends FormField
{
}
