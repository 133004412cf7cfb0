/*
 * Sticky-note annotation with the fixed subtype Text. It draws the same way on screen and in the
 * appearance stream: a sheet filled with its colour, a black outline inset by half a unit, and
 * three lines. The editing flag is only held for callers; the drawing and saving code here never
 * reads it.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Text (sticky note) annotation. Without an appearance it is drawn as a note icon: a sheet in its
 * colour with a dark outline and three text lines.
 */
public class NoteAnnotation extends BaseAnnotation
{
	private boolean editing;

	public NoteAnnotation(float pageHeight)
	{
		super(pageHeight);
		setColor(0xFFFFFF00);
	}

	@Override
	public String getSubtype()
	{
		return "Text"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "Note"; //$NON-NLS-1$
	}

	public boolean isEditing()
	{
		return editing;
	}

	public void setEditing(boolean editing)
	{
		this.editing = editing;
	}

	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null)
		{
			float w = getRectangle().width(), h = getRectangle().height();
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(w), (int) Math.ceil(h));
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(getColor());
			// The inset of half a unit keeps the outline's pixels inside the recorded width and
			// height.
			c.drawRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, p);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(0xFF000000);
			c.drawRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, p);
			for (int i = 1; i <= 3; i++)
				c.drawLine(w / 5, h * i / 4, w * 4 / 5, h * i / 4, p);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder contentStream) throws PDFException
	{
		float w = getRectangle().width(), h = getRectangle().height();
		PDFPaint p = new PDFPaint();
		p.setStyle(PDFPaint.Style.FILLANDSTROKE);
		p.setFillColor(getColor());
		p.setStrokeColor(0xFF000000);
		p.setStrokeWidth(1);
		// This call takes origin and size, so 0.5 with w - 1 ends at w - 0.5, the same box as the
		// picture.
		writer.drawRect(p, 0.5f, 0.5f, w - 1, h - 1);
		for (int i = 1; i <= 3; i++)
			writer.drawLine(p, w / 5, h * i / 4, w * 4 / 5, h * i / 4);
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		// No attributes are saved; populateTextDictionary restores only the Subtype.
		return new AnnotationStyle("text"); //$NON-NLS-1$
	}

	protected static void populateTextDictionary(AnnotationStyle node, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("Text")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
