package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.xml.AnnotationStyle;

import java.util.Vector;

/**
 * Polyline annotation: a polygon left open (Subtype PolyLine).
 */
public class PolylineAnnotation extends PolygonAnnotation
{
	public PolylineAnnotation(float pageHeight, String intent)
	{
		super(pageHeight, intent);
		setClosed(false);
	}

	public PolylineAnnotation(String pageText, Vector v, String intent)
	{
		super(pageText, v, intent);
		setClosed(false);
	}

	@Override
	public String getSubtype()
	{
		return "PolyLine"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "Polyline"; //$NON-NLS-1$
	}

	protected static void populatePolyLineDictionary(AnnotationStyle node, PdfDictionary dict) throws PDFException
	{
		readPolygonNode(node, dict);
		dict.put("Subtype", new PdfName("PolyLine")); //$NON-NLS-1$ //$NON-NLS-2$
		writeLineEndings(node, dict);
	}
}
