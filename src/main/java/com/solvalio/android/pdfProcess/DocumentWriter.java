/*
 * Serializes a PDFDocument to a stream in one pass. collect first walks every object reachable
 * from a new trailer, giving each a number (its own if it came from the file, a fresh one above
 * the file's highest otherwise) and turning direct streams into references; write then emits the
 * objects in number order, noting each one's offset, and ends with a cross-reference section, the
 * trailer and startxref. When signedFile finds a signed field, the original bytes go first and
 * only objects whose unencrypted form differs from a fresh read of the file are written.
 */
package com.solvalio.android.pdfProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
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
import com.solvalio.android.pdf.objects.PdfName;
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
 * encrypted with the document's own security handler. A file read with a signed field is instead
 * kept byte for byte, followed by an incremental update: the objects that differ from the file's or
 * are new, their cross-reference section (a stream where the file's newest one is) and a trailer
 * with /Prev, so that the signatures still cover what they signed.
 */
class DocumentWriter {
	private final PDFDocument document;
	/** The objects to write by number, and the number and generation given to each. */
	private final TreeMap<Integer, PdfObject> objects = new TreeMap<Integer, PdfObject>();
	/**
	 * Keyed by identity, so one instance reached through several references gets a single number;
	 * the sorted objects map sets the order of writing.
	 */
	private final IdentityHashMap<PdfObject, int[]> numbers = new IdentityHashMap<PdfObject, int[]>();
	/**
	 * The next number to hand out; after collect it is one past the highest number in use.
	 */
	private int nextNumber;

	DocumentWriter(PDFDocument document) {
		this.document = document;
	}

	void write(OutputStream out) throws IOException, PDFException {
		DocumentReader reader = document.getReader();
		// New numbers start above every number the file's cross-reference named, free ones
		// included; for a new document they start at 1.
		nextNumber = (reader == null ? 0 : reader.getMaxObjectNumber()) + 1;
		int firstNew = nextNumber;
		PdfDictionary old = document.getTrailer();
		PdfDictionary trailer = new PdfDictionary();
		// Only these keys are carried over; /Size and /Prev are set below, and other keys of the
		// trailer read are dropped.
		for (String key : new String[] { "Root", "Info", "Encrypt", "ID" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			trailer.put(key, old.getRaw(key));
		}
		if (trailer.getRaw("ID") == null) { //$NON-NLS-1$
			// Without an ID from the file, one random 16-byte ID is used for both entries of /ID.
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			PdfArray ids = new PdfArray();
			ids.add(new PdfString(id, PdfString.HEX));
			ids.add(new PdfString(id, PdfString.HEX));
			trailer.put("ID", ids); //$NON-NLS-1$
		}
		// collect must run before anything is written, since it assigns the numbers that
		// references are written with.
		collect(trailer);
		// The encryption dictionary is compared by identity below so that it alone is written
		// unencrypted.
		PdfObject encrypt = old.get("Encrypt"); //$NON-NLS-1$
		SecurityHandler handler = document.getSecurityHandler();
		DocumentReader read = signedFile(reader);

		OutputWriter o = new OutputWriter(out);
		if (read == null) {
			// A full write gets a new header with the read file's version, or 1.7 for a new
			// document, and a comment line of bytes above 127 that marks the file as binary.
			o.writeString("%PDF-" + (reader == null ? "1.7" : reader.getVersion()) + "\n%\u00e2\u00e3\u00cf\u00d3\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			// The update follows a copy of the whole file read, so positions counted by o are
			// offsets in the new file.
			o.write(reader.getData());
			o.writeString("\n"); //$NON-NLS-1$
			// /Prev points to the file's newest cross-reference section, chaining the new section
			// to the old ones.
			trailer.put("Prev", new PdfInteger((int) reader.getStartXref())); //$NON-NLS-1$
		}
		Vector<XrefEntry> entries = new Vector<XrefEntry>();
		for (Map.Entry<Integer, PdfObject> e : objects.entrySet()) {
			int num = e.getKey();
			int gen = numbers.get(e.getValue())[1];
			// In an update, an object from the file is skipped when its unencrypted bytes equal
			// those of the object as the file holds it; numbers from firstNew on are new and
			// always written.
			if (read != null && num < firstNew && Arrays.equals(bytes(e.getValue()), bytes(read.getObject(num, gen)))) {
				continue;
			}
			// The offset is taken before the "obj" line, which is where a cross-reference row must
			// point.
			entries.add(new XrefEntry(num, gen, o.getPosition()));
			o.writeString(num + " " + gen + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
			e.getValue().writeTo(o, e.getValue() == encrypt ? null : handler, num, gen);
			o.writeString("\nendobj\n"); //$NON-NLS-1$
		}

		long xref = o.getPosition();
		// An update keeps the form of the file's newest section: a cross-reference stream when the
		// trailer read was one, else a classic table.
		if (read != null && reader.getTrailer() instanceof PdfStream) {
			// one row (type 1, offset, generation) for each object written and for the stream itself
			entries.add(new XrefEntry(nextNumber, 0, xref));
			// Each entry gets its own subsection in /Index, a pair of its number and 1, so the
			// numbers need not be consecutive.
			PdfArray index = new PdfArray(), widths = new PdfArray();
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			for (XrefEntry x : entries) {
				index.add(new PdfInteger(x.getObjectNumber()));
				index.add(new PdfInteger(1));
				// A row of seven bytes for /W [1 4 2]: type 1 in the top byte, the offset in the
				// next four, the generation in the last two. Example: offset 0x1234 and generation
				// 0 give 01 00 00 12 34 00 00.
				long row = 1L << 48 | x.getOffset() << 16 | x.getGeneration();
				for (int b = 48; b >= 0; b -= 8) {
					rows.write((int) (row >> b));
				}
			}
			for (int w : new int[] { 1, 4, 2 }) {
				widths.add(new PdfInteger(w));
			}
			// The stream itself takes number nextNumber, so /Size is one more.
			trailer.put("Size", new PdfInteger(nextNumber + 1)); //$NON-NLS-1$
			// A cross-reference stream's dictionary serves as its trailer, so the stream is made
			// from the trailer.
			PdfStream stream = new PdfStream(trailer);
			stream.put("Type", new PdfName("XRef")); //$NON-NLS-1$ //$NON-NLS-2$
			stream.put("W", widths); //$NON-NLS-1$
			stream.put("Index", index); //$NON-NLS-1$
			stream.setData(rows.toByteArray());
			o.writeString(nextNumber + " 0 obj\n"); //$NON-NLS-1$
			// Written with no security handler, as a cross-reference stream is never encrypted.
			stream.writeTo(o, null, 0, 0);
			o.writeString("\nendobj"); //$NON-NLS-1$
		} else {
			// The table always starts with the free entry for object 0 in a subsection of its own.
			o.writeString("xref\n0 1\n0000000000 65535 f \n"); //$NON-NLS-1$
			for (int i = 0, j; i < entries.size(); i = j) {
				// Groups runs of consecutive numbers into subsections. Example: entries 3, 4, 5
				// and 9 give "3 3" with three rows, then "9 1" with one.
				for (j = i + 1; j < entries.size() && entries.get(j).getObjectNumber() == entries.get(j - 1).getObjectNumber() + 1;) {
					j++;
				}
				o.writeString(entries.get(i).getObjectNumber() + " " + (j - i) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				for (int k = i; k < j; k++) {
					o.writeString(entries.get(k).formatEntry(0));
				}
			}
			// In an update, /Size is one past the highest number in use; in a full write, one past
			// the highest number written, or 1 when nothing was.
			trailer.put("Size", new PdfInteger(read != null ? nextNumber : objects.isEmpty() ? 1 : objects.lastKey() + 1)); //$NON-NLS-1$
			o.writeString("trailer\n"); //$NON-NLS-1$
			trailer.writeTo(o, null, 0, 0);
		}
		// startxref gives the offset of the section just written, the classic table or the stream
		// object.
		o.writeString("\nstartxref\n" + xref + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		o.flush();
	}

	/** The file read, read afresh, when a field of its form is signed; else null. */
	private DocumentReader signedFile(DocumentReader reader) throws PDFException {
		if (reader == null) {
			return null;
		}
		// The file's bytes are parsed again with the same security handler, since the document's
		// own reader hands out its cached objects, which edits may have changed; this reader gives
		// the objects as the file holds them.
		DocumentReader read = new DocumentReader(reader.getData(), document);
		read.setSecurityHandler(document.getSecurityHandler());
		PdfObject form = ((PdfDictionary) read.getTrailer().get("Root")).get("AcroForm"); //$NON-NLS-1$ //$NON-NLS-2$
		// Only a form whose /Fields tree holds a signature counts; otherwise null is returned and
		// the document is written whole.
		return form instanceof PdfDictionary && signed(((PdfDictionary) form).get("Fields")) ? read : null; //$NON-NLS-1$
	}

	/** Whether one of the fields, or of their kids, has a signature value with a /ByteRange. */
	private static boolean signed(PdfObject fields) throws PDFException {
		for (int i = 0; fields instanceof PdfArray && i < ((PdfArray) fields).size(); i++) {
			PdfDictionary field = (PdfDictionary) ((PdfArray) fields).get(i);
			PdfObject v = field.get("V"); //$NON-NLS-1$
			// Recurses into /Kids, so a signature on a nested field is found too.
			if (v instanceof PdfDictionary && ((PdfDictionary) v).containsKey("ByteRange") || signed(field.get("Kids"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return false;
	}

	/** The object as written unencrypted, to tell whether it differs from the file's. */
	private static byte[] bytes(PdfObject obj) throws IOException, PDFException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// A null object gives an empty array, so it matches only another null.
		if (obj != null) {
			obj.writeTo(new OutputWriter(b), null, 0, 0);
		}
		return b.toByteArray();
	}

	/** Numbers every object that the references reachable from root point to. */
	private void collect(PdfObject root) throws PDFException {
		// Depth first with an explicit stack; an object is pushed only when it first gets a
		// number, so shared and circular references end.
		Stack<PdfObject> todo = new Stack<PdfObject>();
		todo.push(root);
		while (!todo.isEmpty()) {
			PdfObject obj = todo.pop();
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				PdfObject target = ref.getObject();
				// Only a reference with no in-memory target can resolve to a missing object; such
				// a reference gets no number and nothing is pushed for it.
				if (ref.getTarget() == null && target instanceof PdfNull) {
					continue; // a missing object is null, as is the free entry it is written as
				}
				int[] num = numbers.get(target);
				if (num == null) {
					PdfReference own = target.getReference();
					// An object counts as from the file when its own reference came from a reader;
					// it keeps the file's number and generation, which the update's comparison and
					// the unchanged bytes rely on.
					boolean fromFile = own != null && own.getTarget() == null && own.getSource() != null;
					num = fromFile ? new int[] { own.getObjectNumber(), own.getGeneration() } : new int[] { nextNumber++, 0 };
					numbers.put(target, num);
					objects.put(num[0], target);
					todo.push(target);
				}
				// References made in memory are given the number chosen, so they are written
				// pointing at it; references from the file already carry it.
				if (ref.getTarget() != null) {
					ref.setObjectNumber(num[0], num[1]);
				}
			} else if (obj instanceof PdfDictionary) {
				PdfDictionary dict = (PdfDictionary) obj;
				for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					// A direct stream is swapped for a reference before the child is pushed, so
					// the loop then numbers the stream as an object of its own.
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
		// A stream read from the file reuses its own reference, keeping its number.
		return obj.getReference() != null ? obj.getReference() : new PdfReference(obj);
	}
}
