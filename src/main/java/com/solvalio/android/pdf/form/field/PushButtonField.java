/*
 * Push-button form field: it keeps CheckBoxField's loading and widgets but switches off the three
 * value paths. Setting a value, writing the FDF body and building submit data all do nothing for
 * it.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.form.fields.ButtonField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * A push button (FT Btn with the push-button flag): it has no value; it only starts its actions.
 */
public class PushButtonField extends CheckBoxField
{
	protected PushButtonField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldTypeDesc()
	{
		return "PushButton";
	}

	/**
	 * Empty, so a value given to this field is dropped and its dictionary is left as it is.
	 */
	@Override
	protected void applyValue(Object value)
	{
	}

	/**
	 * Writes no body, not even /V, into FDF output.
	 */
	@Override
	protected void writeBody(OutputWriter out)
	{
	}

	/**
	 * Appends nothing, not even the field name, to submit data.
	 */
	@Override
	protected void appendTo(StringBuffer sb, boolean includeNulls) throws UnsupportedEncodingException
	{
	}
}
