/*
 * Draws and serialises an ellipse annotation that fills its rectangle. The same four-curve outline
 * is built twice: once as PDF content-stream operators for the appearance stream, and once as an
 * Android Path recorded into a cached Picture for on-screen drawing. The fill flag maps onto the
 * base class's internal colour. createNode writes that colour as an interior-color attribute, and
 * readCircleNode reads it back into the IC entry.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Circle;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;

public class CircleAnnotation extends ShapeAnnotationBase implements Circle {

	public CircleAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public CircleAnnotation(String pageText) {
		super(pageText);
		setSubtype("Circle"); //$NON-NLS-1$
	}

	@Override
	public String getSubtype() {
		return "Circle"; //$NON-NLS-1$
	}

	/**
	 * Creates a fresh instance with page height 0, then lets copyTo transfer this annotation's
	 * state into it.
	 */
	public BaseAnnotation copyCircle() {
		CircleAnnotation circle = new CircleAnnotation(0);
		copyTo(circle);
		return circle;
	}

	@Override
	public String getDefaultSubject() {
		return "Circle"; //$NON-NLS-1$
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter csbRenderer, ContentStreamBuilder cos) {
		PDFPaint paint = createPaint();
		float borderWidth = getBorderWidth();	
		// The outline is inset by half the border width, so a stroke centred on it stays inside
		// the rectangle; a border of 2 puts the path 1 unit in.
		float penStartX = borderWidth / 2;
		float penStartY = borderWidth / 2;
		
		float width = getRectangle().width();
		float height = getRectangle().height();
		
		// Bezier control point offsets approximating each quarter of the ellipse
		float dx = (float) (0.5522847498 * width / 2.0);
		float dy = (float) (0.5522847498 * height / 2.0);			
		// xe and ye are the centre, and dx and dy are the standard 0.5522847498 Bezier circle
		// constant times each radius; a 100 by 60 rectangle gives dx of about 27.6 and dy of about
		// 16.6.
		float xe = width / 2.0f;
		float ye = height / 2.0f;
		
		// The path starts at the left midpoint and draws four quarter curves through the top,
		// right and bottom midpoints back to the start; for 100 by 60 with border 2 that is
		// (1,30), (50,1), (99,30), (50,59), (1,30).
		csbRenderer.moveTo(penStartX, ye);
        csbRenderer.curveTo(penStartX, ye - dy, xe - dx, penStartY, xe, penStartY);
        csbRenderer.curveTo(xe + dx, penStartY, width - penStartX, ye - dy, width - penStartX, ye);
        csbRenderer.curveTo(width - penStartX, ye + dy, xe + dx, height - penStartY, xe, height - penStartY);
        csbRenderer.curveTo(xe - dx, height - penStartY, penStartX, ye + dy, penStartX, ye);
        csbRenderer.paintPath(paint);
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is built once and then reused for as long as drawingPicture stays non-null.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			
			float borderWidth = getBorderWidth();	
			float penStartX = borderWidth / 2;
			float penStartY = borderWidth / 2;

			float width = getRectangle().width();
			float height = getRectangle().height();

			// Bezier control point offsets approximating each quarter of the ellipse
			float dx = (float) (0.5522847498 * width / 2.0);
			float dy = (float) (0.5522847498 * height / 2.0);			
			float xe = width / 2.0f;
			float ye = height / 2.0f;

			Path p = new Path();
			p.moveTo(penStartX, ye);
			p.cubicTo(penStartX, ye - dy, xe - dx, penStartY, xe, penStartY);
			p.cubicTo(xe + dx, penStartY, width - penStartX, ye - dy, width - penStartX, ye);
			p.cubicTo(width - penStartX, ye + dy, xe + dx, height - penStartY, xe, height - penStartY);
			p.cubicTo(xe - dx, height - penStartY, penStartX, ye + dy, penStartX, ye);

			// The recording size truncates the rectangle's width and height to whole pixels.
			Canvas c = drawingPicture.beginRecording((int) width, (int) height);
			paintShape(c, p, true);
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}

	@Override
	public void setHasFillColor(boolean hasfill) {
		setInternalColorEnabled(hasfill);
		
	}

	@Override
	public boolean hasFillColor() {
		return hasInternalColor();
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException  {
		AnnotationStyle c = new AnnotationStyle("circle"); //$NON-NLS-1$
		
		// The colour attribute is written only when fill is enabled, so an unfilled circle exports
		// a bare circle node.
		if (hasInternalColor()) {
			AnnotationBuilder.addColorAttribute(c, "interior-color", getInternalColor()); //$NON-NLS-1$
		}
		
		return c;
	}

	protected static void readCircleNode(AnnotationStyle node, PdfDictionary dict) throws PDFException  {
		// This is the inverse of createNode: it fixes the subtype and copies interior-color into
		// IC only when that attribute is present.
		PdfName pdfname = new PdfName("Circle"); //$NON-NLS-1$
		dict.put("Subtype", pdfname); //$NON-NLS-1$				
		
		if (node.getAttribute("interior-color") != null) { //$NON-NLS-1$
			dict.put("IC", AnnotationBuilder.parseColor(node.getAttribute("interior-color"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
