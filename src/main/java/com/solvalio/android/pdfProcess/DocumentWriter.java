package com.solvalio.android.pdfProcess;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdfProcess.content.XrefEntry;

/**
 * Writes a document whole: every object reachable from the trailer's Root, Info and Encrypt, then
 * the cross-reference table and the trailer. Objects read from the file keep their numbers;
 * objects made in memory get numbers above the highest one of the file. Strings and streams are
 * encrypted with the document's own security handler.
 */
class DocumentWriter {
	private final PDFDocument document;
	/** The objects to write by number, and the number and generation given to each. */
	private final TreeMap<Integer, PdfObject> objects = new TreeMap<Integer, PdfObject>();
	private final IdentityHashMap<PdfObject, int[]> numbers = new IdentityHashMap<PdfObject, int[]>();
	private int nextNumber;

	DocumentWriter(PDFDocument document) {
		this.document = document;
	}

	void write(OutputStream out) throws IOException, PDFException {
		DocumentReader reader = document.getReader();
		nextNumber = (reader == null ? 0 : reader.getMaxObjectNumber()) + 1;
		PdfDictionary old = document.getTrailer();
		PdfDictionary trailer = new PdfDictionary();
		for (String key : new String[] { "Root", "Info", "Encrypt", "ID" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			trailer.put(key, old.getRaw(key));
		}
		if (trailer.getRaw("ID") == null) { //$NON-NLS-1$
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			PdfArray ids = new PdfArray();
			ids.add(new PdfString(id, PdfString.HEX));
			ids.add(new PdfString(id, PdfString.HEX));
			trailer.put("ID", ids); //$NON-NLS-1$
		}
		collect(trailer);
		PdfObject encrypt = old.get("Encrypt"); //$NON-NLS-1$
		SecurityHandler handler = document.getSecurityHandler();

		OutputWriter o = new OutputWriter(out);
		o.writeString("%PDF-" + (reader == null ? "1.7" : reader.getVersion()) + "\n%\u00e2\u00e3\u00cf\u00d3\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Vector<XrefEntry> entries = new Vector<XrefEntry>();
		for (Map.Entry<Integer, PdfObject> e : objects.entrySet()) {
			int num = e.getKey();
			int gen = numbers.get(e.getValue())[1];
			entries.add(new XrefEntry(num, gen, o.getPosition()));
			o.writeString(num + " " + gen + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
			e.getValue().writeTo(o, e.getValue() == encrypt ? null : handler, num, gen);
			o.writeString("\nendobj\n"); //$NON-NLS-1$
		}

		long xref = o.getPosition();
		o.writeString("xref\n0 1\n0000000000 65535 f \n"); //$NON-NLS-1$
		for (int i = 0, j; i < entries.size(); i = j) {
			for (j = i + 1; j < entries.size() && entries.get(j).getObjectNumber() == entries.get(j - 1).getObjectNumber() + 1;) {
				j++;
			}
			o.writeString(entries.get(i).getObjectNumber() + " " + (j - i) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (int k = i; k < j; k++) {
				o.writeString(entries.get(k).formatEntry(0));
			}
		}
		trailer.put("Size", new PdfInteger(objects.isEmpty() ? 1 : objects.lastKey() + 1)); //$NON-NLS-1$
		o.writeString("trailer\n"); //$NON-NLS-1$
		trailer.writeTo(o, null, 0, 0);
		o.writeString("\nstartxref\n" + xref + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		o.flush();
	}

	/** Numbers every object that the references reachable from root point to. */
	private void collect(PdfObject root) throws PDFException {
		Stack<PdfObject> todo = new Stack<PdfObject>();
		todo.push(root);
		while (!todo.isEmpty()) {
			PdfObject obj = todo.pop();
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				PdfObject target = ref.getObject();
				if (ref.getTarget() == null && target instanceof PdfNull) {
					continue; // a missing object is null, as is the free entry it is written as
				}
				int[] num = numbers.get(target);
				if (num == null) {
					PdfReference own = target.getReference();
					boolean fromFile = own != null && own.getTarget() == null && own.getSource() != null;
					num = fromFile ? new int[] { own.getObjectNumber(), own.getGeneration() } : new int[] { nextNumber++, 0 };
					numbers.put(target, num);
					objects.put(num[0], target);
					todo.push(target);
				}
				if (ref.getTarget() != null) {
					ref.setObjectNumber(num[0], num[1]);
				}
			} else if (obj instanceof PdfDictionary) {
				PdfDictionary dict = (PdfDictionary) obj;
				for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					dict.put(key, indirectStream(dict.getRaw(key)));
					todo.push(dict.getRaw(key));
				}
			} else if (obj instanceof PdfArray) {
				PdfArray array = (PdfArray) obj;
				for (int i = 0; i < array.size(); i++) {
					array.set(i, indirectStream(array.getItem(i)));
					todo.push(array.getItem(i));
				}
			}
		}
	}

	/** A stream can only be written as an object of its own: one set directly becomes a reference to it. */
	private static PdfObject indirectStream(PdfObject obj) {
		if (!(obj instanceof PdfStream)) {
			return obj;
		}
		return obj.getReference() != null ? obj.getReference() : new PdfReference(obj);
	}
}
