/*
 * Wraps one FormField for a script. The name and value properties read the wrapped field.
 * Assigning value turns the script value into text and writes it into a value or choice field.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.ValueField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object of a form field: event.source and event.target are Fields. Its name is the
 * field's full name and its value the field's value; setting the value sets the field's.
 */
public class Field extends ScriptableObject {
	/**
	 * Null until setField is called, and every property reads it, so a Field must be given its
	 * field before a script sees it.
	 */
	private FormField field;

	public Field() {
	}

	/** Sets the field that this object stands for (one public constructor is left for the script engine). */
	public void setField(FormField field) {
		this.field = field;
	}

	@Override
	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	public FormField getField() {
		return field;
	}

	public String jsGet_name() {
		return field.getFullFieldName();
	}

	public Object jsGet_value() {
		// Value fields are tried before choice fields; any other kind of field reads as null.
		if (field instanceof ValueField)
			return ((ValueField) field).getValue();
		if (field instanceof ChoiceField)
			return ((ChoiceField) field).getValue();
		return null;
	}

	public void jsSet_value(Object value) throws PDFException {
		// Null and undefined clear the value, and other values become their text. A field of any
		// other kind ignores the assignment.
		String v = value == null || value instanceof Undefined ? null : Context.toString(value);
		if (field instanceof ValueField)
			((ValueField) field).setValue(v);
		else if (field instanceof ChoiceField)
			((ChoiceField) field).setValue(v);
	}
}
