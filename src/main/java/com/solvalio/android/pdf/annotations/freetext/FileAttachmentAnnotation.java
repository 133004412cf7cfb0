/*
 * Represents a file attachment annotation with a fixed subtype and subject. It writes an empty
 * fileattachment node and sets only Subtype when filling a dictionary.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * File attachment annotation: an icon standing for a file embedded in the document.
 */
public class FileAttachmentAnnotation extends BaseAnnotation
{
	public FileAttachmentAnnotation(float pageHeight)
	{
		super(pageHeight);
	}

	@Override
	public String getSubtype()
	{
		return "FileAttachment"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "File Attachment"; //$NON-NLS-1$
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		return new AnnotationStyle("fileattachment"); //$NON-NLS-1$
	}

	/**
	 * Puts only Subtype; any other entry already in dict is left as it is.
	 */
	protected static void populateFileAttachmentDictionary(AnnotationStyle node, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("FileAttachment")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
