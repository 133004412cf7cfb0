/*
 * Keeps the name of the file a launch action opens, unchanged, beside its action dictionary.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Opens a file (/S /Launch).
 */
public class LaunchAction extends Action
{
	private String fileName;

	public LaunchAction(PdfDictionary dict, String fileName)
	{
		super(dict);
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
