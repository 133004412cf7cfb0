package com.solvalio.android.pdfProcess;

import java.util.Enumeration;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;

/**
 * A page of a PDFDocument: its dictionary, size and rotation, and the resources and content that
 * drawing on it adds.
 */
public class PDFPage {
	protected PDFDocument document;
	protected PdfDictionary pageDict;
	private int rotation;
	private ContentStreamWriter writer;

	public PDFPage(PDFDocument document, PdfDictionary pageDict) {
		this.document = document;
		this.pageDict = pageDict;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public RectF getMediaBox() throws PDFException {
		PdfArray box = (PdfArray) pageDict.get("MediaBox"); //$NON-NLS-1$
		float[] v = new float[4];
		for (int i = 0; i < 4; i++) {
			v[i] = (float) box.get(i).doubleValue();
		}
		return new RectF(v[0], v[1], v[2], v[3]);
	}

	public int getPageRotation() {
		return rotation;
	}

	public void setPageRotation(int rotation) {
		this.rotation = rotation;
	}

	/** The height of the page as shown, after its rotation. */
	public float getDisplayHeight() throws PDFException {
		RectF box = getMediaBox();
		return rotation % 180 == 0 ? box.height() : box.width();
	}

	/** The resource dictionary that content drawn on the page names its resources in. */
	protected PdfDictionary getResources() throws PDFException {
		PdfDictionary res = (PdfDictionary) pageDict.get("Resources"); //$NON-NLS-1$
		if (res == null) {
			res = new PdfDictionary();
			pageDict.put("Resources", res); //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * The writer of a content stream added to the page (after its own content), made on first use.
	 * Coordinates given to it are top-down.
	 */
	public ContentStreamWriter getWriter() throws PDFException {
		if (writer == null) {
			Matrix m = new Matrix();
			m.setTranslate(0, getMediaBox().height());
			writer = new ContentStreamWriter(m, this);
			PdfObject contents = pageDict.getRaw("Contents"); //$NON-NLS-1$
			PdfArray all = new PdfArray();
			if (contents instanceof PdfArray) {
				all = (PdfArray) contents;
			} else if (contents != null) {
				all.add(contents);
			}
			all.addIndirect(writer);
			pageDict.put("Contents", all); //$NON-NLS-1$
		}
		return writer;
	}

	/** A canvas that draws on the page in its shown orientation. */
	public PDFCanvas createCanvas() throws PDFException {
		return new PDFCanvas(this, getWriter());
	}

	/**
	 * Registers value in the resource category type (Font, ExtGState, XObject) and returns its
	 * name: that of an equal entry already there, else prefix with the first free number. Streams
	 * are added as indirect objects and never shared.
	 */
	public String addResource(String type, String prefix, PdfObject value) throws PDFException {
		PdfDictionary res = getResources();
		PdfDictionary dict = (PdfDictionary) res.get(type);
		if (dict == null) {
			dict = new PdfDictionary();
			res.put(type, dict);
		}
		boolean stream = value instanceof PdfStream;
		if (!stream) {
			String text = value.toPdfString();
			for (Enumeration<String> e = dict.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				PdfObject old = dict.get(key);
				if (!(old instanceof PdfStream) && old != null && text.equals(old.toPdfString())) {
					return key;
				}
			}
		}
		int n = 1;
		while (dict.containsKey(prefix + n)) {
			n++;
		}
		if (stream) {
			dict.putIndirect(prefix + n, value);
		} else {
			dict.put(prefix + n, value);
		}
		return prefix + n;
	}

	/** Adds the font to the page resources (WinAnsi encoded) and returns its resource name. */
	public String useFont(PDFFont font) throws PDFException {
		PdfDictionary f = new PdfDictionary();
		f.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		f.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		f.put("BaseFont", new PdfName(font.getBaseFont())); //$NON-NLS-1$
		f.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		return addResource("Font", "F", f); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Adds an ExtGState with these stroke and fill alphas (0..1) and blend mode (null for normal)
	 * and returns its resource name. The blend mode is always set, so that going back to normal
	 * ends an earlier Multiply.
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blend) throws PDFException {
		PdfDictionary gs = new PdfDictionary();
		gs.put("Type", new PdfName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		gs.put("CA", new PdfNumber(strokeAlpha)); //$NON-NLS-1$
		gs.put("ca", new PdfNumber(fillAlpha)); //$NON-NLS-1$
		gs.put("BM", new PdfName(blend == null ? "Normal" : blend)); //$NON-NLS-1$ //$NON-NLS-2$
		return addResource("ExtGState", "GS", gs); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
