/*
 * Lets callers ask whether a text field lays its characters out in comb cells.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.form.FormField;

/**
 * A text form field; a comb field spreads its characters over MaxLen equal cells.
 */
public interface TextFormField extends FormField
{
	boolean isComb();
}
