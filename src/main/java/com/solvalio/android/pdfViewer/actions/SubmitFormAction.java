/*
 * Holds the submit target and the raw /Flags integer; the flag bits are not decoded here, so
 * callers test them themselves.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Submits the form fields to an address (/S /SubmitForm, /F the address, /Flags the format).
 */
public class SubmitFormAction extends Action
{
	private String url;
	private int flags;

	public SubmitFormAction(PdfDictionary dict, String url, int flags)
	{
		super(dict);
		this.url = url;
		this.flags = flags;
	}

	public String getURL()
	{
		return url;
	}

	public int getFlags()
	{
		return flags;
	}
}
