/*
 * Keeps a text markup annotation's kind and quadrilaterals in step with its dictionary and draws
 * them. The setters write each change into dict and call invalidate, while readFromDictionary only
 * loads the fields. addMarks builds one geometry, relative to the rectangle and top down, that
 * feeds both the screen Picture and, through StreamPath, the appearance stream. Both therefore
 * show the same marks, drawn with markWidth's line width.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Text markup annotation: Highlight, Underline, StrikeOut or Squiggly over the quadrilaterals of
 * QuadPoints (page coordinates, four corners each: upper left, upper right, lower left, lower
 * right). A highlight fills each quadrilateral; the others stroke a line along it.
 */
public class MarkupAnnotation extends BaseAnnotation
{
	/**
	 * Index 0 is the kind reported while none is set; populateMarkupDictionary restores these
	 * spellings from lower-cased node names.
	 */
	private static final String[] SUBTYPES = {"Highlight", "Underline", "StrikeOut", "Squiggly"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private String subtype;
	private String intent;
	/**
	 * Flat x, y pairs with y growing upward, eight numbers per quadrilateral.
	 */
	private float[] quadPoints = new float[0];

	public MarkupAnnotation(float pageHeight, String intent)
	{
		super(pageHeight);
		this.intent = intent;
	}

	@Override
	public String getSubtype()
	{
		return subtype == null ? SUBTYPES[0] : subtype;
	}

	/**
	 * Sets the markup kind (Highlight, Underline, StrikeOut or Squiggly).
	 */
	@Override
	public void setSubtype(String subtype)
	{
		this.subtype = subtype;
		dict.put("Subtype", new PdfName(subtype)); //$NON-NLS-1$
		invalidate();
	}

	@Override
	public String getDefaultSubject()
	{
		return getSubtype();
	}

	@Override
	public String getIntent()
	{
		return intent;
	}

	public float[] getQuadPoints()
	{
		return quadPoints;
	}

	/**
	 * Sets the quadrilaterals, in page coordinates, and writes them as QuadPoints.
	 */
	public void setQuadPoints(float[] points)
	{
		// The array is kept as given, not copied, and getQuadPoints hands out the same array, so
		// later changes to it bypass QuadPoints.
		quadPoints = points;
		PdfArray a = new PdfArray();
		for (int i = 0; i < points.length; i++)
			a.add(new PdfNumber(points[i]));
		dict.put("QuadPoints", a); //$NON-NLS-1$
		invalidate();
	}

	/**
	 * Moves the quadrilaterals with the rectangle.
	 */
	@Override
	public void shiftRectangle(float dx, float dy)
	{
		super.shiftRectangle(dx, dy);
		float[] q = quadPoints.clone();
		for (int i = 0; i < q.length; i++)
			q[i] += i % 2 == 0 ? dx : -dy;
		setQuadPoints(q);
	}

	@Override
	protected void readFromDictionary(PdfDictionary dictionary, RenderContext renderContext, AppearanceResources resources, Destinations dests, float pageHeight) throws PDFException
	{
		subtype = dictionary.get("Subtype").stringValue(); //$NON-NLS-1$
		PdfArray a = (PdfArray) dictionary.get("QuadPoints"); //$NON-NLS-1$
		quadPoints = new float[a == null ? 0 : a.size()];
		for (int i = 0; i < quadPoints.length; i++)
			quadPoints[i] = PdfUtil.toFloat(a.get(i));
	}

	/**
	 * Adds the marks of each quadrilateral, relative to the rectangle, top down.
	 */
	private void addMarks(Path path)
	{
		String s = getSubtype();
		// Only whole groups of eight count, so 12 numbers give one quadrilateral and the last four
		// are ignored.
		for (int i = 0; i + 7 < quadPoints.length; i += 8)
		{
			float[] x = new float[4], y = new float[4];
			for (int k = 0; k < 4; k++)
			{
				x[k] = quadPoints[i + 2 * k] - getRectangle().left;
				// With page height 800, y 700 and a rectangle top of 90, the point lands 10 from
				// the top of the rectangle.
				y[k] = pageHeight - quadPoints[i + 2 * k + 1] - getRectangle().top;
			}
			if (s.equals("Highlight")) //$NON-NLS-1$
			{
				// The order 0, 1, 3, 2 goes round the quadrilateral, where the stored order would
				// cross itself.
				path.moveTo(x[0], y[0]);
				path.lineTo(x[1], y[1]);
				path.lineTo(x[3], y[3]);
				path.lineTo(x[2], y[2]);
				path.close();
			}
			else if (s.equals("StrikeOut")) //$NON-NLS-1$
			{
				path.moveTo((x[0] + x[2]) / 2, (y[0] + y[2]) / 2);
				path.lineTo((x[1] + x[3]) / 2, (y[1] + y[3]) / 2);
			}
			else if (s.equals("Squiggly")) //$NON-NLS-1$
			{
				// The step is a sixth of the height, at least 2, so a height of 30 gives 5. The
				// zigzag alternates between the bottom edge and one step above it until the next
				// point would pass the lower right corner.
				float step = Math.max(2, (y[2] - y[0]) / 6);
				path.moveTo(x[2], y[2]);
				for (int n = 1; x[2] + n * step <= x[3]; n++)
					path.lineTo(x[2] + n * step, y[2] - (n % 2) * step);
			}
			else
			{
				// Underline, and any kind not matched above, draws along the bottom edge.
				path.moveTo(x[2], y[2]);
				path.lineTo(x[3], y[3]);
			}
		}
	}

	/**
	 * Line marks are a fourteenth of the first quadrilateral's height wide, at least 1.
	 */
	private float markWidth()
	{
		// This is the height of the first quadrilateral's left edge: 28 gives 2, while 10 falls to
		// the minimum of 1.
		return quadPoints.length < 8 ? 1 : Math.max(1, Math.abs(quadPoints[1] - quadPoints[5]) / 14);
	}

	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null)
		{
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			Path path = new Path();
			addMarks(path);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(getColor());
			p.setStrokeWidth(markWidth());
			// Only a highlight's closed shapes can be filled; the open lines of the other kinds
			// must be stroked to show.
			p.setStyle(getSubtype().equals("Highlight") ? Paint.Style.FILL : Paint.Style.STROKE); //$NON-NLS-1$
			c.drawPath(path, p);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder contentStream) throws PDFException
	{
		PDFPaint p = new PDFPaint();
		boolean fill = getSubtype().equals("Highlight"); //$NON-NLS-1$
		p.setStyle(fill ? PDFPaint.Style.FILL : PDFPaint.Style.STROKE);
		p.setFillColor(getColor());
		p.setStrokeColor(getColor());
		p.setStrokeWidth(markWidth());
		// StreamPath writes the path operators straight into writer, so the marks must come before
		// paintPath paints them.
		addMarks(new StreamPath(writer));
		writer.paintPath(p);
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		AnnotationStyle node = new AnnotationStyle(getSubtype().toLowerCase());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < quadPoints.length; i++)
			sb.append(i > 0 ? "," : "").append(AnnotationBuilder.NUMBER_FORMAT.format(quadPoints[i])); //$NON-NLS-1$ //$NON-NLS-2$
		node.setAttribute("coords", sb.toString()); //$NON-NLS-1$
		return node;
	}

	protected static void populateMarkupDictionary(AnnotationStyle node, PdfDictionary dict)
	{
		for (int i = 0; i < SUBTYPES.length; i++)
		{
			// A name matching no kind leaves Subtype unset.
			if (SUBTYPES[i].equalsIgnoreCase(node.getName()))
				dict.put("Subtype", new PdfName(SUBTYPES[i])); //$NON-NLS-1$
		}
		if (node.getAttribute("coords") != null) //$NON-NLS-1$
			dict.put("QuadPoints", AnnotationBuilder.toNumberArray(node.getAttribute("coords"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
