/*
 * Represents a link annotation whose fallback drawing is a stroked rectangle. The picture is
 * recorded once and cached in drawingPicture, sized to the rectangle rounded up.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Link annotation: an area of the page that runs its actions (A, a URI or GoTo) when touched.
 * It shows its appearance if it has one, else its border when the border has a width.
 */
public class LinkAnnotation extends BaseAnnotation
{
	public LinkAnnotation(float pageHeight)
	{
		super(pageHeight);
		// Links start with no border, so the fallback picture stays empty until a width is set.
		setBorderWidth(0);
	}

	@Override
	public String getSubtype()
	{
		return "Link"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject()
	{
		return "Link"; //$NON-NLS-1$
	}

	/**
	 * The border, in the colour, when it has a width.
	 */
	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null)
		{
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			float bw = getBorderWidth();
			if (bw > 0)
			{
				Paint p = getBorderPaint();
				// The stroke takes the annotation colour, not the border paint's own.
				p.setColor(getColor());
				p.setStyle(Paint.Style.STROKE);
				// The rectangle is inset by half the width so the stroke stays inside: width 2 on
				// a link 100 wide strokes from 1 to 99, covering 0 to 100.
				c.drawRect(bw / 2, bw / 2, getRectangle().width() - bw / 2, getRectangle().height() - bw / 2, p);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		return new AnnotationStyle("link"); //$NON-NLS-1$
	}
}
