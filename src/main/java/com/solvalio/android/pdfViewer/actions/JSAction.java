/*
 * Holds the script text of a JavaScript action; the action dictionary stays available through
 * getDict.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Runs a JavaScript (/S /JavaScript).
 */
public class JSAction extends Action
{
	private String script;

	public JSAction(PdfDictionary dict, String script)
	{
		super(dict);
		this.script = script;
	}

	public String getScript()
	{
		return script;
	}
}
