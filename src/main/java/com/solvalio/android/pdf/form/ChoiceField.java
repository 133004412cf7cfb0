/*
 * Declares what a choice field offers: its combo, editable, multi-select and spell-check flags,
 * parallel lists of display and export options, one or several selected values, and conversion
 * between a display text and its export value. Setting values can throw PDFException.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A choice field (combo box or list box): its options, its selected values and its choice flags.
 */
public interface ChoiceField extends FormField
{
	boolean isCombo();

	boolean isEditable();

	boolean isMultiSelect();

	boolean isSpellCheck();

	String getDefaultValue();

	void setDefaultValue(String defValue);

	Vector getDisplayOptions();

	Vector getExportOptions();

	Vector getValues();

	String getValue();

	void setOptions(Vector exportValues, Vector displayValues);

	void setValue(String value) throws PDFException;

	void setValues(Vector<String> values) throws PDFException;

	String getDisplayValue(String exportValue);

	String getExportValue(String displayValue);
}
