/*
 * Models a polygon or polyline annotation built from a vertex list held in top-down page space,
 * where y is the page height minus the PDF y value. readFromDictionary loads the vertices from the
 * Vertices array, shiftRectangle moves them, and loadExtra writes them back only when the list is
 * flagged as modified. revalidateRectangle derives the bounding rectangle from them. The same
 * outline, offset by the rectangle's top-left corner, feeds both the PDF appearance stream and a
 * cached Android Picture. An intent of PolygonDimension makes the annotation an area measurement
 * computed with the shoelace formula.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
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

import java.util.Vector;

public class PolygonAnnotation extends ShapeAnnotationBase implements Polygon {
	/**
	 * When false, the outline is left open, stroked rather than filled, and has no area.
	 */
	private boolean closed = true;
	private VertexList vertices;
	private String borderEffect;
	/**
	 * Border effect style name and intensity, kept in step with the BE entry by setBorderEffect
	 * and filled in by readFromDictionary.
	 */
	private int borderEffectIntensity;
	private String intent;
	/**
	 * Cached result of comparing the intent with PolygonDimension, set in initIntent.
	 */
	private boolean intentDimension;

	public PolygonAnnotation(float pageHeight, String intent) {
		super(pageHeight);

		initIntent(intent);
		vertices = new VertexList();
	}
	
	public PolygonAnnotation(String pageText, String intent) {
		super(pageText);
		
		initIntent(intent);
		vertices = new VertexList();
	}

	public PolygonAnnotation(String pageText, Vector v, String intent) {
		super(pageText);
		
		initIntent(intent);
		
		// A null or empty vector gives an empty list, for which revalidateRectangle yields a 1 by
		// 1 rectangle at the origin.
		if (v != null && v.size() > 0) {
			vertices = new VertexList(v);
		} else {
			vertices = new VertexList();
		}
		
		revalidateRectangle();
	}
	
	/**
	 * Runs after the superclass constructor because it writes to the inherited dict; a null intent
	 * writes no IT entry and skips the measure dictionary, but the subject is still set.
	 */
	private void initIntent(String intent) {
		this.intent = intent;
		
		intentDimension = PdfUtil.isSameText(this.intent, "PolygonDimension"); //$NON-NLS-1$
    
		if (this.intent != null) {
			dict.put("IT", new PdfName(this.intent));  //$NON-NLS-1$
			syncMeasureDictionary();
		}
		setSubject(getDefaultSubject());
	}

	public BaseAnnotation copyPolygon() {
		PolygonAnnotation polygon = new PolygonAnnotation(null, getIntent());
		polygon.setClosed(false);
		copyTo(polygon);
		return polygon;
	}

	@Override
	public String getSubtype() {
		return "Polygon"; //$NON-NLS-1$
	}

	@Override
	public void setBorderEffect(String borderEffect, int borderEffectIntensity) {
		this.borderEffect = borderEffect;
		this.borderEffectIntensity = borderEffectIntensity;
		dict.put("BE", AnnotationBuilder.createBorderEffect(borderEffect, borderEffectIntensity)); //$NON-NLS-1$
	}
	
	@Override
	public String getIntent() {
		return intent;
	}
	
	@Override
	public boolean isIntentDimension() {
		return intentDimension;
	}
	
	@Override
	public void revalidateRectangle() {
		// With no vertices, every bound stays 0.
		float xmin = 0;
		float ymin = 0;
		float xmax = 0;
		float ymax = 0;
		
		// Vertices (10,20) and (30,5) give a rectangle from (10,5) to (31,21); adding one unit to
		// the maximum edges gives a single vertex a 1 by 1 rectangle instead of an empty one.
		if (vertices.getVertexCount() > 0) {
			PointF vertex = vertices.getVertex(0);
			xmin = xmax = vertex.x;
			ymin = ymax = vertex.y;
			
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				vertex = vertices.getVertex(i);
				
				xmin = Math.min(xmin, vertex.x);
				ymin = Math.min(ymin, vertex.y);
				
				xmax = Math.max(xmax, vertex.x);
				ymax = Math.max(ymax, vertex.y);
			}
		}

		setRectangle(new RectF(xmin, ymin, xmax + 1, ymax + 1));
	}
	
	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void shiftRectangle(float deltaX, float deltaY) {
		// Each vertex returned by getVertex is shifted by the same delta as the rectangle, and the
		// list is flagged so that loadExtra rewrites the Vertices array.
		super.shiftRectangle(deltaX, deltaY);
		
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF vertex = vertices.getVertex(i);
			vertex.set(vertex.x + deltaX, vertex.y + deltaY);
		}
		vertices.setModified(true);
	}
	
	@Override
	protected void readFromDictionary(PdfDictionary annotDict, RenderContext rc, 
			AppearanceResources resources, Destinations destOwner, float pageHeight ) throws PDFException {

		PdfArray verticesArr = (PdfArray) annotDict.get("Vertices"); //$NON-NLS-1$
		Vector v = new Vector();

		if (verticesArr != null) {
			// Entries are read as x,y pairs, with y flipped against pageHeight; PDF y 700 on a
			// page 792 high becomes 92.
			for (int i = 0; i < verticesArr.size(); i += 2) {
				v.add(new PointF(PdfUtil.toFloat(verticesArr.get(i)), pageHeight - PdfUtil.toFloat(verticesArr.get(i + 1))));
			}
		}

		vertices = new VertexList(v);

		// The border effect fields change only when BE holds an S name, and the intensity is taken
		// from I.
		if (annotDict.get("BE") != null) { //$NON-NLS-1$
			PdfDictionary borderEffectDict = (PdfDictionary) annotDict.get("BE"); //$NON-NLS-1$

			PdfName pdfStyle = (PdfName) borderEffectDict.get("S"); //$NON-NLS-1$

			if (pdfStyle != null) {
				int i = PdfUtil.toInt(borderEffectDict.get("I")); //$NON-NLS-1$

				borderEffect = pdfStyle.getName();
				borderEffectIntensity = i;
			}
		}

		// The vertex list and border effect are filled in before the superclass reads the
		// remaining entries.
		super.readFromDictionary(annotDict, rc, resources, destOwner, pageHeight);
	}

	@Override
	public void setPageHeight(float pageHeight) {
		// Only a real change of page height flags the vertices, since their stored PDF y values
		// are computed from it.
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);

			vertices.setModified(true);
		}
	}
	
	@Override
	public void loadExtra(PdfDictionary parent ) throws PDFException {
		super.loadExtra(parent);

		// Vertices are written back only when flagged, converting each y back with pageHeight;
		// clearing the flag afterwards stops repeated calls from rebuilding the array.
		if (vertices.isModified()) {
			PdfArray verticesArr = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF vertex = vertices.getVertex(i);

				verticesArr.add(new PdfNumber(vertex.x));
				verticesArr.add(new PdfNumber(pageHeight - vertex.y));
			}

			dict.put("Vertices", verticesArr); //$NON-NLS-1$
			vertices.setModified(false);
		}
	}
	
	@Override
	public void buildAppearanceStream( ContentStreamWriter csbRenderer, ContentStreamBuilder csb ) {
		// The outline is added to the content stream through a StreamPath wrapper around the
		// writer before it is painted.
		addOutline(new StreamPath(csbRenderer));
		PDFPaint paint = createPaint();
		// an open outline is not filled: the interior colour of a polyline is its endings'
		if (!isClosed())
			paint.setStyle(PDFPaint.Style.STROKE);
		csbRenderer.paintPath(paint);
	}

	/**
	 * Adds the outline through the vertices, relative to the rectangle; closed unless this is a
	 * polyline.
	 */
	private void addOutline(Path path) {
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF v = vertices.getVertex(i);
			if (i == 0)
				path.moveTo(v.x - getRectangle().left, v.y - getRectangle().top);
			else
				path.lineTo(v.x - getRectangle().left, v.y - getRectangle().top);
		}
		// A closing segment is added only for a closed shape with at least three vertices.
		if (isClosed() && vertices.getVertexCount() > 2)
			path.close();
	}
	
	@Override
	public Vertices getVertices() {
		return vertices;
	}

	@Override
	public String getDefaultSubject() {
		if (isIntentDimension()) {
			return "Area"; //$NON-NLS-1$
		} else {
			return "Polygon"; //$NON-NLS-1$
		}
	}

	// Shoelace formula; only closed polygons with more than two vertices have an area
	public float computeArea() {
		// measuredValue is reset first, so an open shape or one with fewer than three vertices
		// reports 0. For the square (0,0), (10,0), (10,10), (0,10), the pair terms are 0, 100 and
		// 100, the closing term is 0, and half of 200 gives 100.
		measuredValue = 0;
		if (isClosed() && vertices.getVertexCount() > 2) {
			for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
				PointF v1 = vertices.getVertex(i);
				PointF v2 = vertices.getVertex(i + 1);
				measuredValue += v1.x * v2.y - v2.x * v1.y;
			}

			PointF v1 = vertices.getVertex(0);
			PointF v2 = vertices.getVertex(vertices.getVertexCount() - 1);
			measuredValue += v2.x * v1.y - v1.x * v2.y;

			measuredValue = (float) (measuredValue * 0.5);
			// Taking the absolute value makes the result independent of the vertices' winding
			// order.
			measuredValue = Math.abs(measuredValue);
		}
		return measuredValue;
	}
	
	public void updateAreaContents() {
		// Area scales with the square of scaleFactor, so a factor of 2 quadruples the displayed
		// value.
		setContents(formatMeasure((float) (computeArea() * Math.pow(scaleFactor, 2)),getANumbers()));
	}
	
	public void setMeasuredValue(float measuredValue) {
		this.measuredValue = measuredValue;
	}
	
	public double getMeasuredValue() {
		return measuredValue;
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			// Rounding up lets the recorded picture cover fractional rectangle sizes.
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			Path path = new Path();
			addOutline(path);
			paintShape(c, path, isClosed());
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}
	
	@Override
	protected AnnotationStyle createNode() throws PDFException  {
		// The element name is the lower-cased subtype, so a subclass that overrides getSubtype
		// gets its own element name.
		AnnotationStyle p = new AnnotationStyle(getSubtype().toLowerCase()); //$NON-NLS-1$
		
		if (hasInternalColor()) {
			AnnotationBuilder.addColorAttribute(p, "interior-color", getInternalColor()); //$NON-NLS-1$
		}
	
		// Vertices are exported from the dictionary entry, in PDF coordinates, rather than from
		// the live list, as pairs such as 10,20;30,5; where each pair ends with a semicolon.
		if (dict.get("Vertices") != null) { //$NON-NLS-1$
			PdfArray verticesArr = (PdfArray) dict.get("Vertices"); //$NON-NLS-1$
			String val = ""; //$NON-NLS-1$
	
			if (verticesArr != null) {
				for (int i = 0; i < verticesArr.size(); i += 2) {
					val += AnnotationBuilder.numberFormat.format(PdfUtil
							.toDouble(verticesArr.get(i)))
							+ "," + AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(verticesArr.get(i + 1))) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
	
			AnnotationBuilder.addChildElement(p, "vertices", val); //$NON-NLS-1$
		}

		return p;
	}

	/**
	 * Rebuilds the PDF entries from a style node: the subtype, IC and Vertices, plus, for the
	 * cloudy style, a BE dictionary with style C.
	 */
	protected static void readPolygonNode(AnnotationStyle node, PdfDictionary dict) throws PDFException  {
		PdfName pdfname = new PdfName("Polygon"); //$NON-NLS-1$
		dict.put("Subtype", pdfname); //$NON-NLS-1$				
		
	
		if (node.getAttribute("interior-color") != null) { //$NON-NLS-1$
			dict.put("IC", AnnotationBuilder.parseColor(node.getAttribute("interior-color"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	
		AnnotationStyle vertices = node.getChild("vertices"); //$NON-NLS-1$
		if (vertices != null) {
			dict.put("Vertices", AnnotationBuilder.toNumberArray(vertices.getText())); //$NON-NLS-1$
		}
	
		if (node.getAttribute("style") != null && node.getAttribute("style").equals("cloudy")) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfDictionary borderEffect = new PdfDictionary();
			PdfName pdfname1 = new PdfName("C"); //$NON-NLS-1$
			borderEffect.put("S", pdfname1); //$NON-NLS-1$
			
			String intensity = node.getAttribute("intensity"); //$NON-NLS-1$
			if (intensity != null) {
				// Integer.parseInt throws NumberFormatException for a non-integer intensity; when
				// the attribute is absent, the intensity defaults to 2.
				borderEffect.put("I", new PdfNumber(Integer.parseInt(intensity))); //$NON-NLS-1$
			} else {
				borderEffect.put("I", new PdfNumber(2.0));	 //$NON-NLS-1$
			}
			
			dict.put("BE", borderEffect); //$NON-NLS-1$
		}
	}

}
