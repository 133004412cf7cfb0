/*
 * Pop-up annotation with the fixed subtype Popup. Its only saved state is whether it is open,
 * carried to and from the node as a yes or no attribute.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Pop-up window of a markup annotation, holding its text; it draws nothing itself.
 */
public class Popup extends BaseAnnotation
{
	public Popup(float pageHeight)
	{
		super(pageHeight);
	}

	@Override
	public String getSubtype()
	{
		return "Popup"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "Popup"; //$NON-NLS-1$
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		AnnotationStyle node = new AnnotationStyle("popup"); //$NON-NLS-1$
		// The result is yes only when an Open entry exists and prints as true; a missing or false
		// entry gives no.
		node.setAttribute("open", getDict().lookup("Open") != null && "true".equals(getDict().lookup("Open").toString()) ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return node;
	}

	protected static void populatePopupDictionary(AnnotationStyle node, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("Popup")); //$NON-NLS-1$ //$NON-NLS-2$
		// Anything but exactly yes, including a missing attribute, writes Open false.
		dict.put("Open", new PdfBoolean("yes".equals(node.getAttribute("open")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
