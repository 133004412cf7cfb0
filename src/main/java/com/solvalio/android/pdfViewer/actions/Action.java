/*
 * Base of the action types: it only keeps the action dictionary, and each subclass adds the values
 * that its /S type needs.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * An action of a link, annotation or form field, read from its action dictionary (/S type).
 */
public class Action
{
	/**
	 * The action dictionary it was read from; null for actions made in code
	 */
	protected PdfDictionary dict;

	public Action(PdfDictionary dict)
	{
		this.dict = dict;
	}

	public PdfDictionary getDict()
	{
		return dict;
	}
}
