/*
 * Maps keys to PdfObject values in a Hashtable and writes them as a PDF dictionary; keys are
 * stored without the slash, which PdfName.write adds. Lookups go through getRaw, which tries the
 * exact key and then scans for a key equal ignoring case. get resolves references and turns
 * PdfNull into null, and its aliases and lookup all build on it. Stores go through put, which
 * treats a null value as removal, while set and putIndirect store an indirect reference instead.
 * Subclasses use the entries table directly.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A dictionary. The getters resolve indirect references; a key that is missing as written is
 * looked for again ignoring case.
 */
public class PdfDictionary extends PdfCompositeObject {
	/**
	 * Hashtable rejects null keys and values, which is why put removes the entry instead of
	 * storing a null.
	 */
	protected Hashtable<String, PdfObject> entries = new Hashtable<String, PdfObject>();

	public PdfDictionary() {
	}

	/** Sets an entry; a null value removes it. */
	public void put(String key, PdfObject value) {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
	}

	/** Sets an entry; a dictionary or stream is set as an indirect object, as streams must be. */
	public void set(String key, PdfObject value) {
		// Any PdfDictionary value goes through putIndirect; other values are stored directly.
		if (value instanceof PdfDictionary) {
			putIndirect(key, value);
		} else {
			put(key, value);
		}
	}

	public void putEntry(String key, PdfObject value) {
		put(key, value);
	}

	/** Sets the entry to an indirect reference to value, so that it is written as an object of its own. */
	public void putIndirect(String key, PdfObject value) {
		if (value == null || value instanceof PdfReference) {
			put(key, value);
		} else {
			// Reusing the value's own reference keeps every entry pointing at one indirect object;
			// a new PdfReference also registers itself on the value.
			put(key, value.getReference() != null ? value.getReference() : new PdfReference(value));
		}
	}

	/** The entry as stored, references unresolved. */
	public PdfObject getRaw(String key) {
		PdfObject obj = entries.get(key);
		if (obj == null) {
			// The fallback scans every key; with two keys equal ignoring case, whichever the
			// Hashtable yields first wins.
			for (String k : entries.keySet()) {
				if (k.equalsIgnoreCase(key)) {
					return entries.get(k);
				}
			}
		}
		return obj;
	}

	/** The entry with references resolved; null when missing or null. */
	public PdfObject get(String key) throws PDFException {
		PdfObject obj = getRaw(key);
		if (obj instanceof PdfReference) {
			obj = ((PdfReference) obj).getObject();
		}
		// PdfNull, whether stored or given for a missing reference target, reads as absent.
		return obj instanceof PdfNull ? null : obj;
	}

	public PdfObject getValue(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getEntry(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getObject(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getResolved(String key) throws PDFException {
		return get(key);
	}

	public PdfObject resolve(String key) throws PDFException {
		return get(key);
	}

	/** As get, but an entry that cannot be read gives null. */
	public PdfObject lookup(String key) {
		try {
			return get(key);
		} catch (PDFException e) {
			return null;
		}
	}

	/** The text of a name or string entry, or null. */
	public String getString(String key) throws PDFException {
		PdfObject obj = get(key);
		// Other types, numbers included, give null rather than their PDF form.
		return obj instanceof PdfName || obj instanceof PdfString ? obj.stringValue() : null;
	}

	public boolean containsKey(String key) {
		// Tests the raw entry, so a reference to a missing object still counts as present.
		return getRaw(key) != null;
	}

	public void remove(String key) {
		// Removes the exact key, else the first key equal ignoring case; any further case variants
		// remain.
		if (entries.remove(key) == null) {
			for (String k : entries.keySet()) {
				if (k.equalsIgnoreCase(key)) {
					entries.remove(k);
					return;
				}
			}
		}
	}

	public Enumeration<String> keys() {
		return entries.keys();
	}

	/** Copies the entries of from into into, replacing those with the same keys. */
	public static void merge(PdfDictionary into, PdfDictionary from) {
		if (into != null && from != null) {
			// Values are shared, not copied, so a change to a composite value shows in both
			// dictionaries; keys that differ only in case are both kept.
			into.entries.putAll(from.entries);
		}
	}

	@Override
	public PdfObject copy() {
		PdfDictionary d = new PdfDictionary();
		copyEntries(d);
		return d;
	}

	protected void copyEntries(PdfDictionary d) {
		for (String k : entries.keySet()) {
			// Each value goes through copyEntry, so the copy owns its direct arrays and
			// dictionaries.
			d.entries.put(k, copyEntry(entries.get(k)));
		}
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException {
		o.writeString("<<"); //$NON-NLS-1$
		// Entries are written in Hashtable iteration order, not in the order they were put.
		for (String key : entries.keySet()) {
			PdfName.write(o, key);
			o.write(' ');
			entries.get(key).writeTo(o, securityHandler, objNum, generation);
			o.write('\n');
		}
		o.writeString(">>"); //$NON-NLS-1$
	}
}
