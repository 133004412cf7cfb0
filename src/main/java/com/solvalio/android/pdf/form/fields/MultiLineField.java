/*
 * Lets callers ask whether a field's text may wrap over several lines.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.form.FormField;

/**
 * A form field whose text may run over several lines.
 */
public interface MultiLineField extends FormField
{
	boolean isMultiLine();
}
