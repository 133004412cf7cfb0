/*
 * Combo box choice field that adds only a constructor passing every argument on to ChoiceFormField
 * and the type description Combo. Options, values and appearances all come from ChoiceFormField.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Stack;

/**
 * The field of a combo box (FT Ch with the combo flag): a drop-down list, editable when the edit flag is set.
 */
public class ComboField extends ChoiceFormField {

	/**
	 * Protected, so only code in this package or a subclass can create one.
	 */
	protected ComboField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources, RenderContext rc, int layoutFlags, int fieldFlags,
			Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, rc, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldTypeDesc() {
		return "Combo"; //$NON-NLS-1$
	}
}
