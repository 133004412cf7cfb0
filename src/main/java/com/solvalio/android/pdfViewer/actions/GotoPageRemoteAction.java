/*
 * Keeps the other file's name as given and the target page counted from zero, both fixed when the
 * action is made, beside the action dictionary.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Opens another PDF file at a page (/S /GoToR).
 */
public class GotoPageRemoteAction extends Action
{
	private String fileName;
	private int pageNumber;

	public GotoPageRemoteAction(PdfDictionary dict, String fileName, int pageNumber)
	{
		super(dict);
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @return The zero-based page number
	 */
	public int getPageNumber()
	{
		return pageNumber;
	}
}
