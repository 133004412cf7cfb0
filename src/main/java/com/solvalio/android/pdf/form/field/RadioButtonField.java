/*
 * Radio-button group field: loading, values and widgets all come from CheckBoxField unchanged, and
 * only the type description it reports differs.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Stack;

/**
 * A group of radio buttons (FT Btn with the radio flag): the value is the on state of the one
 * widget that is chosen; choosing one turns the others Off.
 */
public class RadioButtonField extends CheckBoxField
{
	/**
	 * Mask for getFieldFlags(), bit 14 counted from zero; this class itself never tests it.
	 */
	public static final int NO_TOGGLE_TO_OFF_FLAG = 1 << 14;

	protected RadioButtonField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldTypeDesc()
	{
		return "RadioButton";
	}
}
