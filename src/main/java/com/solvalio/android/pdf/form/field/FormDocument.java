package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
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
import com.solvalio.android.pdfProcess.PDFDocument;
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
	private final Vector fields = new Vector();

	public FormDocument(PDFDocument document, PdfDictionary acroDict) throws PDFException
	{
		this.document = document;
		this.acroDict = acroDict;
		AppearanceResources resources = new AppearanceResources(null, getResources());
		RenderContext rc = new RenderContext();
		PdfArray list = (PdfArray) acroDict.get("Fields");
		for (int i = 0; list != null && i < list.size(); i++)
		{
			PdfObject item = list.getItem(i);
			PdfReference ref = item instanceof PdfReference ? (PdfReference) item : item.getReference();
			BaseFormField field = BaseFormField.createField(this, null, (PdfDictionary) list.get(i), resources, rc,
					ref == null ? 0 : ref.getObjectNumber(), ref == null ? 0 : ref.getGeneration(), null);
			if (field != null)
				fields.add(field);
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
			return align == -1 ? 2 : align;
		}
		catch (PDFException e)
		{
			return 2;
		}
	}

	/** The XFA side of the form; this form has none. */
	public Measurement getXfaRoot()
	{
		return null;
	}

	@Override
	public Vector getFields()
	{
		return fields;
	}

	@Override
	public Hashtable getFieldMap()
	{
		Hashtable map = new Hashtable();
		for (int i = 0; i < fields.size(); i++)
			map.putAll(((BaseFormField) fields.get(i)).getFieldMap());
		return map;
	}

	@Override
	public FormField getField(String fullName)
	{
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
		PdfArray co = (PdfArray) acroDict.get("CO");
		Vector all = new Vector(getFieldMap().values());
		for (int i = 0; co != null && i < co.size(); i++)
		{
			PdfObject d = co.get(i);
			for (int j = 0; j < all.size(); j++)
			{
				BaseFormField f = (BaseFormField) all.get(j);
				if (f.getDict() == d)
					f.runCalculate(source);
			}
		}
	}

	@Override
	public void exportFDF(OutputStream out, String fileName) throws PDFException, IOException
	{
		OutputWriter w = new OutputWriter(out);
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
		w.flush();
	}

	@Override
	public void importFDF(InputStream in) throws PDFException, IOException
	{
		byte[] data = readAll(in);
		int start = new String(data, "ISO-8859-1").indexOf(" obj"); //$NON-NLS-1$ //$NON-NLS-2$
		if (start < 0)
			throw new PDFException("Not an FDF file"); //$NON-NLS-1$
		ContentReader reader = new ContentReader(data, start + 4, data.length - start - 4);
		PdfDictionary root = (PdfDictionary) ObjectParser.parseObject(reader, null);
		PdfArray list = (PdfArray) ((PdfDictionary) root.get("FDF")).get("Fields"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; list != null && i < list.size(); i++)
		{
			PdfDictionary d = (PdfDictionary) list.get(i);
			BaseFormField field = findTop(d.get("T") == null ? null : d.get("T").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
			if (field != null)
				field.mergeDict(d);
		}
	}

	@Override
	public void exportXML(OutputStream out) throws PDFException, IOException
	{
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
		root.parse(new String(readAll(in), "UTF-8")); //$NON-NLS-1$
		Vector nodes = root.getChildren("field"); //$NON-NLS-1$
		for (int i = 0; nodes != null && i < nodes.size(); i++)
		{
			AnnotationStyle node = (AnnotationStyle) nodes.get(i);
			BaseFormField field = findTop(node.getAttribute("name")); //$NON-NLS-1$
			if (field != null)
				field.writeXfa(node);
		}
	}

	private BaseFormField findTop(String name)
	{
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
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
