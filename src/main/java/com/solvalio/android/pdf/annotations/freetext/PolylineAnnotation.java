/*
 * Reuses PolygonAnnotation's outline with the shape left open and adds line endings at the first
 * and last vertex. readFromDictionary takes the LE types into headType and tailType, then lets the
 * polygon reader load the rest. endSegments gives each end segment relative to the rectangle.
 * getDrawingPicture draws the endings over the polygon's picture, buildAppearanceStream writes
 * them after the outline, and createNode and populatePolyLineDictionary carry them as head and
 * tail attributes.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import java.util.Vector;

/**
 * Polyline annotation: a polygon left open (Subtype PolyLine), with the line endings of LE at its
 * first and last vertex.
 */
public class PolylineAnnotation extends PolygonAnnotation
{
	public PolylineAnnotation(float pageHeight, String intent)
	{
		super(pageHeight, intent);
		// This is set after the polygon constructor so the outline is drawn open.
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

	@Override
	protected void readFromDictionary(PdfDictionary annotDict, RenderContext rc, AppearanceResources resources,
			Destinations destOwner, float pageHeight) throws PDFException
	{
		PdfObject le = annotDict.get("LE"); //$NON-NLS-1$
		if (le instanceof PdfArray)
		{
			// The pair is head then tail; a missing or non-array LE leaves both types as they
			// were.
			int[] ends = readEndingTypes((PdfArray) le);
			headType = ends[0];
			tailType = ends[1];
		}
		super.readFromDictionary(annotDict, rc, resources, destOwner, pageHeight);
	}

	/**
	 * The first vertex and its neighbour, then the last vertex and its neighbour, relative to the
	 * rectangle, in the order the ending builders take them (x, x', y, y'); null below two vertices.
	 */
	private float[] endSegments()
	{
		int n = getVertices().getVertexCount();
		if (n < 2)
			return null;
		PointF a = getVertices().getVertex(0), b = getVertices().getVertex(1);
		PointF c = getVertices().getVertex(n - 2), d = getVertices().getVertex(n - 1);
		float l = getRectangle().left, t = getRectangle().top;
		// The head runs from the first vertex to its neighbour and the tail from the next-to-last
		// vertex to the last, so both follow the line's direction.
		return new float[] {a.x - l, b.x - l, a.y - t, b.y - t, c.x - l, d.x - l, c.y - t, d.y - t};
	}

	@Override
	public Picture getDrawingPicture()
	{
		float[] e = endSegments();
		// The polygon picture alone is used when a picture is already recorded, when there are
		// fewer than two vertices, or when both types are 0.
		if (drawingPicture != null || e == null || headType + tailType == 0)
			return super.getDrawingPicture();
		// The outline is recorded first, and its size sets the size of the combined picture.
		Picture outline = super.getDrawingPicture();
		// Each ending is built alone, with the other type passed as 0, from its own segment;
		// headPath and tailPath then feed drawEndings.
		headPath = buildEndingPaths(headType, 0, e[0], e[1], e[2], e[3])[0];
		tailPath = buildEndingPaths(0, tailType, e[4], e[5], e[6], e[7])[1];
		drawingPicture = new Picture();
		Canvas c = drawingPicture.beginRecording(outline.getWidth(), outline.getHeight());
		c.drawPicture(outline);
		drawEndings(c);
		drawingPicture.endRecording();
		return drawingPicture;
	}

	/** The outline, then each ending: open arrows stroked, the others filled too when IC is set. */
	@Override
	public void buildAppearanceStream(ContentStreamWriter cs, ContentStreamBuilder csb)
	{
		super.buildAppearanceStream(cs, csb);
		float[] e = endSegments();
		PDFPaint pa = createPaint();
		for (int i = 0; e != null && i < 2; i++)
		{
			int type = i == 0 ? headType : tailType;
			if (type == 0)
				continue;
			// Each ending gets its own path, written with its own paint operation after the
			// outline.
			PDFPath p = new PDFPath(getRectangle().height());
			if (i == 0)
				addEndingPath(type, e[0], e[1], e[2], e[3], p);
			else
				addEndingPathAt(type, e[4], e[5], e[6], e[7], p);
			pa.setStyle(type == 4 || !hasInternalColor() ? PDFPaint.Style.STROKE : PDFPaint.Style.FILLANDSTROKE);
			cs.writeBytesWithPaint(p.getBytes(), pa);
		}
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		AnnotationStyle node = super.createNode();
		// Type 0 means no ending, so the attribute is left out.
		if (headType != 0)
			node.setAttribute("head", endingTypeNames[headType]); //$NON-NLS-1$
		if (tailType != 0)
			node.setAttribute("tail", endingTypeNames[tailType]); //$NON-NLS-1$
		return node;
	}

	protected static void populatePolyLineDictionary(AnnotationStyle node, PdfDictionary dict) throws PDFException
	{
		readPolygonNode(node, dict);
		// Subtype is put after readPolygonNode, so this value replaces any Subtype that call
		// wrote.
		dict.put("Subtype", new PdfName("PolyLine")); //$NON-NLS-1$ //$NON-NLS-2$
		writeLineEndings(node, dict);
	}
}
