/*
 * Models one run of a signature's /ByteRange and, over a list of such runs, gathers the signed
 * bytes and decides whether they cover the file.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One offset/length pair of a signature's /ByteRange: a run of file bytes that the signature covers.
 */
public class ByteRange {
	private int offset;
	private int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The signed bytes: the ranges read from the content one after another.
	 */
	public static byte[] read(PDFContent content, Vector ranges) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Ranges are read in list order; e.g. (0, 1000) and (1500, 500) give 1500 bytes and leave
		// out bytes 1000 to 1499.
		for (int i = 0; i < ranges.size(); i++) {
			ByteRange range = (ByteRange) ranges.get(i);
			content.writeContents(out, range.getOffset(), range.getLength());
		}
		return out.toByteArray();
	}

	/**
	 * True when the ranges start the file and reach its end, so nothing was added after signing, or
	 * the signed bytes end with %%EOF: a whole revision of the file, which incremental updates may
	 * follow.
	 */
	public static boolean coversFile(Vector ranges, long fileLength, byte[] signed) {
		if (ranges == null || ranges.isEmpty())
			return false;
		ByteRange last = (ByteRange) ranges.lastElement();
		// Offset 0 is required in both cases. The sum is taken as a long, so offset plus length
		// cannot overflow an int. trim drops trailing line ends, so signed bytes ending in
		// "%%EOF\r\n" count.
		return ((ByteRange) ranges.firstElement()).getOffset() == 0 && ((long) last.getOffset() + last.getLength() == fileLength
				|| new String(signed, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
	}
}
