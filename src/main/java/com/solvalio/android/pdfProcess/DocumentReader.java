/*
 * Parses a PDF held wholly in memory into objects on demand. The constructor finds the header and
 * the last startxref, then walks the chain of cross-reference sections through /Prev, filling the
 * xref table so that the newest entry for each object number wins; the first section's dictionary
 * becomes the trailer. getObject then parses an object at its recorded offset or from inside an
 * object stream, decrypts it once setSecurityHandler has been called, and caches it by number. The
 * security handler must be set before objects holding encrypted strings are first read, since a
 * cached object is never decrypted again.
 */
package com.solvalio.android.pdfProcess;

import java.util.HashSet;
import java.util.Hashtable;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.content.ObjectSource;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfDocument;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * Reads the objects of a PDF file: the cross-reference tables and streams (newest first, then
 * those that /Prev and /XRefStm point to), the objects they locate and those kept in object
 * streams. Each object is parsed once and kept, so that changes made to it are the ones written.
 */
class DocumentReader implements ObjectSource {
	/**
	 * Kinds of entry, matching the type field of a cross-reference stream: free, at a byte offset
	 * in the file, or inside an object stream. addEntry drops any larger kind.
	 */
	private static final int FREE = 0, IN_FILE = 1, IN_STREAM = 2;

	private final byte[] data;
	private final PdfDocument document;
	/** Object number to {kind, offset or object stream number, generation or index}. */
	private final Hashtable<Integer, long[]> xref = new Hashtable<Integer, long[]>();
	/**
	 * Parsed objects by number only; the generation asked for is not part of the key.
	 */
	private final Hashtable<Integer, PdfObject> objects = new Hashtable<Integer, PdfObject>();
	/** Object stream number to its decoded data, and to the offsets of its objects. */
	private final Hashtable<Integer, byte[]> streamData = new Hashtable<Integer, byte[]>();
	private final Hashtable<Integer, int[]> streamOffsets = new Hashtable<Integer, int[]>();
	private PdfDictionary trailer;
	private long startxref;
	private String version;
	private SecurityHandler securityHandler;

	DocumentReader(byte[] data, PdfDocument document) throws PDFException {
		this.data = data;
		this.document = document;
		// The header may follow up to 1024 bytes of other data; a later or missing one is refused.
		int header = indexOf("%PDF-", 0); //$NON-NLS-1$
		if (header < 0 || header > 1024) {
			throw new PDFException("Not a PDF file"); //$NON-NLS-1$
		}
		// The three characters after "%PDF-", such as "1.7"; Math.min keeps a file that ends right
		// after the header from being read past its end.
		version = new String(data, header + 5, Math.min(3, data.length - header - 5), java.nio.charset.StandardCharsets.ISO_8859_1);
		// The last startxref is used, because each incremental update appends its own and the
		// newest one is at the end.
		int start = lastIndexOf("startxref"); //$NON-NLS-1$
		if (start < 0) {
			throw new PDFException("No cross-reference table"); //$NON-NLS-1$
		}
		// Reading begins just past the nine letters of startxref, where the offset of the newest
		// section follows.
		ContentReader r = new ContentReader(data, start + 9, data.length - start - 9);
		long offset = startxref = PdfUtil.toInt(ObjectParser.readToken(r));
		HashSet<Long> seen = new HashSet<Long>();
		// seen stops a /Prev chain that loops back to a section already read; an offset of -1 ends
		// the walk. Example: startxref 9000 whose section has /Prev 500 reads 9000, then 500, then
		// stops.
		while (offset >= 0 && seen.add(offset)) {
			PdfDictionary section = readXref(offset, false);
			// Only the first section read, the newest, gives the trailer; older ones are followed
			// only for their /Prev and /XRefStm.
			if (trailer == null) {
				trailer = section;
			}
			PdfObject stm = section.getRaw("XRefStm"); //$NON-NLS-1$
			if (stm != null) {
				// a hybrid file: objects in object streams are free in the table, found in the stream
				readXref(PdfUtil.toInt(stm), true);
			}
			PdfObject prev = section.getRaw("Prev"); //$NON-NLS-1$
			offset = prev == null ? -1 : PdfUtil.toInt(prev);
		}
	}

	/**
	 * Reads the cross-reference section at offset and gives its trailer dictionary. overFree lets
	 * its entries replace free ones.
	 */
	private PdfDictionary readXref(long offset, boolean overFree) throws PDFException {
		ContentReader r = new ContentReader(data);
		r.setPosition(offset);
		// A classic table: subsection headers "first count", each followed by count rows of
		// "offset generation n|f", until the trailer keyword, whose dictionary follows. Example:
		// "0 2" with rows "0000000000 65535 f" and "0000000017 00000 n" records object 0 as free
		// and object 1 at offset 17.
		if (ObjectParser.readToken(r).matches("xref")) { //$NON-NLS-1$
			for (PdfObject t = ObjectParser.readToken(r); !t.matches("trailer"); t = ObjectParser.readToken(r)) { //$NON-NLS-1$
				int first = PdfUtil.toInt(t);
				int count = PdfUtil.toInt(ObjectParser.readToken(r));
				for (int i = 0; i < count; i++) {
					long off = PdfUtil.toInt(ObjectParser.readToken(r));
					long gen = PdfUtil.toInt(ObjectParser.readToken(r));
					boolean used = ObjectParser.readToken(r).matches("n"); //$NON-NLS-1$
					addEntry(first + i, used ? IN_FILE : FREE, off, gen, false);
				}
			}
			return (PdfDictionary) ObjectParser.parseObject(r, this);
		}
		// Otherwise the offset holds a cross-reference stream, an indirect object whose dictionary
		// also serves as the trailer.
		r.setPosition(offset);
		PdfObject obj = ObjectParser.parseIndirect(r, this);
		if (!(obj instanceof PdfStream)) {
			throw new PDFException("Bad cross-reference table at " + offset); //$NON-NLS-1$
		}
		PdfStream stm = (PdfStream) obj;
		// Number and generation 0 are passed because loadStream never decrypts a stream of /Type
		// /XRef.
		loadStream(stm, 0, 0);
		byte[] entries = stm.getData();
		PdfArray w = (PdfArray) stm.get("W"); //$NON-NLS-1$
		// Field widths in bytes; each row is read as three big-endian numbers of these widths.
		int[] widths = { PdfUtil.toInt(w.get(0)), PdfUtil.toInt(w.get(1)), PdfUtil.toInt(w.get(2)) };
		PdfArray index = (PdfArray) stm.get("Index"); //$NON-NLS-1$
		int pos = 0;
		// Without /Index there is a single subsection from object 0 with /Size rows; with it,
		// /Index holds pairs of first number and count.
		for (int s = 0; index == null ? s < 1 : s < index.size(); s += 2) {
			int first = index == null ? 0 : PdfUtil.toInt(index.get(s));
			int count = index == null ? PdfUtil.toInt(stm.get("Size")) : PdfUtil.toInt(index.get(s + 1)); //$NON-NLS-1$
			// pos < entries.length stops at the end of the data when the counts promise more rows
			// than it holds.
			for (int i = 0; i < count && pos < entries.length; i++) {
				long[] f = new long[3];
				for (int k = 0; k < 3; k++) {
					// A type field of width 0 defaults to 1 (in the file); other fields of width 0
					// stay 0. Example: /W [1 2 1] and bytes 01 00 0F 00 give type 1, offset 15,
					// generation 0; bytes 02 00 05 03 give object stream 5, index 3.
					f[k] = k == 0 && widths[0] == 0 ? IN_FILE : 0;
					for (int b = 0; b < widths[k]; b++) {
						f[k] = (f[k] << 8) | (entries[pos++] & 0xff);
					}
				}
				addEntry(first + i, (int) f[0], f[1], f[2], overFree);
			}
		}
		return stm;
	}

	/** Sections are read newest first, so an entry already known is kept. */
	private void addEntry(int objNum, int kind, long where, long genOrIndex, boolean overFree) {
		long[] known = xref.get(objNum);
		// The first entry seen for a number wins, free ones included, so an object freed in a
		// newer section stays free. overFree lets a hybrid file's stream entries replace the
		// table's free ones. Kinds above 2 are skipped.
		if ((known == null || overFree && known[0] == FREE && kind != FREE) && kind <= IN_STREAM) {
			xref.put(objNum, new long[] { kind, where, genOrIndex });
		}
	}

	private int indexOf(String s, int from) {
		// A plain byte-by-byte search; bytes are compared with the characters, so only ASCII
		// patterns can match.
		outer: for (int i = from; i <= data.length - s.length(); i++) {
			for (int k = 0; k < s.length(); k++) {
				if (data[i + k] != s.charAt(k)) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private int lastIndexOf(String s) {
		// Scans backwards from the last position the pattern fits in, so the start of the last
		// occurrence is returned.
		for (int i = data.length - s.length(); i >= 0; i--) {
			if (indexOf(s, i) == i) {
				return i;
			}
		}
		return -1;
	}

	PdfDictionary getTrailer() {
		return trailer;
	}

	/** The offset of the newest cross-reference section, which an update's /Prev points to. */
	long getStartXref() {
		return startxref;
	}

	byte[] getData() {
		return data;
	}

	String getVersion() {
		return version;
	}

	/** The highest object number that the cross-reference sections name. */
	int getMaxObjectNumber() {
		int max = 0;
		// Free entries count as well, so numbers handed out from getMaxObjectNumber() + 1 never
		// collide with any number the file has used.
		for (Integer n : xref.keySet()) {
			max = Math.max(max, n);
		}
		return max;
	}

	/** From now on strings and streams are decrypted as they are read. */
	void setSecurityHandler(SecurityHandler securityHandler) {
		this.securityHandler = securityHandler;
	}

	@Override
	public long getLength() {
		return data.length;
	}

	@Override
	public synchronized PdfObject getObject(int objNum, int generation) throws PDFException {
		PdfObject obj = objects.get(objNum);
		long[] e = xref.get(objNum);
		// A cached object is returned as it is; a number with no entry, or a free one, gives null,
		// which is not cached.
		if (obj != null || e == null || e[0] == FREE) {
			return obj;
		}
		if (e[0] == IN_FILE) {
			// The generation comes from the table, not from the caller's argument.
			generation = (int) e[2];
			ContentReader r = new ContentReader(data);
			r.setPosition(e[1]);
			obj = ObjectParser.parseIndirect(r, this);
			// parseIndirect giving null means there is no object at the recorded offset.
			if (obj == null) {
				throw new PDFException("Object " + objNum + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Strings are decrypted before the stream data is loaded; both use this object's
			// number and generation.
			obj = decryptStrings(obj, objNum, generation);
			if (obj instanceof PdfStream) {
				loadStream((PdfStream) obj, objNum, generation);
			}
		} else {
			// Objects in an object stream always have generation 0, and their strings are not
			// decrypted one by one since the object stream was decrypted as a whole.
			generation = 0;
			obj = readFromObjectStream((int) e[1], (int) e[2]);
		}
		// The reference records the number and generation, which DocumentWriter keeps when it
		// writes the object back.
		obj.setReference(new PdfReference(this, objNum, generation));
		objects.put(objNum, obj);
		return obj;
	}

	/** Reads the stream's data from the file, decrypted; its filters are left for getData. */
	private void loadStream(PdfStream stm, int objNum, int generation) throws PDFException {
		PdfObject length = stm.get("Length"); //$NON-NLS-1$
		// A missing /Length passes 0 to the stream source.
		byte[] raw = stm.getStreamSource().read(data, length == null ? 0 : PdfUtil.toInt(length));
		// Cross-reference streams are not encrypted, so they are never decrypted.
		if (securityHandler != null && !"XRef".equals(stm.getString("Type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			raw = securityHandler.decrypt(raw, objNum, generation);
		}
		stm.setRawData(raw);
		stm.setDocument(document);
	}

	/** Strings are encrypted one by one, except in object streams, which are encrypted whole. */
	private PdfObject decryptStrings(PdfObject obj, int objNum, int generation) throws PDFException {
		if (securityHandler == null) {
			return obj;
		}
		if (obj instanceof PdfString) {
			PdfString s = (PdfString) obj;
			// A new PdfString replaces the old one, keeping whether it was written in hex.
			return new PdfString(securityHandler.decrypt(s.getRawBytes(), objNum, generation), s.isHex() ? PdfString.HEX : 0);
		}
		if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) obj;
			// The keys are copied to a list first, since the dictionary is written to while they
			// are gone through.
			for (String key : java.util.Collections.list(dict.keys())) {
				dict.put(key, decryptStrings(dict.getRaw(key), objNum, generation));
			}
		} else if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			for (int i = 0; i < array.size(); i++) {
				array.set(i, decryptStrings(array.getItem(i), objNum, generation));
			}
		}
		return obj;
	}

	private PdfObject readFromObjectStream(int stmNum, int index) throws PDFException {
		// The decoded data and object offsets of each object stream are worked out once and reused
		// for every object in it.
		byte[] content = streamData.get(stmNum);
		int[] offsets = streamOffsets.get(stmNum);
		if (content == null) {
			// getObject on the object stream itself loads, decrypts and caches it like any other
			// stream.
			PdfStream stm = (PdfStream) getObject(stmNum, 0);
			content = stm.getData();
			int n = PdfUtil.toInt(stm.get("N")); //$NON-NLS-1$
			int first = PdfUtil.toInt(stm.get("First")); //$NON-NLS-1$
			offsets = new int[n];
			ContentReader r = new ContentReader(content);
			// The data starts with N pairs "object number, offset"; the number is skipped and the
			// offset is relative to /First. Example: /First 20 and pairs 12 0 13 35 give offsets
			// 20 and 55.
			for (int i = 0; i < n; i++) {
				ObjectParser.readToken(r);
				offsets[i] = first + PdfUtil.toInt(ObjectParser.readToken(r));
			}
			streamData.put(stmNum, content);
			streamOffsets.put(stmNum, offsets);
		}
		ContentReader r = new ContentReader(content);
		// index is the position within the object stream that the cross-reference entry recorded.
		r.setPosition(offsets[index]);
		return ObjectParser.parseObject(r, this);
	}
}
