/*
 * Draws a Square annotation both as a screen picture through paintShape and as an appearance
 * stream with createPaint. In both cases the rectangle is inset by half the border width. The fill
 * is the shape base's interior colour, which createNode saves as interior-color;
 * populateSquareDictionary reads nodes with the circle code.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.xml.AnnotationStyle;

/**
 * Square (rectangle) annotation filling its rectangle, the stroke inset by half the border width.
 */
public class SquareAnnotation extends ShapeAnnotationBase {

	public SquareAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public SquareAnnotation(String pageText) {
		super(pageText);
	}

	@Override
	public String getSubtype() {
		return "Square"; //$NON-NLS-1$
	}

	@Override
	public String getDefaultSubject() {
		return "Rectangle"; //$NON-NLS-1$
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder cos) {
		float bw = getBorderWidth();
		// drawRect takes origin and size here: a 100 by 50 rectangle with border 4 gives 2, 2, 96,
		// 46, so the stroke's outer edge meets the rectangle.
		writer.drawRect(createPaint(), bw / 2, bw / 2, getRectangle().width() - bw, getRectangle().height() - bw);
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			float bw = getBorderWidth() / 2;
			float width = getRectangle().width();
			float height = getRectangle().height();
			Canvas c = drawingPicture.beginRecording((int) width, (int) height);
			Path p = new Path();
			// This is the corner form, and bw already holds half the border, so width - bw is the
			// right edge.
			p.addRect(bw, bw, width - bw, height - bw, Path.Direction.CW);
			paintShape(c, p, true);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	public void setHasFillColor(boolean hasfill) {
		// The fill colour is the interior colour switch under another name.
		setInternalColorEnabled(hasfill);
	}

	public boolean hasFillColor() {
		return hasInternalColor();
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException {
		AnnotationStyle s = new AnnotationStyle("square"); //$NON-NLS-1$
		if (hasInternalColor()) {
			AnnotationBuilder.addColorAttribute(s, "interior-color", getInternalColor()); //$NON-NLS-1$
		}
		return s;
	}

	protected static void populateSquareDictionary(AnnotationStyle node, PdfDictionary dict) throws PDFException {
		// Square nodes share the circle attributes; Subtype is put afterwards so Square wins.
		CircleAnnotation.readCircleNode(node, dict);
		dict.put("Subtype", new PdfName("Square")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
