/*
 * Carries nothing beyond its action dictionary; a reset needs no extra values.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Resets the form fields (/S /ResetForm).
 */
public class ResetForm extends Action
{
	public ResetForm(PdfDictionary dict)
	{
		super(dict);
	}
}
