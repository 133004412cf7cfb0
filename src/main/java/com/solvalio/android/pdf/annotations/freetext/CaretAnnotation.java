/*
 * Represents a caret annotation holding an intent and a size given at construction. It serialises
 * to a bare caret node, and fills a dictionary with its Subtype only.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Caret annotation: marks where text is to be inserted (intent Replace when it goes with a
 * strike-out).
 */
public class CaretAnnotation extends BaseAnnotation
{
	/**
	 * getIntent returns this as passed in, with no check.
	 */
	private String intent;
	/**
	 * This is only stored and returned by getSize; nothing here draws with it.
	 */
	private int size;

	public CaretAnnotation(float pageHeight, String intent, int size)
	{
		super(pageHeight);
		this.intent = intent;
		this.size = size;
	}

	@Override
	public String getSubtype()
	{
		return "Caret"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "Caret"; //$NON-NLS-1$
	}

	@Override
	public String getIntent()
	{
		return intent;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		// The node carries no attributes.
		return new AnnotationStyle("caret"); //$NON-NLS-1$
	}

	protected static void populateCaretDictionary(AnnotationStyle node, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("Caret")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
