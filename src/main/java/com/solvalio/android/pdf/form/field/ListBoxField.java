/*
 * List box choice field that marks itself as a ListField. It adds only a constructor passing every
 * argument on to ChoiceFormField and the type description List. Options, selection and appearance
 * all come from ChoiceFormField.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.fields.ListField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Stack;

/**
 * The field of a list box (FT Ch without the combo flag), with one or, when the multi-select flag is set, several selected options.
 */
public class ListBoxField extends ChoiceFormField implements ListField {

	/**
	 * Protected, so only code in this package or a subclass can create one.
	 */
	protected ListBoxField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources, RenderContext rc, int layoutFlags, int fieldFlags,
			Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, rc, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldTypeDesc() {
		return "List"; //$NON-NLS-1$
	}
}
