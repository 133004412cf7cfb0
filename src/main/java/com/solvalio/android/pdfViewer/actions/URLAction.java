/*
 * Keeps the web address of a URI action as a string, beside the action dictionary it came from.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Opens a web address (/S /URI).
 */
public class URLAction extends Action
{
	private String url;

	public URLAction(PdfDictionary dict, String url)
	{
		super(dict);
		this.url = url;
	}

	public String getURL()
	{
		return url;
	}
}
