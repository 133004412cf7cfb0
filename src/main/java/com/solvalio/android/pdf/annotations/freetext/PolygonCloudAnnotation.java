/*
 * Models a polygon annotation with a cloudy border, keeping its vertices in top-down page
 * coordinates. The PDF Vertices array stores the same points with y flipped against the page
 * height, and each save also writes the IT intent name. addCloud walks every edge, including the
 * closing edge from the last vertex back to the first. For each edge, addCloudEdge appends evenly
 * spaced cubic scallops. The same geometry feeds both the cached Android picture and the PDF
 * content stream, the latter through StreamPath. An even-odd ray test at each edge midpoint
 * decides which side of the edge the scallops bulge toward. The bounds are the vertex box padded
 * by 10 units on each side.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.geometry.LineSegment;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Vector;

public class PolygonCloudAnnotation extends ShapeAnnotationBase implements Polygon
{
	/**
	 * Its modified flag decides whether loadExtra rewrites the Vertices array.
	 */
	private VertexList vertices;

	/**
	 * Returned by getIntent and written as IT on every save.
	 */
	private String intent = "PolygonCloud";

	/**
	 * Only read and written through its accessors here; copyAnnotation clears it on the copy.
	 */
	private boolean intentFixed = false;

	public PolygonCloudAnnotation(float height)
	{
		super(height);
		// Writes the BE entry into dict, style C and intensity 2, so dict must already exist once
		// the superclass constructor returns.
		setBorderEffect("C", 2);
		vertices = new VertexList();
	}

	public PolygonCloudAnnotation(String key)
	{
		super(key);
		setBorderEffect("C", 2);
		vertices = new VertexList();
	}

	public PolygonCloudAnnotation(String key, Vector points)
	{
		super(key);
		setBorderEffect("C", 2);
		if (points != null && points.size() > 0)
			vertices = new VertexList(points);
		else
			vertices = new VertexList();

		revalidateRectangle();
	}

	public BaseAnnotation copyAnnotation()
	{
		// The copy starts with page height 0; the rest of its state is filled in by copyTo.
		PolygonCloudAnnotation polyAnn = new PolygonCloudAnnotation(0);
		polyAnn.setIntentFixed(false);
		copyTo(polyAnn);
		return polyAnn;
	}

	@Override
	public String getSubtype()
	{
		return "Polygon";
	}

	@Override
	public Vertices getVertices()
	{
		return vertices;
	}

	@Override
	public boolean isIntentDimension()
	{
		return false;
	}

	@Override
	public void revalidateRectangle()
	{
		// establish the rectangle
		float left = 0, top = 0, right = 0, bottom = 0;
		if (vertices.getVertexCount() > 0)
		{
			PointF vert = vertices.getVertex(0);
			left = right = vert.x;
			top = bottom = vert.y;

			for (int i = 0; i < vertices.getVertexCount(); i++)
			{
				vert = vertices.getVertex(i);
				left = Math.min(left, vert.x);
				top = Math.min(top, vert.y);
				right = Math.max(right, vert.x);
				bottom = Math.max(bottom, vert.y);
			}
		}
		// The arguments are x, y, width, height. Example: vertices (10,20) and (50,80) give
		// setBounds(0,10,60,80). With no vertices the result is (-10,-10,20,20). The 10-unit
		// margin exceeds the 9-unit arc offset.
		setBounds(left - 10, top - 10, right - left + 20, bottom - top + 20);
	}

	public void setIntentFixed(boolean fixed)
	{
		intentFixed = fixed;
	}

	public boolean isIntentFixed()
	{
		return intentFixed;
	}

	/**
	 * Draws an open polyline with a default Paint and no closing edge; at least one vertex is
	 * required because vertex 0 is read first.
	 */
	public void drawVertexLines(Canvas g)
	{
		float dx = rectangle.left;
		float dy = rectangle.top;
		// draw lines from one vertex to the next
		PointF lastVertex = new PointF(vertices.getVertex(0).x, vertices.getVertex(0).y);
		PointF nextVertex = null;
		Paint paint = new Paint();
		for (int i = 1; i < vertices.getVertexCount(); i++)
		{
			nextVertex = new PointF(vertices.getVertex(i).x, vertices.getVertex(i).y);
			g.drawLine(lastVertex.x - dx, lastVertex.y - dy, nextVertex.x - dx, nextVertex.y - dy, paint);
			lastVertex = nextVertex;
		}
	}

	/**
	 * CLOUD_SPACING is the target arc length along an edge; CLOUD_OFFSET is how far the control
	 * points sit off the edge.
	 */
	private static final double CLOUD_SPACING = 15;
	private static final double CLOUD_OFFSET = 9;
	
	/**
	 * Coordinates arrive in the order p1x, p2x, p1y, p2y, relative to the rectangle. dx and dy are
	 * used only to shift the midpoint back into page coordinates for the inside tests.
	 */
	private void addCloudEdge(float p1x, float p2x, float p1y, float p2y, Path cloudPath, float dx, float dy, boolean bFixed)
	{		
		// Length of the edge
		double pointDist = distance(p1x, p2x, p1y, p2y);		
		double spacing = CLOUD_SPACING;
		double offset = CLOUD_OFFSET;		
		// Adjust the spacing so the arcs divide the edge evenly
		if(!bFixed){
			// Rounds the arc count to a whole number. Example: a 100-unit edge gives 100/15 =
			// 6.67, rounded to 7, so spacing becomes 14.29. An edge under 7.5 units rounds to zero
			// arcs, making spacing infinite and adding no arcs.
			spacing = pointDist / Math.round(pointDist / spacing);				
		}		
						
		double xdiff = p2x - p1x;
		double ydiff = p2y - p1y;				
		// Find x diff, y diff, and offset for current multiple
		double xMultiple;
		double yMultiple;			
		double xMultipleOffset;
		double yMultipleOffset;				
		// The user drew straight lines. No slope to calculate
		if(xdiff == 0.0)
		{
			if(ydiff > 0)
			{
				yMultiple = 1.0*spacing;
				xMultiple = 0.0;
				xMultipleOffset = 1.0*offset;				
				yMultipleOffset = 0.0;				
			}
			else
			{
				yMultiple = -1.0*spacing;
				xMultiple = 0.0;
				xMultipleOffset = -1.0*offset;				
				yMultipleOffset = 0.0;				
			}					
		}
		else if(ydiff == 0.0)	
		{
			if(xdiff > 0)
			{
				yMultiple = 0.0;
				xMultiple = 1.0*spacing;
				xMultipleOffset = 0.0;				
				yMultipleOffset = -1.0*offset;				
			}
			else
			{
				yMultiple = 0.0;
				xMultiple = -1.0 * spacing;							
				xMultipleOffset = 0.0;
				yMultipleOffset = 1.0*offset;				
			}			
		}
		else
		{
			// Normal lines
			double slope = ydiff / xdiff;		
			// xMultiple = spacing/sqrt(slope^2+1) makes each step exactly spacing long. The sine
			// and cosine of the angle split the offset perpendicular to the edge. Example: slope 1
			// and spacing 15 give steps of 10.61 on each axis and offset parts of 6.36.
			double rotationAngle = -1.0 * Math.atan(slope);
			
			xMultiple = Math.sqrt(spacing * spacing / (slope * slope + 1));
			yMultiple = Math.abs(xMultiple * slope);
			
			xMultipleOffset = offset * Math.abs(Math.sin(rotationAngle));
			yMultipleOffset = offset * Math.abs(Math.cos(rotationAngle));				
			
			// These sign flips make the step follow the edge direction and keep the offset on a
			// consistent side.
			if (xdiff < 0)
				xMultiple *= -1.0;
			if (ydiff < 0)
			{
				yMultiple *= -1.0;
				xMultipleOffset *= -1.0;	
			}
			if (xdiff > 0)
				yMultipleOffset *= -1.0;				
		}						
		
		//  Determine if the region is contained in the polygon
		// This is used to see if we draw inner arcs
		boolean isPointInside = isPointInsideHorizontal(p1x, p2x, p1y, p2y, dx, dy);
		boolean drawsInner;
		
		// Whether the midpoint lies inside is combined with the edge's y direction to choose which
		// side the scallops bulge toward; drawsInner subtracts the offset.
		if (ydiff < 0)
			drawsInner = !isPointInside;
		else 
			drawsInner = isPointInside;
		
		// For nearly horizontal edges a horizontal ray would run almost parallel to the edge, so a
		// vertical ray is used instead.
		if (Math.abs(ydiff) < 1)
		{
			// nearly horizontal edge: test with a vertical ray instead
			boolean insideVertical = isPointInsideVertical(p1x, p2x, p1y, p2y, dx, dy);
			if (xdiff < 0)
				drawsInner = !insideVertical;
			else 
				drawsInner = insideVertical;			
		}

		double x = p1x;
		double y = p1y;
		// Number of whole arcs that fit along the edge
		int totalMultiples = (int) Math.floor(distance(x, p2x, y, p2y) / spacing);					
		
		PointF pointCtrl1 = new PointF(p1x, p1y);				
		// Each arc is a cubic from the previous step point to the next one, with both control
		// points pushed off the edge by the offset; pointCtrl1 carries the previous step point
		// forward.
		for(int j = 0; j < totalMultiples; j++)
		{
			// Draw arc one: From the starting point to the multiple offset
			x += xMultiple;
			y += yMultiple;			
			if (drawsInner)				
				cloudPath.cubicTo((float) (pointCtrl1.x - xMultipleOffset), (float) (pointCtrl1.y - yMultipleOffset), (float) (x - xMultipleOffset), (float) (y - yMultipleOffset), (float) (x), (float) (y));
			else				
				cloudPath.cubicTo((float) (pointCtrl1.x + xMultipleOffset), (float) (pointCtrl1.y + yMultipleOffset), (float) (x + xMultipleOffset), (float) (y + yMultipleOffset), (float) (x), (float) (y));				

			pointCtrl1.set((float) x, (float) y);
		}
	}
	
	/**
	 * The four coordinates are edge endpoints in the order x1, x2, y1, y2, not a box. Their
	 * midpoint is shifted by the offsets and tested with a ray toward +x, counting crossings
	 * even-odd.
	 */
	private boolean isPointInsideHorizontal(double minX, double maxX, double minY, double maxY, double offsetx, double offsety)
   {
		double x = (maxX + minX) / 2 + offsetx, y = (maxY + minY) / 2 + offsety, x1, y1, x2, y2;

		int nbrCrossings = 0;

		// With fewer than three vertices there is no area, so the point counts as outside.
		if (vertices.getVertexCount() < 3)
			return false;

		for (int i = 0; i < vertices.getVertexCount() - 1; i++)
      {
			x1 = vertices.getVertex(i).x;
			y1 = vertices.getVertex(i).y;

			x2 = vertices.getVertex(i + 1).x;
			y2 = vertices.getVertex(i + 1).y;

			// We compute mx and my so to know whether
			// the mid point
			// is on an existing line.
			double mx = (x1 + x2) / 2.0;
			double my= (y1 + y2) / 2.0;
			
			// Skips any edge whose midpoint is within 1 unit of the test point, which excludes the
			// edge being scalloped.
			if (mx - 1 < x && mx + 1 > x && my - 1 < y && my + 1 > y)
				continue;
			
			// count the number of edges that intersect 
			// with ray cast from midpoint of cloud arc
			// to point at INT_MAX
			
			if (LineSegment.intersects(vertices.getVertex(i).x, vertices.getVertex(i).y, vertices.getVertex(i + 1).x, vertices.getVertex(i + 1).y, x, y, x + Integer.MAX_VALUE, y))
				nbrCrossings++;
		
			
			// When the ray's y equals an edge's start y and that start lies to the right, one
			// crossing is removed from the count.
			if (y == y1)
			{
				if (x1 > x)
					nbrCrossings--;
			}
      }

		if ((nbrCrossings & 1) == 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Same test with the ray cast toward smaller y, for near-horizontal edges.
	 */
	private boolean isPointInsideVertical(double minX, double maxX, double minY, double maxY, double offsetx, double offsety)
   {
		double x = (maxX + minX) / 2 + offsetx, y = (maxY + minY) / 2 + offsety, x1, y1, x2, y2;

		int nbrCrossings = 0;

		if (vertices.getVertexCount() < 3)
			return false;

		for (int i = 0; i < vertices.getVertexCount() - 1; i++)
      {
			x1 = vertices.getVertex(i).x;
			y1 = vertices.getVertex(i).y;

			x2 = vertices.getVertex(i + 1).x;
			y2 = vertices.getVertex(i + 1).y;

			// We compute mx and my so to know whether
			// the mid point
			// is on an existing line.
			double mx = (x1 + x2) / (2.0);
			double my= (y1 + y2) / (2.0);

			if (Math.abs(mx - x) < 1 && Math.abs(my - y) < 1)
				continue;
			
			if (LineSegment.intersects(vertices.getVertex(i).x, vertices.getVertex(i).y, vertices.getVertex(i + 1).x, vertices.getVertex(i + 1).y, x, y, x, y - Integer.MAX_VALUE))
				nbrCrossings++;	
      }

		if ((nbrCrossings & 1) == 0)
			return false;
		else
			return true;
   }
	
	/**
	 * The argument order is p1x, p2x, p1y, p2y, matching addCloudEdge.
	 */
	private double distance(double p1x, double p2x, double p1y, double p2y)
	{
		return Math.sqrt((p2x - p1x)*(p2x - p1x) + (p2y - p1y)*(p2y - p1y));
	}

	@Override
	public void shiftRectangle(float shiftx, float shifty)
	{
		// The rectangle and every vertex move by the same offset, so the cloud stays inside its
		// bounds.
		super.shiftRectangle(shiftx, shifty);

		// now, shift all vertices
		for (int i = 0; i < vertices.getVertexCount(); i++)
		{
			PointF vert = vertices.getVertex(i);
			vert.set(vert.x + shiftx, vert.y + shifty);
		}
		vertices.setModified(true);
	}

	@Override
	protected void readFromDictionary(PdfDictionary dictionary, RenderContext rc, AppearanceResources res, Destinations dests, float pageHeight)
			throws PDFException
	{

		// read the vertices
		PdfArray pdfVertices = (PdfArray) dictionary.get("Vertices");
		Vector vertices = new Vector();
		if (pdfVertices != null)
		{
			PointF pt;
			// Pairs are read from the flat array with y flipped. Example: pageHeight 792 and [100
			// 700] give (100,92). The local Vector shadows the field until it is wrapped into a
			// VertexList.
			for (int i = 0; i < pdfVertices.size(); i += 2)
			{
				pt = new PointF(PdfUtil.toFloat(pdfVertices.get(i)), pageHeight - PdfUtil.toFloat(pdfVertices.get(i + 1)));
				vertices.add(pt);
			}
		}

		this.vertices = new VertexList(vertices);
		
		super.readFromDictionary(dictionary, rc, res, dests, pageHeight);
	}

	@Override
	public void loadExtra(PdfDictionary dictionary) throws PDFException
	{
		super.loadExtra(dictionary);
		// IT is written on every save; Vertices is rewritten with the inverse flip only while the
		// list is modified.
		dict.put("IT", new PdfName(intent));

		if (vertices.isModified())
		{
			PdfArray pdfVertices = new PdfArray();
			PointF pt;
			for (int i = 0; i < vertices.getVertexCount(); i++)
			{
				pt = vertices.getVertex(i);
				pdfVertices.add(new PdfNumber(pt.x));
				pdfVertices.add(new PdfNumber(pageHeight - pt.y));
			}
			dict.put("Vertices", pdfVertices);
			vertices.setModified(false);
		}

	}
	
	@Override
	public void setBorderEffect(String style, int intensity)
	{
		// Writes BE straight into dict, replacing any earlier border effect.
		dict.put("BE", AnnotationBuilder.createBorderEffect(style, intensity));
	}

	@Override
	public String getIntent()
	{
		return intent;
	}

	/**
	 * Writes the cloud outline, stroked in the colour and filled in the interior colour.
	 */
	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder)
	{
		// Uses the same addCloud geometry as getDrawingPicture, so the saved appearance matches
		// the screen.
		addCloud(new StreamPath(writer));
		writer.paintPath(createPaint());
	}

	/**
	 * Adds the scallops along every edge, the closing one included, relative to the rectangle.
	 */
	private void addCloud(Path path)
	{
		int n = vertices.getVertexCount();
		// A single vertex or none produces no path; the modulo makes the last edge close back to
		// vertex 0.
		if (n < 2)
			return;
		float dx = rectangle.left, dy = rectangle.top;
		path.moveTo(vertices.getVertex(0).x - dx, vertices.getVertex(0).y - dy);
		for (int i = 0; i < n; i++)
		{
			PointF p1 = vertices.getVertex(i), p2 = vertices.getVertex((i + 1) % n);
			addCloudEdge(p1.x - dx, p2.x - dx, p1.y - dy, p2.y - dy, path, dx, dy, false);
		}
		path.close();
	}

	@Override
	public void drawAppearance(Canvas canvas, boolean forExport)
	{
		// Draws the cached picture whatever forExport says.
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
	}

	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null)
		{
			drawingPicture = new Picture();
			// The size is rounded up so fractional extents are not clipped; the picture is
			// recorded once and then reused.
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(rectangle.width()), (int) Math.ceil(rectangle.height()));
			Path path = new Path();
			addCloud(path);
			paintShape(c, path, true);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}
	
	@Override
	protected AnnotationStyle createNode() throws PDFException
	{
		AnnotationStyle element = new AnnotationStyle("polygon");
		// Interior Color
		if (hasInternalColor())
			AnnotationBuilder.addColorAttribute(element, "interior-color", getInternalColor());
		
		// Reads the dictionary, so the output reflects the vertices as of the last loadExtra, in
		// PDF coordinates.
		if (dict.get("Vertices") != null)
		{
			PdfArray vertices = (PdfArray) dict.get("Vertices");
			String vertString = "";

			if (vertices != null)
			{
				for (int i = 0; i < vertices.size(); i += 2)
				{
					// Each pair is written as x,y followed by ";", formatted through
					// AnnotationBuilder.numberFormat.
					vertString += AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(vertices.get(i))) + ","
							+ AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(vertices.get(i + 1))) + ";";
				}
			}
			AnnotationBuilder.addChildElement(element, "vertices", vertString);
		}
		
		element.put("IT", getIntent());
		// The intent, intensity and style written here are fixed values, independent of the BE
		// entry.
		element.put("intensity", "2");
		element.put("style", "cloudy");
		 
		return element;
	}

	@Override
	public String getDefaultSubject()
	{
		return "Cloud";
	}
}
