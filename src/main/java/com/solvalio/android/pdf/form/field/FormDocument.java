/*
 * Builds a document's interactive form from its /AcroForm dictionary and keeps its top-level
 * fields. The constructor first turns each /Fields entry into a field tree through
 * BaseFormField.createField. It then walks every page's Annots to attach the widgets found in
 * those trees to their pages, so the trees must exist before the pages are scanned. Lookups by
 * full name rebuild a map from the top-level fields on each call. FDF and XML import match only
 * top-level fields by name and leave the rest to each field. flatten draws widget appearances into
 * page content, removes the form and empties the field list.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.common.AnnotationParseException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The form of a document, built from its /AcroForm dictionary: the field tree (made through
 * BaseFormField.createField for each /Fields entry), the default resources and appearance, the
 * calculation order, and the FDF and XML export and import of the values.
 */
public class FormDocument implements AcroForm
{
	private final PDFDocument document;
	private final PdfDictionary acroDict;
	/**
	 * Top-level fields only, in /Fields order; kids live inside each field. flatten empties it.
	 */
	private final Vector fields = new Vector();
	private final XfaForm xfaRoot;

	public FormDocument(PDFDocument document, PdfDictionary acroDict) throws PDFException
	{
		this.document = document;
		this.acroDict = acroDict;
		PdfObject xfa = acroDict.get("XFA"); //$NON-NLS-1$
		// xfaRoot is set before any field is created, so fields built below can already reach it
		// through getXfaRoot.
		xfaRoot = xfa == null ? null : new XfaForm(this, xfa);
		// Every top-level field created below shares one resource set built from the default
		// resources (DR) and one render context.
		AppearanceResources resources = new AppearanceResources(null, getResources());
		RenderContext rc = new RenderContext();
		PdfArray list = (PdfArray) acroDict.get("Fields");
		// Without /Fields the form starts with no fields.
		for (int i = 0; list != null && i < list.size(); i++)
		{
			PdfObject item = list.getItem(i);
			// getItem gives the entry as stored, so an indirect entry yields its object number and
			// generation; a direct entry asks the object for its reference, and with none both are
			// passed as 0.
			PdfReference ref = item instanceof PdfReference ? (PdfReference) item : item.getReference();
			BaseFormField field = BaseFormField.createField(this, null, (PdfDictionary) list.get(i), resources, rc,
					ref == null ? 0 : ref.getObjectNumber(), ref == null ? 0 : ref.getGeneration(), null);
			// createField may return null, and such entries are left out of the field list.
			if (field != null)
				fields.add(field);
		}
		// Each widget is placed on the page whose Annots hold it, its Rect turned to the page's
		// top-down space.
		for (int i = 0; i < document.getPageCount(); i++)
		{
			PDFPage page = document.getPage(i);
			PdfArray annots = (PdfArray) page.getPageDict().get("Annots"); //$NON-NLS-1$
			for (int j = 0; annots != null && j < annots.size(); j++)
			{
				PdfObject item = annots.getItem(j);
				// Only entries stored as references are matched, by object number and generation,
				// against the widgets of the field trees; direct entries and annotations that are
				// not form widgets are skipped.
				WidgetAnnotation w = item instanceof PdfReference ? findWidget(((PdfReference) item).getObjectNumber(), ((PdfReference) item).getGeneration()) : null;
				if (w != null)
				{
					w.setPage(page);
					w.setVerticalPosition(page.getMediaBox().bottom);
				}
			}
		}
	}

	public PDFDocument getDocument()
	{
		return document;
	}

	public PdfDictionary getDictionary()
	{
		return acroDict;
	}

	/** True when the viewer must build the widgets' appearances (NeedAppearances). */
	public boolean needsAppearances()
	{
		try
		{
			PdfObject na = acroDict.get("NeedAppearances");
			// Only a boolean true counts; a missing entry, any other type or a read failure gives
			// false.
			return na instanceof PdfBoolean && ((PdfBoolean) na).booleanValue();
		}
		catch (PDFException e)
		{
			return false;
		}
	}

	/** The default resources (DR). */
	public PdfDictionary getResources()
	{
		try
		{
			// A missing DR or a read failure gives null.
			return (PdfDictionary) acroDict.get("DR");
		}
		catch (PDFException e)
		{
			return null;
		}
	}

	/** The fonts of the default resources. */
	public PdfDictionary getFontResources()
	{
		try
		{
			PdfDictionary dr = getResources();
			return dr == null ? null : (PdfDictionary) dr.get("Font");
		}
		catch (PDFException e)
		{
			return null;
		}
	}

	/** The form's text alignment (Q), as BaseFormField.parseTextAlign codes it; left by default. */
	public int getDefaultHorzTextAlign()
	{
		try
		{
			int align = BaseFormField.parseTextAlign(acroDict);
			// parseTextAlign gives -1 when Q is absent, and a read failure also falls back to 2.
			return align == -1 ? 2 : align;
		}
		catch (PDFException e)
		{
			return 2;
		}
	}

	/** The XFA side of the form (its /XFA), or null when it has none. */
	public XfaForm getXfaRoot()
	{
		return xfaRoot;
	}

	@Override
	public Vector getFields()
	{
		return fields;
	}

	@Override
	public Hashtable getFieldMap()
	{
		// Builds a new map on every call by merging each top-level field's own map; when two trees
		// share a full name, the later field in /Fields wins.
		Hashtable map = new Hashtable();
		for (int i = 0; i < fields.size(); i++)
			map.putAll(((BaseFormField) fields.get(i)).getFieldMap());
		return map;
	}

	@Override
	public FormField getField(String fullName)
	{
		// Rebuilds the whole map each time, so every lookup walks all trees; an unknown name gives
		// null.
		return (FormField) getFieldMap().get(fullName);
	}

	@Override
	public void resetFields() throws PDFException
	{
		for (int i = 0; i < fields.size(); i++)
			((BaseFormField) fields.get(i)).reset();
	}

	/** Runs the calculate scripts of the fields in the calculation order (CO). */
	public void calculate(FormField source) throws PDFException
	{
		// Without CO no calculate script runs.
		PdfArray co = (PdfArray) acroDict.get("CO");
		// Snapshot of every field by full name, searched once for each CO entry.
		Vector all = new Vector(getFieldMap().values());
		for (int i = 0; co != null && i < co.size(); i++)
		{
			PdfObject d = co.get(i);
			for (int j = 0; j < all.size(); j++)
			{
				BaseFormField f = (BaseFormField) all.get(j);
				// Matches by identity, so a CO entry finds a field only when co.get returns the
				// very dictionary the field holds; an entry listed twice runs twice, in CO order.
				if (f.getDict() == d)
					f.runCalculate(source);
			}
		}
	}

	@Override
	public void exportFDF(OutputStream out, String fileName) throws PDFException, IOException
	{
		OutputWriter w = new OutputWriter(out);
		// Writes a minimal FDF: object 1 holds /FDF with /Fields, and the trailer's /Root points
		// at it.
		w.write("%FDF-1.2\n1 0 obj\n<< /FDF << "); //$NON-NLS-1$
		if (fileName != null)
			w.write("/F " + ValueField.literal(fileName) + " "); //$NON-NLS-1$ //$NON-NLS-2$
		w.write("/Fields [\n"); //$NON-NLS-1$
		for (int i = 0; i < fields.size(); i++)
		{
			w.write("<<\n"); //$NON-NLS-1$
			((BaseFormField) fields.get(i)).writeFieldName(w);
			w.write(">>\n"); //$NON-NLS-1$
		}
		w.write("] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"); //$NON-NLS-1$
		// The stream is flushed and left open for the caller.
		w.flush();
	}

	@Override
	public void importFDF(InputStream in) throws PDFException, IOException
	{
		byte[] data = readAll(in);
		// ISO-8859-1 maps each byte to one char, so the index found in the string is also the byte
		// offset in data.
		int start = new String(data, "ISO-8859-1").indexOf(" obj"); //$NON-NLS-1$ //$NON-NLS-2$
		if (start < 0)
			throw new PDFException("Not an FDF file"); //$NON-NLS-1$
		// Parsing starts right after the four characters of " obj": with " obj" at offset 5, the
		// reader covers byte 9 to the end.
		ContentReader reader = new ContentReader(data, start + 4, data.length - start - 4);
		PdfDictionary root = (PdfDictionary) ObjectParser.parseObject(reader, null);
		PdfArray list = (PdfArray) ((PdfDictionary) root.get("FDF")).get("Fields"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; list != null && i < list.size(); i++)
		{
			PdfDictionary d = (PdfDictionary) list.get(i);
			// Only top-level fields are matched, by their partial name /T; entries without /T or
			// with an unknown name are skipped, and mergeDict applies the rest of a matched entry.
			BaseFormField field = findTop(d.get("T") == null ? null : d.get("T").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
			if (field != null)
				field.mergeDict(d);
		}
	}

	@Override
	public void exportXML(OutputStream out) throws PDFException, IOException
	{
		// The XML has a fields root with one subtree per top-level field, each field adding its
		// own, and it is written as UTF-8.
		AnnotationStyle root = new AnnotationStyle("fields"); //$NON-NLS-1$
		for (int i = 0; i < fields.size(); i++)
			((BaseFormField) fields.get(i)).createFieldNode(root);
		out.write(root.toString().getBytes("UTF-8")); //$NON-NLS-1$
		out.flush();
	}

	@Override
	public void importXML(InputStream in) throws PDFException, IOException
	{
		AnnotationStyle root = new AnnotationStyle();
		try
		{
			root.parse(new String(readAll(in), "UTF-8")); //$NON-NLS-1$
		}
		catch (AnnotationParseException e)
		{
			// Parse errors reach the caller as PDFException with the parser's message.
			throw new PDFException(e.getMessage());
		}
		Vector nodes = root.getChildren("field"); //$NON-NLS-1$
		for (int i = 0; nodes != null && i < nodes.size(); i++)
		{
			AnnotationStyle node = (AnnotationStyle) nodes.get(i);
			// Each field node is matched to a top-level field by its name attribute; unmatched
			// nodes are skipped and a match applies the node through writeXfa.
			BaseFormField field = findTop(node.getAttribute("name")); //$NON-NLS-1$
			if (field != null)
				field.writeXfa(node);
		}
	}

	/** The widget whose annotation has this object number and generation, or null. */
	public WidgetAnnotation findWidget(int objNum, int generation)
	{
		// Searches the trees in /Fields order and returns the first widget found.
		for (int i = 0; i < fields.size(); i++)
		{
			WidgetAnnotation w = BaseFormField.findWidget((BaseFormField) fields.get(i), objNum, generation);
			if (w != null)
				return w;
		}
		return null;
	}

	/**
	 * Flattens the form: on each page, the normal appearance of every widget that is not hidden
	 * is drawn into the page content (as a form XObject fitted to the widget's Rect), the widgets
	 * leave the page's Annots, and the form leaves the catalog.
	 */
	public void flatten() throws PDFException
	{
		for (int i = 0; i < document.getPageCount(); i++)
		{
			PdfDictionary page = document.getPage(i).getPageDict();
			PdfArray annots = (PdfArray) page.get("Annots"); //$NON-NLS-1$
			if (annots == null)
				continue;
			PdfArray keep = new PdfArray();
			// The content added after the old streams starts with Q, closing the q opened by the
			// new first stream, so graphics state left by the old content does not move the
			// flattened widgets.
			StringBuilder content = new StringBuilder("Q\n"); //$NON-NLS-1$
			for (int j = 0; j < annots.size(); j++)
			{
				PdfDictionary annot = (PdfDictionary) annots.get(j);
				// Annotations that are not widgets stay on the page as stored, references kept as
				// references.
				if (!PdfUtil.isNameEqual(annot.get("Subtype"), "Widget")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					keep.add(annots.getItem(j));
					continue;
				}
				PdfStream ap = normalAppearance(annot);
				// Bit 2 of F is the Hidden flag; hidden widgets and widgets without a usable
				// normal appearance are neither drawn nor kept, so they leave the page.
				if (ap == null || (PdfUtil.toIntOrDefault(annot.get("F"), 0) & 2) != 0) //$NON-NLS-1$
					continue;
				float[] r = numbers((PdfArray) annot.get("Rect")); //$NON-NLS-1$
				float[] b = numbers((PdfArray) ap.get("BBox")); //$NON-NLS-1$
				// Scales the BBox onto the Rect and moves its lower-left corner there: Rect [100
				// 200 300 250] with BBox [0 0 100 25] gives sx 2, sy 2 and cm 2 0 0 2 100 200.
				float sx = (r[2] - r[0]) / (b[2] - b[0]), sy = (r[3] - r[1]) / (b[3] - b[1]);
				// Page and annotation index keep the XObject name unique in the page resources,
				// such as FlatFm0_3.
				String name = "FlatFm" + i + "_" + j; //$NON-NLS-1$ //$NON-NLS-2$
				xObjects(page).putIndirect(name, ap);
				content.append("q " + sx + " 0 0 " + sy + " " + (r[0] - b[0] * sx) + " " + (r[1] - b[1] * sy) + " cm /" + name + " Do Q\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			page.put("Annots", keep); //$NON-NLS-1$
			PdfArray contents = new PdfArray();
			// The new contents are a stream with q, then the old content (each element of an old
			// array, or the single old entry), then the flattened widgets, so the old content runs
			// inside a saved state.
			PdfStream open = new PdfStream();
			open.setData("q\n".getBytes()); //$NON-NLS-1$
			contents.addIndirect(open);
			// getRaw reads the entry unresolved; resolve is used only to tell an array from a
			// single stream.
			PdfObject old = page.getRaw("Contents"); //$NON-NLS-1$
			if (old != null && old.resolve() instanceof PdfArray)
				for (int k = 0; k < ((PdfArray) old.resolve()).size(); k++)
					contents.add(((PdfArray) old.resolve()).getItem(k));
			else if (old != null)
				contents.add(old);
			PdfStream flat = new PdfStream();
			flat.setData(content.toString().getBytes());
			contents.addIndirect(flat);
			page.put("Contents", contents); //$NON-NLS-1$
		}
		// The form leaves the catalog last, and the cleared field list means this object reports
		// no fields afterwards.
		document.getCatalog().remove("AcroForm"); //$NON-NLS-1$
		fields.clear();
	}

	private static PdfStream normalAppearance(PdfDictionary annot) throws PDFException
	{
		PdfDictionary ap = (PdfDictionary) annot.get("AP"); //$NON-NLS-1$
		PdfObject n = ap == null ? null : ap.get("N"); //$NON-NLS-1$
		// When N is a dictionary of states, AS picks the stream, so N with Yes and Off and AS Off
		// gives the Off stream; without AS such a widget gets null and is not drawn.
		if (n != null && !(n instanceof PdfStream) && annot.get("AS") != null) //$NON-NLS-1$
			n = ((PdfDictionary) n).get(annot.get("AS").getStringValue()); //$NON-NLS-1$
		return n instanceof PdfStream ? (PdfStream) n : null;
	}

	private static PdfDictionary xObjects(PdfDictionary page) throws PDFException
	{
		PdfDictionary res = (PdfDictionary) page.get("Resources"); //$NON-NLS-1$
		// Resources and XObject are created on the page when missing, so the flattened appearances
		// always have a place to go.
		if (res == null)
			page.put("Resources", res = new PdfDictionary()); //$NON-NLS-1$
		PdfDictionary xo = (PdfDictionary) res.get("XObject"); //$NON-NLS-1$
		if (xo == null)
			res.put("XObject", xo = new PdfDictionary()); //$NON-NLS-1$
		return xo;
	}

	private static float[] numbers(PdfArray a) throws PDFException
	{
		float[] f = new float[4];
		// Reads the first four numbers, as in Rect and BBox [llx lly urx ury].
		for (int i = 0; i < 4; i++)
			f[i] = PdfUtil.toFloat(a.get(i));
		return f;
	}

	private BaseFormField findTop(String name)
	{
		// A null name matches nothing; only partial names of top-level fields are compared, and
		// the first match wins.
		for (int i = 0; name != null && i < fields.size(); i++)
		{
			BaseFormField f = (BaseFormField) fields.get(i);
			if (name.equals(f.getFieldName()))
				return f;
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns -1 or 0; the stream is not closed here.
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
