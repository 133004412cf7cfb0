package com.solvalio.android.pdf.annotations.freetext;

/**
 * Free text annotation with a callout line (intent FreeTextCallout; the line is the CL entry).
 */
public class CalloutTextBox extends FreeTextBox
{
	public CalloutTextBox(float pageHeight)
	{
		super(pageHeight);
		setIntent("FreeTextCallout"); //$NON-NLS-1$
	}
}
