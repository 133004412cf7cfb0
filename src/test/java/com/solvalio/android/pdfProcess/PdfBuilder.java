/*
 * Builds PDF bytes in memory: objects are appended to one buffer while their offsets or
 * object-stream positions are recorded, and each finish call writes a cross-reference section for
 * only the objects added since the previous finish. Every finish returns the whole file so far, so
 * a test can keep one snapshot and go on adding objects.
 */
package com.solvalio.android.pdfProcess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes small PDF files for the tests: objects, object streams, and cross-reference tables or
 * streams; finishing again after more objects appends an incremental update with /Prev.
 */
public class PdfBuilder {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** Object number to {type, offset or object stream, index} of the section being written. */
	private final TreeMap<Integer, long[]> entries = new TreeMap<Integer, long[]>();
	/**
	 * One past the highest object number seen in any section, written as /Size.
	 */
	private int size;
	/**
	 * Offset of the last cross-reference section, or -1 before the first finish, when no /Prev is
	 * written.
	 */
	private long prev = -1;

	public PdfBuilder() {
		write("%PDF-1.5\n");
	}

	private void write(String s) {
		// ISO-8859-1 gives one byte per character, so out.size() stays the exact byte offset used
		// in the tables.
		write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void write(byte[] b) {
		out.write(b, 0, b.length);
	}

	public PdfBuilder obj(int num, String body) {
		// The offset is taken before writing, so it points at the "num 0 obj" line.
		entries.put(num, new long[] { 1, out.size(), 0 });
		size = Math.max(size, num + 1);
		write(num + " 0 obj\n" + body + "\nendobj\n");
		return this;
	}

	public PdfBuilder obj(int num, String dict, byte[] data) {
		entries.put(num, new long[] { 1, out.size(), 0 });
		size = Math.max(size, num + 1);
		write(num + " 0 obj\n<<" + dict + "/Length " + data.length + ">>stream\n");
		write(data);
		write("\nendstream\nendobj\n");
		return this;
	}

	public static String stream(String dict, String data) {
		// /Length counts characters, which equals bytes only for single-byte text.
		return "<<" + dict + "/Length " + data.length() + ">>stream\n" + data + "\nendstream";
	}

	public static byte[] deflate(byte[] data) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(bOut)) {
			d.write(data);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return bOut.toByteArray();
	}

	/** An object stream, Flate-compressed, holding the objects numbered from first on. */
	public PdfBuilder objectStream(int num, int first, String... bodies) {
		StringBuilder head = new StringBuilder(), body = new StringBuilder();
		for (int i = 0; i < bodies.length; i++) {
			// Header pairs give each object's number and its offset within the body; the body
			// starts right after the header, so /First is the header's length.
			head.append(first + i).append(' ').append(body.length()).append(' ');
			body.append(bodies[i]).append('\n');
			entries.put(first + i, new long[] { 2, num, i });
			size = Math.max(size, first + i + 1);
		}
		byte[] data = deflate((head + body.toString()).getBytes(StandardCharsets.ISO_8859_1));
		return obj(num, "/Type/ObjStm/N " + bodies.length + "/First " + head.length() + "/Filter/FlateDecode", data);
	}

	/** Ends the section with a cross-reference table and trailer; trailer holds extra entries. */
	public byte[] finish(String trailer) {
		long xref = out.size();
		write("xref\n0 1\n0000000000 65535 f \n");
		for (Map.Entry<Integer, long[]> e : entries.entrySet()) {
			write(e.getKey() + " 1\n" + String.format("%010d 00000 n \n", e.getValue()[1]));
		}
		write("trailer\n<</Size " + size + "/Root 1 0 R" + (prev < 0 ? "" : "/Prev " + prev) + trailer + ">>\nstartxref\n" + xref + "\n%%EOF\n");
		return end(xref);
	}

	private byte[] end(long xref) {
		prev = xref;
		// Clearing entries makes the next section list only objects written after this one.
		entries.clear();
		return out.toByteArray();
	}

	/** Ends the section with a cross-reference stream (object num), rows PNG-Up predicted. */
	public byte[] finishXrefStream(int num, String trailer) {
		// The stream itself needs an entry, at the offset where it is about to be written.
		entries.put(num, new long[] { 1, out.size(), 0 });
		size = Math.max(size, num + 1);
		long xref = out.size();
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		byte[] last = new byte[4];
		for (int i = 0; i < size; i++) {
			long[] e = entries.containsKey(i) ? entries.get(i) : new long[] { 0, 0, 0 };
			// Rows follow /W[1 2 1]: type, two offset bytes, then index, so offsets and object
			// stream numbers must stay below 65536.
			byte[] row = { (byte) e[0], (byte) (e[1] >> 8), (byte) e[1], (byte) e[2] };
			// Predictor 12 is PNG Up: each row starts with filter byte 2 and stores its bytes as
			// differences from the row above, with last starting as zeros; write keeps the low
			// eight bits, so negative differences wrap.
			rows.write(2);
			for (int k = 0; k < 4; k++) {
				rows.write(row[k] - last[k]);
			}
			last = row;
		}
		write(num + " 0 obj\n");
		byte[] data = deflate(rows.toByteArray());
		write("<</Type/XRef/Size " + size + "/W[1 2 1]/Root 1 0 R" + trailer + "/Filter/FlateDecode/DecodeParms<</Predictor 12/Columns 4>>/Length " + data.length + ">>stream\n");
		write(data);
		write("\nendstream\nendobj\nstartxref\n" + xref + "\n%%EOF\n");
		return end(xref);
	}
}
