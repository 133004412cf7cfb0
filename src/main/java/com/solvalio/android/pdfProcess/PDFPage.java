/*
 * Wraps a page dictionary for reading and editing it. Box and rotation lookups walk the Parent
 * chain through getInherited, and convPoint maps shown coordinates into top-down page space.
 * Drawing goes through one ContentStreamWriter that is appended to /Contents on first use. Fonts
 * and graphics states are registered in the page resources by addResource, which reuses equal
 * entries. Annotations are read lazily into a list that addAnnotation, removeAnnotation and
 * flattenAnnotations keep in step with /Annots, firing a document event after each change.
 */
package com.solvalio.android.pdfProcess;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

/**
 * A page of a document: its dictionary in the page tree, with the entries it inherits from its
 * parents (Resources, MediaBox, CropBox, Rotate). Boxes are RectF(llx, lly, urx, ury): top is the
 * lower y of the box and bottom the upper one.
 */
public class PDFPage {
	protected PDFDocument document;
	protected PdfDictionary pageDict;
	/**
	 * Null until getWriter first runs. After that, /Contents has already been rebuilt around it,
	 * so the rebuild happens at most once per PDFPage.
	 */
	private ContentStreamWriter writer;
	/**
	 * Null until getAnnotations reads /Annots; every other annotation method works on this list.
	 */
	private List<Annotation> annotations;

	/** pageDict may be null for a page outside the page tree, which then gets a dictionary of its own. */
	public PDFPage(PDFDocument document, PdfDictionary pageDict) {
		this.document = document;
		// Every later put (Rotate, Resources, Contents, Annots) needs a dictionary. A fresh one
		// has no Parent, so nothing is inherited and the defaults below apply.
		this.pageDict = pageDict == null ? new PdfDictionary() : pageDict;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public PDFDocument getDocument() {
		return document;
	}

	/** The page's place in its document, from 0. */
	public int getPageIndex() {
		// Returns -1 when the page belongs to no document.
		return document == null ? -1 : document.indexOf(this);
	}

	/** The entry of the page, else of the nearest parent that has it. */
	protected PdfObject getInherited(String key) throws PDFException {
		// The page itself is checked first, then each Parent in turn. A missing Parent, or one
		// that is not a dictionary, ends the walk with null.
		for (PdfDictionary d = pageDict; d != null; d = d.get("Parent") instanceof PdfDictionary ? (PdfDictionary) d.get("Parent") : null) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject value = d.get(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private RectF getBox(String key, RectF defaultBox) {
		try {
			PdfObject box = getInherited(key);
			// Only a four-element array counts as a box. Any other value, like a read failure,
			// falls back to the default.
			if (box instanceof PdfArray && ((PdfArray) box).size() == 4) {
				return PdfRectUtil.createRect((PdfArray) box);
			}
		} catch (PDFException e) {
			// an unreadable box counts as a missing one
		}
		return defaultBox;
	}

	/** The media box; US Letter when the page tree gives none. */
	public RectF getMediaBox() {
		return getBox("MediaBox", new RectF(0, 0, 612, 792)); //$NON-NLS-1$
	}

	/** The crop box, which is the media box when the page tree gives none. */
	public RectF getCropBox() {
		return getBox("CropBox", getMediaBox()); //$NON-NLS-1$
	}

	/** The clockwise rotation of the page when shown: 0, 90, 180 or 270. */
	public int getPageRotation() {
		try {
			// Negative and odd values are normalised. Rotate -90 gives -90 % 360 = -90, then (270
			// % 360) / 90 * 90 = 270. Rotate 100 rounds down to 90, and a missing entry gives 0.
			int rotate = PdfUtil.toIntOrDefault(getInherited("Rotate"), 0) % 360; //$NON-NLS-1$
			return (rotate + 360) % 360 / 90 * 90;
		} catch (PDFException e) {
			return 0;
		}
	}

	public void setPageRotation(int rotation) {
		pageDict.put("Rotate", new PdfInteger(rotation)); //$NON-NLS-1$
	}

	/** The width of the page as shown, in points: the crop box with the rotation applied. */
	public float getDisplayWidth() {
		RectF crop = getCropBox();
		// At 90 or 270 degrees the crop box's height runs across the screen. For example, a 612 by
		// 792 crop box rotated 90 shows 792 wide.
		return getPageRotation() % 180 == 0 ? crop.width() : crop.height();
	}

	public float getDisplayHeight() {
		RectF crop = getCropBox();
		return getPageRotation() % 180 == 0 ? crop.height() : crop.width();
	}

	/**
	 * A point of the page as shown, unzoomed, from its top left corner, in page space with y going
	 * down from the top of the media box (the space of the annotations' rectangles).
	 */
	public PointF convPoint(float x, float y) {
		RectF crop = getCropBox();
		float w = crop.width(), h = crop.height();
		float u = x, v = y;
		// The shown point is turned back through the rotation into crop-box coordinates (u, v),
		// top-down. Example with a 612 by 792 crop at 90: shown (10, 20) gives u = 20 and v = 792
		// - 10 = 782.
		switch (getPageRotation()) {
		case 90:
			u = y;
			v = h - x;
			break;
		case 180:
			u = w - x;
			v = h - y;
			break;
		case 270:
			u = w - y;
			v = x;
			break;
		}
		// crop.left moves x into the media box. mediaBox.bottom - crop.bottom is how far the crop
		// box's top edge lies below the media box's top, in top-down units.
		return new PointF(crop.left + u, getMediaBox().bottom - crop.bottom + v);
	}

	/** The resources the page's content uses; the page is given an empty dictionary when it has none. */
	public PdfDictionary getResources() throws PDFException {
		PdfObject res = getInherited("Resources"); //$NON-NLS-1$
		// A missing or non-dictionary Resources is replaced by an empty one stored on the page
		// itself, so addResource always has a place to write.
		if (!(res instanceof PdfDictionary)) {
			res = new PdfDictionary();
			pageDict.put("Resources", res); //$NON-NLS-1$
		}
		return (PdfDictionary) res;
	}

	/**
	 * The writer of a content stream added to the page (after its own content), made on first use.
	 * Coordinates given to it are top-down from the top of the media box.
	 */
	public ContentStreamWriter getWriter() throws PDFException {
		if (writer == null) {
			Matrix m = new Matrix();
			// The translation by the media box's upper y is what makes top-down coordinates given
			// to the writer start at the box's top edge.
			m.setTranslate(0, getMediaBox().bottom);
			writer = new ContentStreamWriter(m, this);
			// getRaw keeps /Contents as stored, so references to existing streams are carried over
			// as references.
			PdfObject contents = pageDict.getRaw("Contents"); //$NON-NLS-1$
			PdfArray all = new PdfArray();
			if (contents != null) {
				// The page's own content goes between q and Q, so that a state it leaves changed
				// (a cm not undone) does not move what is added after it.
				all.addIndirect(stateStream("q\n")); //$NON-NLS-1$
				if (contents instanceof PdfArray) {
					for (int i = 0; i < ((PdfArray) contents).size(); i++) {
						all.add(((PdfArray) contents).getItem(i));
					}
				} else {
					all.add(contents);
				}
				all.addIndirect(stateStream("Q\n")); //$NON-NLS-1$
			}
			// The writer goes last, so what it draws lies over the page's own content. When the
			// page had no content, the array holds the writer alone.
			all.addIndirect(writer);
			pageDict.put("Contents", all); //$NON-NLS-1$
		}
		return writer;
	}

	private static PdfStream stateStream(String op) throws PDFException {
		PdfStream s = new PdfStream();
		// The operators are plain ASCII, so the platform charset writes the same bytes.
		s.setData(op.getBytes());
		return s;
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
		// A category the page lacks (for example no /Font yet) is created on first use.
		if (dict == null) {
			dict = new PdfDictionary();
			res.put(type, dict);
		}
		boolean stream = value instanceof PdfStream;
		if (!stream) {
			// Equality is by serialised text. Calling useFont twice with Helvetica builds two
			// equal dictionaries, and the second call returns the first call's name, such as F1.
			String text = value.toPdfString();
			for (Enumeration<String> e = dict.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				PdfObject old = dict.get(key);
				if (!(old instanceof PdfStream) && old != null && text.equals(old.toPdfString())) {
					return key;
				}
			}
		}
		// The first free number is taken, so gaps are filled. With F1 and F3 present, the new
		// entry becomes F2.
		int n = 1;
		while (dict.containsKey(prefix + n)) {
			n++;
		}
		// Streams skip the equality search and are always stored indirect under a fresh name.
		// Other values go in directly.
		if (stream) {
			dict.putIndirect(prefix + n, value);
		} else {
			dict.put(prefix + n, value);
		}
		return prefix + n;
	}

	/** Adds the font to the page resources (WinAnsi encoded) and returns its resource name. */
	public String useFont(PDFFont font) throws PDFException {
		// The size is not part of the dictionary, so every size of one base font shares one
		// resource name; the size is applied where the text is drawn.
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

	/**
	 * The page's annotations in the order of its /Annots, read on first use: widgets are those of
	 * the document's form, the others are made by BaseAnnotation.createAnnotation. An entry that
	 * cannot be read is left out.
	 */
	public synchronized List<Annotation> getAnnotations() {
		if (annotations == null) {
			annotations = new Vector<Annotation>();
			try {
				// Read once per PDFPage and kept in a Vector that later calls reuse and change.
				PdfArray annots = (PdfArray) pageDict.get("Annots"); //$NON-NLS-1$
				for (int i = 0; annots != null && i < annots.size(); i++) {
					PdfObject item = annots.getItem(i);
					PdfDictionary dict = (PdfDictionary) annots.get(i);
					if (PdfUtil.isNameEqual(dict.get("Subtype"), "Widget")) { //$NON-NLS-1$ //$NON-NLS-2$
						// A widget is found only through the object and generation numbers of its
						// reference in the document's AcroForm. A direct widget dictionary, a
						// missing form or an unknown widget yields null and is left out.
						WidgetAnnotation widget = item instanceof PdfReference && document.getAcroForm() != null
								? document.getAcroForm().findWidget(((PdfReference) item).getObjectNumber(), ((PdfReference) item).getGeneration()) : null;
						if (widget != null) {
							annotations.add(widget);
						}
						continue;
					}
					// The media box's upper y is passed as the page height, the same value
					// addAnnotation gives through setPageHeight.
					BaseAnnotation annot = BaseAnnotation.createAnnotation(dict, true, new RenderContext(document.getLayerManager()), document.getDestinations(), getMediaBox().bottom);
					if (annot != null) {
						annot.setPage(this);
						annotations.add(annot);
					}
				}
			} catch (PDFException e) {
				// A PDFException ends the loop. Annotations read before it stay in the list, and
				// those after it are left out.
				DebugFlags.logError(e);
			}
		}
		return annotations;
	}

	/** Writes what changed in the annotations read so far into their dictionaries: their points and appearances. */
	synchronized void updateAnnotations() throws PDFException {
		// Annotations never read are not touched, so a page whose getAnnotations was never called
		// is left unchanged.
		for (int i = 0; annotations != null && i < annotations.size(); i++) {
			BaseAnnotation annot = (BaseAnnotation) annotations.get(i);
			annot.loadExtra(null);
			annot.buildAppearance(document, false);
		}
	}

	/** The topmost shown annotation that holds the point (page space, top-down), or null. */
	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		List<Annotation> all = getAnnotations();
		// Later entries in /Annots are drawn over earlier ones, so scanning from the end returns
		// the topmost hit first.
		for (int i = all.size() - 1; i >= 0; i--) {
			BaseAnnotation annot = (BaseAnnotation) all.get(i);
			if (!annot.isHidden() && annot.containsPoint(x, y)) {
				return annot;
			}
		}
		return null;
	}

	/** Puts the annotation on the page, last in its /Annots, and tells the document's listeners (event 8). */
	public void addAnnotation(BaseAnnotation annot) throws PDFException {
		annot.setPage(this);
		annot.setPageHeight(getMediaBox().bottom);
		// Going through getAnnotations makes sure the existing annotations are read before the new
		// one is appended, so the list keeps /Annots order.
		getAnnotations().add(annot);
		PdfArray annots = (PdfArray) pageDict.get("Annots"); //$NON-NLS-1$
		if (annots == null) {
			annots = new PdfArray();
			pageDict.put("Annots", annots); //$NON-NLS-1$
		}
		// The dictionary is added as an indirect object, matching the references that
		// getAnnotations resolves for widgets.
		annots.addIndirect(annot.getDict());
		document.setIsDocumentModified(true);
		// The document is marked modified before listeners are told, so a listener sees the
		// changed state.
		document.fireDocumentEvent(new DocumentEvent(document, 8, getPageIndex(), annot));
	}

	/** Takes the annotation off the page and out of its /Annots, and tells the document's listeners (event 10). */
	public void removeAnnotation(Annotation annot) throws PDFException {
		getAnnotations().remove(annot);
		PdfArray annots = (PdfArray) pageDict.get("Annots"); //$NON-NLS-1$
		// Scanning from the end means a removal does not shift entries still to be checked. Every
		// entry identical to the annotation's dictionary is removed, not only the first.
		for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
			if (annots.get(i) == ((BaseAnnotation) annot).getDict()) {
				annots.remove(i);
			}
		}
		document.setIsDocumentModified(true);
		document.fireDocumentEvent(new DocumentEvent(document, 10, getPageIndex(), annot));
	}

	/**
	 * Draws the appearance of each shown annotation into the page's content and takes the
	 * annotations off the page (and /Annots with them, when no widget is left); widgets stay, as
	 * they belong to the form. The flag is the one the viewer's save passes (true); it changes
	 * nothing here.
	 */
	public void flattenAnnotations(boolean flag) throws PDFException {
		AppearanceResources resources = new AppearanceResources(null, getResources());
		// removeAnnotation changes the list during the loop, so the loop iterates over a copy.
		for (Annotation annot : new Vector<Annotation>(getAnnotations())) {
			if (annot instanceof WidgetAnnotation) {
				continue;
			}
			// A hidden annotation is removed without being drawn. Drawing goes into getWriter, so
			// the first flatten also wraps the page's content in q/Q.
			if (!annot.isHidden()) {
				((BaseAnnotation) annot).drawAppearanceForm(document, getResources(), resources, getWriter());
			}
			// Each removal marks the document modified and fires its own event 10.
			removeAnnotation(annot);
		}
		// Removal happens only when the array is empty, so /Annots stays whenever a widget
		// remains.
		if (pageDict.get("Annots") instanceof PdfArray && ((PdfArray) pageDict.get("Annots")).size() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			pageDict.remove("Annots"); //$NON-NLS-1$
		}
	}
}
