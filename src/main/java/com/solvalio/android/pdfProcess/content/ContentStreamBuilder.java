/*
 * Reuses PDFPage's drawing and resource code to build a standalone form XObject. The base page
 * gets an empty dictionary, and the overrides redirect the media box, resources and writer to this
 * builder's own state. Because getResources returns the writer's /Resources, fonts and graphics
 * states registered through useFont or useExtGState land inside the XObject. buildDictionary
 * returns the finished stream.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A page whose content is one stream, used to build appearance streams and other form XObjects:
 * its writer is the form XObject itself, with the media box as its BBox and resources of its own.
 */
public class ContentStreamBuilder extends PDFPage {
	private final RectF mediaBox;
	private final ContentStreamWriter writer;

	/**
	 * @param resources not read: the callers pass null, and the builder starts with resources of its own
	 * @param mediaBox the box the content is drawn in; its height flips the writer's top-down y
	 */
	public ContentStreamBuilder(PDFDocument document, PdfDictionary resources, RectF mediaBox) throws PDFException {
		super(document, null);
		// The box is copied, so later changes to the caller's RectF do not move the XObject.
		this.mediaBox = new RectF(mediaBox);
		Matrix m = new Matrix();
		// The translation uses the box's height rather than its upper y as PDFPage does. The two
		// agree when the box's lower y is 0.
		m.setTranslate(0, mediaBox.height());
		writer = new ContentStreamWriter(m, this);
		writer.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray bbox = new PdfArray();
		// Written in llx, lly, urx, ury order, following the RectF convention in which top holds
		// the lower y.
		for (float v : new float[] { mediaBox.left, mediaBox.top, mediaBox.right, mediaBox.bottom }) {
			bbox.add(new PdfNumber(v));
		}
		writer.put("BBox", bbox); //$NON-NLS-1$
		writer.setResources(new PdfDictionary());
	}

	@Override
	public RectF getMediaBox() {
		return new RectF(mediaBox);
	}

	@Override
	public PdfDictionary getResources() throws PDFException {
		return (PdfDictionary) writer.get("Resources"); //$NON-NLS-1$
	}

	@Override
	public ContentStreamWriter getWriter() {
		return writer;
	}

	/** The form XObject: the writer's stream with its BBox and Resources. */
	public PdfDictionary buildDictionary() {
		return writer;
	}

	/** Draws the bitmap (stored lossless) to fill w by h from the top-left corner. */
	public void addBitmap(Bitmap bitmap, ContentStreamWriter csw, int w, int h) {
		try {
			XObjectResource image = new XObjectResource(this, bitmap, 0);
			Matrix m = new Matrix();
			m.setScale(w, h);
			// The image's unit square is scaled to w by h, then shifted by -h. For w = 100 and h =
			// 50, the square covers x 0..100 and y -50..0 before csw's own transform.
			m.postTranslate(0, -h);
			csw.drawXObject(image, null, m);
		} catch (PDFException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Draws the image file at path as addBitmap does; nothing when it cannot be decoded. */
	public void addImage(String path, String detail, ContentStreamWriter csw, int w, int h) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			addBitmap(bitmap, csw, w, h);
		}
	}
}
