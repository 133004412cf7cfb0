/*
 * Keeps a check box's value as a PDF name and keeps each widget's appearance state in step with
 * it. The value is stored as a name object in the PDF and name-encoded in FDF. A widget counts as
 * checked only when the value equals that widget's own on state, found in its normal appearance
 * dictionary. setChecked and refreshWidgets both go through getOnState, so the states named in AP
 * decide which values a widget can show.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.fields.ButtonField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Stack;

/**
 * A check box (FT Btn, neither push-button nor radio flag): its value is the name of the on state
 * of the widget that is checked, or Off. Each widget shows its on state when it has the value as
 * an appearance state, else Off.
 */
public class CheckBoxField extends ValueField implements ButtonField
{
	public static final String OFF = "Off";

	protected CheckBoxField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	protected PdfObject toPdfValue(String value)
	{
		return new PdfName(value);
	}

	@Override
	protected String toFdfValue(String value)
	{
		return PdfName.encode(value);
	}

	@Override
	public String getFieldType()
	{
		return "Btn";
	}

	@Override
	public String getFieldTypeDesc()
	{
		return "CheckBox";
	}

	public boolean isChecked()
	{
		return isValueSet();
	}

	@Override
	protected boolean isValueSet()
	{
		// Off counts as unset, so isChecked is false for Off even when the base class reports a
		// value.
		return super.isValueSet() && !OFF.equals(value);
	}

	/** Checks the widget's on state, or sets Off. */
	public void setChecked(WidgetAnnotation widget, boolean checked) throws PDFException
	{
		setValue(checked ? getOnState(widget) : OFF);
	}

	/** The first appearance state of the widget's normal appearance that is not Off. */
	public static String getOnState(WidgetAnnotation widget) throws PDFException
	{
		PdfDictionary ap = (PdfDictionary) widget.getDict().get("AP");
		PdfObject n = ap == null ? null : ap.get("N");
		// A stream N has no states, so only a state dictionary is searched; with no AP, no N, or
		// only Off, the on state falls back to Yes.
		if (n instanceof PdfDictionary && !(n instanceof com.solvalio.android.pdf.objects.PdfStream))
		{
			for (java.util.Enumeration<String> e = ((PdfDictionary) n).keys(); e.hasMoreElements();)
			{
				String state = e.nextElement();
				if (!OFF.equals(state))
					return state;
			}
		}
		return "Yes";
	}

	@Override
	protected void refreshWidgets() throws PDFException
	{
		for (int i = 0; i < widgets.size(); i++)
		{
			WidgetAnnotation w = (WidgetAnnotation) widgets.get(i);
			// With widgets whose on states are A and B and the value B, the first widget shows Off
			// and the second shows B.
			w.setAppearanceState(value != null && value.equals(getOnState(w)) ? value : OFF);
		}
		super.refreshWidgets();
	}
}
