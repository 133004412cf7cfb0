/*
 * Models an ink annotation as a list of strokes (gestures), each a polyline in top-down page
 * coordinates. The PDF InkList stores the same points with y measured from the bottom, so reading
 * and saving flip y against the page height. Reading fills the strokes from the dictionary. Moves
 * and resizes change the vertices and set the modified flag. Saving rewrites InkList only while
 * that flag is set. The bounding rectangle is the vertex box padded by the border width and is
 * mirrored into Rect. Both the cached Android picture and the PDF appearance stream draw the
 * strokes relative to the rectangle's top-left corner.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Ink;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.StringTokenizer;
import java.util.Vector;

public class InkAnnotation extends ShapeAnnotationBase implements Ink
{
	/**
	 * The strokes of this annotation; its modified flag decides whether loadExtra rewrites
	 * InkList.
	 */
	private GestureCollection		gestureList = new GestureCollection();

	public InkAnnotation(float height)
	{
		super(height);
	}

	public InkAnnotation(String key)
	{
		super(key);
	}
	
	/**
	 * Returns true only when IT holds the name F; a PDFException from the lookup is swallowed and
	 * yields false.
	 */
	public boolean isFreehand(){
		
		boolean freehand = false;
		try
		{
			PdfName fhn = (PdfName) dict.get("IT");
			
			if (fhn != null && fhn.getValue().equals("F"))
				freehand = true;
		}
		catch (PDFException e1)
		{
		}
		
		return freehand;
	}
	
	public void setFreehand(){
		
		dict.put("IT", new PdfName("F"));
	}

	/**
	 * Each element of ptArrays must itself be a Vector holding one stroke. The list is then marked
	 * unmodified, so a save before any edit keeps the existing InkList.
	 */
	public InkAnnotation(String key, Vector ptArrays)
	{
		super(key);
		if (ptArrays != null && ptArrays.size() > 0)
		{
			for (int i = 0; i < ptArrays.size(); i++)
				gestureList.add(new VertexList((Vector) ptArrays.get(i)));
		}
		gestureList.setModified(false);
		revalidateRectangle();
	}

	@Override
	public void revalidateRectangle()
	{
		// gestureList is still null if this runs from a superclass constructor, because field
		// initializers run only after super() returns.
		if (gestureList != null)
		{
			Vertices vertices;

			// establish the rectangle
			float left = 0, top = 0, right = 0, bottom = 0;
			// Example: strokes through (10,20) and (30,5) give left 10, top 5, right 30, bottom
			// 20; with border width 2 the rectangle becomes (8,3,32,22).
			if (gestureList.getGestureCount() > 0)
			{
				vertices = gestureList.getGesture(0);

				if (vertices.getVertexCount() > 0)
				{
					PointF vert = vertices.getVertex(0);
					left = right = vert.x;
					top = bottom = vert.y;
				}

				for (int i = 0; i < gestureList.getGestureCount(); i++)
				{
					vertices = gestureList.getGesture(i);
					for (int j = 0; j < vertices.getVertexCount(); j++)
					{
						PointF vert = vertices.getVertex(j);
						left = Math.min(left, vert.x);
						top = Math.min(top, vert.y);
						right = Math.max(right, vert.x);
						bottom = Math.max(bottom, vert.y);
					}
				}
			}

			rectangle.set(left - getBorderWidth(), top - getBorderWidth(), right + getBorderWidth(), bottom + getBorderWidth());

			// The rectangle is converted to PDF space using pageHeight before it is stored as
			// Rect.
			if (dict != null)
				dict.put("Rect", PdfRectUtil.createArray(rectangle, pageHeight));

			invalidate();
		}
	}

	@Override
	public String getSubtype()
	{
		return "Ink";
	}

	@Override
	public GestureList getPolylines()
	{
		return gestureList;
	}

	@Override
	public Vertices addPolyline()
	{
		return addGesture();
	}

	@Override
	public void shiftRectangle(float shiftx, float shifty)
	{
		// Every vertex moves by the same offset as the rectangle, so the strokes stay aligned with
		// it, and each shifted stroke is marked modified.
		super.shiftRectangle(shiftx, shifty);
		Vertices vertices;
		for (int i = 0; i < gestureList.getGestureCount(); i++)
		{
			vertices = gestureList.getGesture(i);
			for (int j = 0; j < vertices.getVertexCount(); j++)
			{
				PointF vert = vertices.getVertex(j);
				vert.set(vert.x + shiftx, vert.y + shifty);
			}
			vertices.setModified(true);
		}

	}

	@Override
	protected void readFromDictionary(PdfDictionary dictionary, RenderContext rc, AppearanceResources res, Destinations dests, float pageHeight)
			throws PDFException
	{
		Vertices vertList;

		// read the gesture list
		PdfArray pdfListArr = (PdfArray) dictionary.get("InkList");
		PdfArray pdfArr;

		// The fresh collection replaces any earlier strokes, so reading twice does not duplicate
		// them.
		gestureList = new GestureCollection();

		// if there is a proper ink list, parse it
		if (pdfListArr != null)
		{
			for (int i = 0; i < pdfListArr.size(); i++)
			{
				pdfArr = (PdfArray) pdfListArr.get(i);

				vertList = new VertexList();
				// Each inner array is flat: x0 y0 x1 y1 and so on, with y flipped. Example: with
				// pageHeight 792, [100 700 120 690] becomes (100,92) and (120,102).
				for (int j = 0; j < pdfArr.size(); j += 2)
				{
					vertList.addVertex(PdfUtil.toFloat(pdfArr.get(j)), pageHeight - PdfUtil.toFloat(pdfArr.get(j + 1)));
				}

				// set the added gestures as unmodified
				vertList.setModified(false);
				gestureList.add(vertList);
			}
		}

		// unmodify the entire gesture list
		gestureList.setModified(false);

		super.readFromDictionary(dictionary, rc, res, dests, pageHeight);
	}

	/**
	 * height is compared with pageHeight and passed to setPageHeight. When it differs, the ink list
	 * is marked modified so the next save rewrites it with the new flip.
	 */
	public void setInkPageHeight(float height) throws PDFException
	{
		if (height != pageHeight)
		{
			super.setPageHeight(height);

			// mark the ink list so loadExtra rewrites it
			gestureList.setModified(true);
		}
	}

	@Override
	public void loadExtra(PdfDictionary dictionary) throws PDFException
	{
		super.loadExtra(dictionary);

		PdfArray pdfList, pdfArr;
		Vertices vertList;
		PointF pt;

		// Save ink list, if it was modified
		if (gestureList.isModified())
		{
			pdfList = new PdfArray();
			for (int i = 0; i < gestureList.getGestureCount(); i++)
			{
				pdfArr = new PdfArray();

				vertList = gestureList.getGesture(i);
				for (int j = 0; j < vertList.getVertexCount(); j++)
				{
					pt = vertList.getVertex(j);
					pdfArr.add(new PdfNumber(pt.x));
					pdfArr.add(new PdfNumber(pageHeight - pt.y));
				}
				pdfList.add(pdfArr);
			}
			dict.put("InkList", pdfList);
			gestureList.setModified(false);
		}
	}

	@Override
	public GestureList getGestures()
	{
		return gestureList;
	}

	@Override
	public Vertices addGesture()
	{
		return gestureList.addGesture();
	}

	@Override
	public String getDefaultSubject()
	{
		return "Pencil";
	}

	@Override
	public Picture getDrawingPicture()
	{
		// The picture is recorded once and reused; its size is the rectangle truncated to whole
		// units.
		if (drawingPicture == null)
		{
			drawingPicture = new Picture();
			Canvas g = drawingPicture.beginRecording((int) this.getRectangle().width(), (int) this.getRectangle().height());
			
			Path path = new Path();
			
			Vertices vertices;
			PointF vertex, pt;

			// All strokes go into one Path as separate subpaths, each started by moveTo and offset
			// so the rectangle's top-left corner is the origin.
			if (gestureList.getGestureCount() > 0)
			{
				float dx = rectangle.left;
				float dy = rectangle.top;
				
				
				for (int i = 0; i < gestureList.getGestureCount(); i++)
				{
					vertices = gestureList.getGesture(i);
					if (vertices.getVertexCount() > 0)
					{
						vertex = vertices.getVertex(0);
						path.moveTo(vertex.x - dx, vertex.y - dy);
						for (int j = 1; j < vertices.getVertexCount(); j++)
						{
							pt = vertices.getVertex(j);
							path.lineTo(pt.x - dx, pt.y - dy);
						}
					}
				}
			}
			
			Paint paint = getBorderPaint();			
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getColor());

			// When no colour is set the path is never drawn, and the recorded picture stays blank.
			if (isColorSet())
				g.drawPath(path, paint);
		}
		
		return drawingPicture;		
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder)
	{
		// Nothing is written without a colour or without strokes. Each non-empty stroke becomes
		// its own PDFPath, written with the same stroke paint.
		if(isColorSet() && gestureList.getGestureCount() > 0)
		{
			PDFPaint paint = createPaint();
			paint.setStyle(PDFPaint.Style.STROKE);

			float dx = rectangle.left;
			float dy = rectangle.top;
			
			Vertices vertices;
			PointF vertex, pt;
			
			for (int i = 0; i < gestureList.getGestureCount(); i++)
			{							
				PDFPath path = new PDFPath(getRectangle().height());		
				vertices = gestureList.getGesture(i);
				if(vertices.getVertexCount() > 0){
					vertex = vertices.getVertex(0);
					path.moveTo(vertex.x - dx, vertex.y - dy);
					for (int j = 1; j < vertices.getVertexCount(); j++)
					{
						pt = vertices.getVertex(j);
						path.lineTo(pt.x - dx, pt.y - dy);
					}
					writer.writeBytesWithPaint(path.getBytes(), paint);
				}
			}
		}
	}
	
	@Override
	public void setRectangle(RectF rect)
	{
		// The old rectangle is read here, so this mapping must run before super.setRectangle
		// replaces it.
		float dx = rect.left - rectangle.left;
		float dy = rect.top - rectangle.top;
		float sx = rect.width() / rectangle.width();
		float sy = rect.height() / rectangle.height();

		// if a translation or scale is requested
		if (dx != 0 || dy != 0 || sx != 1 || sy != 1)
		{
			Vertices vertices;
			PointF vertex;
			for (int i = 0; i < gestureList.getGestureCount(); i++)
			{
				vertices = gestureList.getGesture(i);
				if (vertices.getVertexCount() > 0)
				{
					for (int j = 0; j < vertices.getVertexCount(); j++)
					{
						vertex = vertices.getVertex(j);
						// Each vertex keeps its relative position: new = rect.left + (x -
						// old.left) * sx. Example: old (0,0,100,50), new (10,10,210,60) gives sx 2
						// and sy 1, so (50,25) becomes (110,35).
						float scaledX = (vertex.x - rectangle.left) * sx;
						float scaledY = (vertex.y - rectangle.top) * sy;
						vertex.set(rect.left + scaledX, rect.top + scaledY);
					}
				}
			}

			gestureList.setModified(true);
		}
		super.setRectangle(rect);
	}

	@Override
	public void setBorderWidth(float w)
	{
		super.setBorderWidth(w);
		// The rectangle is padded by the border width, so a width change must recompute it.
		revalidateRectangle();
	}
	
	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		// Only the common properties are copied from the dictionary; no inklist child is written
		// here.
		AnnotationStyle element = new AnnotationStyle("ink");

		// add the basic, common elements
		if (dict != null)
			AnnotationBuilder.addProperties(element, dict);

		return element;
	}

	/**
	 * Builds the PDF entries from a style element: the Ink subtype plus an InkList parsed from the
	 * element's children.
	 */
	protected static void populateDictionary(AnnotationStyle element, PdfDictionary dictionary) throws PDFException
	{
		dictionary.put("Subtype", new PdfName("Ink"));
		dictionary.put("InkList", parseInkList(element));
	}

	private static PdfArray parseInkList(AnnotationStyle element)
	{
		// A missing inklist child or missing gesture children yield an empty array, and an empty
		// gesture value yields an empty inner array.
		PdfArray gesturesArray = new PdfArray();

		// try to access the inklist element
		AnnotationStyle gesturesElem = element.getChild("inklist");
		if (gesturesElem != null)
		{
			// run through all the children gestures
			Vector gestures = gesturesElem.getChildren("gesture");
			AnnotationStyle gestureElem;
			PdfArray gestureArray;
			StringTokenizer tuples;
			PointF pt;
			String tupleStr;
			if (gestures != null)
			{
				for (int i = 0; i < gestures.size(); i++)
				{
					gestureElem = (AnnotationStyle) gestures.get(i);

					gestureArray = new PdfArray();
					tupleStr = gestureElem.getValue();
					// Points are separated by ";" and each one is parsed by
					// AnnotationBuilder.parsePoint. They are copied as parsed, with no y flip.
					tuples = new StringTokenizer(tupleStr, ";");

					if (tuples != null)
					{
						while (tuples.hasMoreElements())
						{
							pt = AnnotationBuilder.parsePoint(tuples.nextToken());
							gestureArray.add(new PdfNumber(pt.x));
							gestureArray.add(new PdfNumber(pt.y));
						}
					}
					gesturesArray.add(gestureArray);
				}
			}
		}

		return gesturesArray;
	}
}
