/*
 * Declares what every field in the form tree offers: its partial and full names, its user,
 * alternate and mapping names, the NoExport, ReadOnly and Required flags with a setter for all
 * field flags at once, print and hidden visibility, child fields and widgets, reset and trigger
 * actions. ChoiceField and SignatureField extend it, and AcroForm returns instances of it by full
 * name.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Vector;

/**
 * A field of a document's interactive form: its name, flags, kids, widgets and trigger actions.
 */
public interface FormField
{
	Vector getKids();

	Vector getWidgets();

	String getFieldName();

	void setFieldName(String name);

	String getFullFieldName();

	String getUserName();

	void setUserName(String tu);

	String getAltFieldName();

	void setAltFieldName(String name);

	String getMapFieldName();

	void setMapFieldName(String mapfield);

	boolean isNoExport();

	void setNoExport(boolean noExport);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	boolean isRequired();

	void setRequired(boolean required);

	void setFieldFlags(int fieldFlags);

	void reset() throws PDFException;

	void setPrintable(boolean printable);

	void setHidden(boolean hidden);

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions triggerActions);

	/** A short name of the kind of field ("Text", "Combo", "Container", ...). */
	String getFieldTypeDesc();

	/** True when the field holds no value. */
	boolean isEmpty();
}
