/*
 * Draws a free text box together with its callout line. The CL numbers stay in the dictionary in
 * page coordinates, and calloutPoints turns them into top-down points relative to the rectangle
 * each time they are needed. Both the on-screen picture and the written appearance stroke the line
 * first and the box after it. RD narrows the box's local bounds, LE picks the line ending, and
 * moving the rectangle rewrites CL so the line follows it.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Free text annotation with a callout line (intent FreeTextCallout): the line runs through the CL
 * points, with the LE ending at its first point, to the text box, which RD insets from the
 * rectangle.
 */
public class CalloutTextBox extends FreeTextBox
{
	/** RD: the text box's insets from the rectangle (left, top, right, bottom); null when none. */
	private float[] fringe;

	public CalloutTextBox(float pageHeight)
	{
		super(pageHeight);
		setIntent("FreeTextCallout"); //$NON-NLS-1$
	}

	@Override
	protected void readFromDictionary(PdfDictionary dictionary, RenderContext renderContext, AppearanceResources appearanceResources,
			Destinations destinations, float pageHeight) throws PDFException
	{
		PdfObject rd = dictionary.get("RD"); //$NON-NLS-1$
		// Only an array of exactly four entries sets the insets; any other RD leaves fringe as it
		// was, which is null on a fresh box.
		if (rd instanceof PdfArray && ((PdfArray) rd).size() == 4)
		{
			fringe = new float[4];
			for (int i = 0; i < 4; i++)
				fringe[i] = PdfUtil.toFloat(((PdfArray) rd).get(i));
		}
		PdfObject le = dictionary.get("LE"); //$NON-NLS-1$
		// An LE that is not a name gives ending type 0. So does a name that indexOfEndingType does
		// not find, since a negative index is raised to 0.
		headType = le instanceof PdfName ? Math.max(0, indexOfEndingType(((PdfName) le).getName())) : 0;
		super.readFromDictionary(dictionary, renderContext, appearanceResources, destinations, pageHeight);
	}

	@Override
	RectF getLocalBounds()
	{
		RectF b = super.getLocalBounds();
		// With RD [5 10 5 10], a 100 by 50 box at 0,0 becomes 5,10 to 95,40.
		if (fringe != null)
			b.set(b.left + fringe[0], b.top + fringe[1], b.right - fringe[2], b.bottom - fringe[3]);
		return b;
	}

	/** The CL array, or null when there is no line of at least two points. */
	private PdfArray callout()
	{
		PdfObject cl = dict == null ? null : dict.lookup("CL"); //$NON-NLS-1$
		// Four numbers is the least that gives two points, one segment; shorter arrays count as no
		// line.
		return cl instanceof PdfArray && ((PdfArray) cl).size() >= 4 ? (PdfArray) cl : null;
	}

	/** The CL points relative to the rectangle, top-down, as x, y pairs; null without a line. */
	private float[] calloutPoints()
	{
		PdfArray cl = callout();
		if (cl == null)
			return null;
		// An odd count drops the last number, so seven entries give three points.
		float[] p = new float[cl.size() / 2 * 2];
		try
		{
			for (int i = 0; i < p.length; i += 2)
			{
				p[i] = PdfUtil.toFloat(cl.get(i)) - getRectangle().left;
				// CL is bottom-up on the page, so y is flipped before the rectangle's top is taken
				// off: page height 800, CL y 700 and top 90 give 10.
				p[i + 1] = pageHeight - PdfUtil.toFloat(cl.get(i + 1)) - getRectangle().top;
			}
		}
		catch (PDFException e)
		{
			// One unreadable number drops the whole line rather than drawing part of it.
			return null;
		}
		return p;
	}

	/** The line under the box, so that the box hides the part of it that runs inside. */
	@Override
	public Picture getDrawingPicture()
	{
		float[] p = calloutPoints();
		// A cached picture already holds the line, and without a line the base picture is enough.
		if (drawingPicture != null || p == null)
			return super.getDrawingPicture();
		Picture box = super.getDrawingPicture();
		Path line = new Path();
		line.moveTo(p[0], p[1]);
		for (int i = 2; i < p.length; i += 2)
			line.lineTo(p[i], p[i + 1]);
		// Only the first of the paths buildEndingPaths returns is used, built from headType and
		// the first two points; a null path means the line gets no ending.
		Path end = buildEndingPaths(headType, 0, p[0], p[2], p[1], p[3])[0];
		if (end != null)
			line.addPath(end);
		Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		pen.setStyle(Paint.Style.STROKE);
		pen.setColor(getBorderColor());
		// The stroke width is never below 1, so a box without a border still shows its line.
		pen.setStrokeWidth(Math.max(1, getBorderWidth()));
		drawingPicture = new Picture();
		Canvas c = drawingPicture.beginRecording(box.getWidth(), box.getHeight());
		c.drawPath(line, pen);
		c.drawPicture(box);
		drawingPicture.endRecording();
		return drawingPicture;
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder)
	{
		float[] p = calloutPoints();
		if (p != null)
		{
			PDFPath line = new PDFPath(getRectangle().height());
			line.moveTo(p[0], p[1]);
			for (int i = 2; i < p.length; i += 2)
				line.lineTo(p[i], p[i + 1]);
			// This is the same ending as in the on-screen picture, here appended to the PDF path.
			addEndingPath(headType, p[0], p[2], p[1], p[3], line);
			PDFPaint pen = new PDFPaint();
			pen.setStyle(PDFPaint.Style.STROKE);
			pen.setStrokeColor(getBorderColor());
			pen.setStrokeWidth(Math.max(1, getBorderWidth()));
			writer.writeBytesWithPaint(line.getBytes(), pen);
		}
		// The box content follows the line so it paints over the part inside, matching
		// getDrawingPicture.
		super.buildAppearanceStream(writer, builder);
	}

	/** The line moves with the rectangle. */
	@Override
	public void shiftRectangle(float dx, float dy)
	{
		super.shiftRectangle(dx, dy);
		PdfArray cl = callout();
		try
		{
			// Even indices are x and move by dx. Odd ones are bottom-up y, so a shift down by dy
			// lowers them: dy 10 turns CL y 700 into 690. An unreadable number ends the loop,
			// leaving the entries before it already moved.
			for (int i = 0; cl != null && i < cl.size(); i++)
				cl.set(i, new PdfNumber(PdfUtil.toFloat(cl.get(i)) + (i % 2 == 0 ? dx : -dy)));
		}
		catch (PDFException e)
		{
		}
	}

	/** The node of a free text box, with the CL numbers as its callout. */
	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		AnnotationStyle node = super.createNode();
		PdfArray cl = callout();
		if (cl != null)
		{
			// CL [10 20 30 40] gives a callout of the four numbers, each as numberFormat prints
			// it, joined by commas.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cl.size(); i++)
				sb.append(i > 0 ? "," : "").append(AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(cl.get(i)))); //$NON-NLS-1$ //$NON-NLS-2$
			node.setAttribute("callout", sb.toString()); //$NON-NLS-1$
		}
		return node;
	}
}
