/*
 * Holds an ordered list of PdfObject items and writes it as a PDF array. Items are stored as
 * given, references included. get resolves a PdfReference through getObject and gives null for an
 * index out of range, while getItem returns the stored item unresolved. copy copies direct
 * composite items through copyEntry and shares references and simple values.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;
import java.util.Vector;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * An array. get resolves indirect references and gives null past the end.
 */
public class PdfArray extends PdfCompositeObject {
	private final Vector<PdfObject> items = new Vector<PdfObject>();

	public PdfArray() {
	}

	public void add(PdfObject obj) {
		items.add(obj);
	}

	public void addElement(PdfObject obj) {
		items.add(obj);
	}

	/** Adds an indirect reference to obj, so that it is written as an object of its own. */
	public void addIndirect(PdfObject obj) {
		// An existing reference of obj is reused, so every place that adds the same object points
		// at one indirect object; otherwise the new PdfReference registers itself as obj's
		// reference.
		items.add(obj instanceof PdfReference ? obj : obj.getReference() != null ? obj.getReference() : new PdfReference(obj));
	}

	public void insert(PdfObject obj, int index) {
		// Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to size, as set and
		// remove do for one outside the items.
		items.insertElementAt(obj, index);
	}

	public void set(int index, PdfObject obj) {
		items.set(index, obj);
	}

	public void remove(int index) {
		items.remove(index);
	}

	public int size() {
		return items.size();
	}

	public int getSize() {
		return items.size();
	}

	/** The item as stored, references unresolved; null past the end. */
	public PdfObject getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public PdfObject get(int index) throws PDFException {
		PdfObject obj = getItem(index);
		// A reference whose object is missing gives a PdfNull here, not null.
		return obj instanceof PdfReference ? ((PdfReference) obj).getObject() : obj;
	}

	public PdfObject getElement(int index) throws PDFException {
		return get(index);
	}

	public PdfObject getObject(int index) throws PDFException {
		return get(index);
	}

	@Override
	public PdfObject copy() {
		PdfArray a = new PdfArray();
		for (PdfObject obj : items) {
			a.items.add(copyEntry(obj));
		}
		return a;
	}

	/** Writes the numbers as an array into a content stream; null writes the empty array. */
	public static void write(PdfStream writer, float[] values) {
		StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(PdfNumber.format(values[i]));
			}
		}
		// Example: {1, 0.5} writes "[1 0.5] "; the trailing space keeps the next token apart.
		writer.writeString(sb.append("] ").toString()); //$NON-NLS-1$
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException {
		o.write('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				o.write(' ');
			}
			// objNum and generation are passed on unchanged, because the items belong to the
			// indirect object being written.
			items.get(i).writeTo(o, securityHandler, objNum, generation);
		}
		o.write(']');
	}
}
