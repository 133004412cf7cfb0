/*
 * The dictionary form of decode reads the filter names and parameters and runs the filters in
 * order, each output feeding the next. The name form runs one filter and returns the data
 * unchanged for names it does not know, the image codecs among them. Flate and LZW output goes
 * through predict, and any IOException comes back as PDFException.
 */
package com.solvalio.android.pdf.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * Decodes stream data through the filters that a stream dictionary names: Flate (with the PNG and
 * TIFF predictors), ASCIIHex, ASCII85, RunLength and LZW. Image codecs (DCT, JPX, CCITT, JBIG2) end
 * the chain: their data is passed on to the image decoder as it is.
 */
public final class StreamFilters {

	private StreamFilters() {
	}

	public static byte[] decode(byte[] data, PdfDictionary dict) throws PDFException {
		PdfObject filter = dict.get("Filter"); //$NON-NLS-1$
		if (filter == null) {
			// F and DP are the short keys of inline image dictionaries.
			filter = dict.get("F"); //$NON-NLS-1$
		}
		if (filter == null) {
			return data;
		}
		PdfObject parms = dict.get("DecodeParms"); //$NON-NLS-1$
		if (parms == null) {
			parms = dict.get("DP"); //$NON-NLS-1$
		}
		if (filter instanceof PdfArray) {
			PdfArray filters = (PdfArray) filter;
			for (int i = 0; i < filters.size(); i++) {
				// A parameter array is matched by index, one dictionary serves every filter, and
				// anything that is not a dictionary means no parameters.
				PdfObject p = parms instanceof PdfArray ? ((PdfArray) parms).get(i) : parms;
				data = decode(data, filters.get(i).stringValue(), p instanceof PdfDictionary ? (PdfDictionary) p : null);
			}
			return data;
		}
		return decode(data, filter.stringValue(), parms instanceof PdfDictionary ? (PdfDictionary) parms : null);
	}

	public static byte[] decode(byte[] data, String filter, PdfDictionary parms) throws PDFException {
		try {
			if ("FlateDecode".equals(filter) || "Fl".equals(filter)) { //$NON-NLS-1$ //$NON-NLS-2$
				return predict(inflate(data), parms);
			} else if ("ASCIIHexDecode".equals(filter) || "AHx".equals(filter)) { //$NON-NLS-1$ //$NON-NLS-2$
				return asciiHex(data);
			} else if ("ASCII85Decode".equals(filter) || "A85".equals(filter)) { //$NON-NLS-1$ //$NON-NLS-2$
				return ascii85(data);
			} else if ("RunLengthDecode".equals(filter) || "RL".equals(filter)) { //$NON-NLS-1$ //$NON-NLS-2$
				return new RunLengthInputStream(new ByteArrayInputStream(data), true).getDecodedBytes();
			} else if ("LZWDecode".equals(filter) || "LZW".equals(filter)) { //$NON-NLS-1$ //$NON-NLS-2$
				int early = parms == null ? 1 : PdfUtil.toIntOrDefault(parms.get("EarlyChange"), 1); //$NON-NLS-1$
				return predict(lzw(data, early), parms);
			}
			return data;
		} catch (IOException e) {
			throw new PDFException("Error decoding " + filter, e); //$NON-NLS-1$
		}
	}

	/** Inflates as much as the data gives; a damaged tail keeps what came before it. */
	public static byte[] inflate(byte[] data) throws PDFException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 16);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// No output while input or a preset dictionary is wanted means the data has run
				// out; stopping here avoids looping forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			// Damaged data throws only when nothing was inflated before it.
			if (out.size() == 0) {
				throw new PDFException("Bad Flate data", e); //$NON-NLS-1$
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	private static byte[] predict(byte[] data, PdfDictionary parms) throws PDFException {
		if (parms == null) {
			return data;
		}
		int predictor = PdfUtil.toIntOrDefault(parms.get("Predictor"), 1); //$NON-NLS-1$
		if (predictor < 2) {
			return data;
		}
		int colors = PdfUtil.toIntOrDefault(parms.get("Colors"), 1); //$NON-NLS-1$
		int bpc = PdfUtil.toIntOrDefault(parms.get("BitsPerComponent"), 8); //$NON-NLS-1$
		int columns = PdfUtil.toIntOrDefault(parms.get("Columns"), 1); //$NON-NLS-1$
		// Bytes per pixel, rounded up and at least 1, set how far back the left neighbour lies: 3
		// colours at 8 bits give 3, and 1 colour at 1 bit gives 1.
		int bpp = Math.max(1, (colors * bpc + 7) / 8);
		// Bits per row are rounded up to bytes, so 1 colour, 1 bit and 10 columns give 2.
		int rowLength = (colors * bpc * columns + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] prev = new byte[rowLength];
		if (predictor == 2) {
			// TIFF rows carry no tag byte, and a trailing partial row is dropped. Only 8-bit
			// components are undone; other depths are copied unchanged.
			for (int pos = 0; pos + rowLength <= data.length; pos += rowLength) {
				byte[] row = new byte[rowLength];
				System.arraycopy(data, pos, row, 0, rowLength);
				if (bpc == 8) {
					for (int i = bpp; i < rowLength; i++) {
						row[i] += row[i - bpp];
					}
				}
				out.write(row, 0, rowLength);
			}
			return out.toByteArray();
		}
		// Any predictor above 2 is read as PNG: each row starts with a tag byte, so rows step by
		// rowLength + 1.
		for (int pos = 0; pos < data.length; pos += rowLength + 1) {
			int type = data[pos] & 0xff;
			byte[] row = new byte[rowLength];
			System.arraycopy(data, pos + 1, row, 0, Math.min(rowLength, data.length - pos - 1));
			for (int i = 0; i < rowLength; i++) {
				// Neighbours left of the first pixel or above the first row count as 0.
				int left = i >= bpp ? row[i - bpp] & 0xff : 0;
				int up = prev[i] & 0xff;
				int upLeft = i >= bpp ? prev[i - bpp] & 0xff : 0;
				int add;
				switch (type) {
				case 1:
					add = left;
					break;
				case 2:
					add = up;
					break;
				case 3:
					add = (left + up) / 2;
					break;
				case 4:
					int p = left + up - upLeft;
					int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
					// Paeth prefers left, then up, then upper left on ties. With left 10, up 20
					// and upper left 15, p is 15 and the distances are 5, 5 and 0, so upper left
					// is chosen.
					add = pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
					break;
				default:
					add = 0;
				}
				row[i] = (byte) (row[i] + add);
			}
			out.write(row, 0, rowLength);
			prev = row;
		}
		return out.toByteArray();
	}

	private static byte[] asciiHex(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
		int hi = -1;
		for (byte b : data) {
			if (b == '>') {
				break;
			}
			int v = Character.digit(b, 16);
			if (v < 0) {
				continue;
			}
			if (hi < 0) {
				hi = v;
			} else {
				out.write((hi << 4) | v);
				hi = -1;
			}
		}
		// An odd digit count pads the last digit with 0, so A gives 0xA0.
		if (hi >= 0) {
			out.write(hi << 4);
		}
		return out.toByteArray();
	}

	private static byte[] ascii85(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		long tuple = 0;
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c == '~') {
				break;
			}
			if (c == 'z' && count == 0) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
				continue;
			}
			if (c < '!' || c > 'u') {
				continue;
			}
			// Five base-85 digits make a 32-bit value, written as four bytes with the high byte
			// first.
			tuple = tuple * 85 + (c - '!');
			if (++count == 5) {
				for (int s = 24; s >= 0; s -= 8) {
					out.write((int) (tuple >> s) & 0xff);
				}
				tuple = 0;
				count = 0;
			}
		}
		// A partial group of n digits is padded with the highest digit and yields n - 1 bytes, so
		// 3 digits give 2 and a lone digit gives none.
		if (count > 1) {
			for (int k = count; k < 5; k++) {
				tuple = tuple * 85 + 84;
			}
			for (int k = 0; k < count - 1; k++) {
				out.write((int) (tuple >> (24 - 8 * k)) & 0xff);
			}
		}
		return out.toByteArray();
	}

	private static byte[] lzw(byte[] data, int early) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		// Codes run up to 4095, which is 12 bits. Code 256 clears the table, 257 ends the data,
		// and new entries start at 258.
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] { (byte) i };
		}
		int next = 258, codeLen = 9, bitBuf = 0, bits = 0;
		byte[] prev = null;
		for (byte b : data) {
			// High bits lost to int overflow are never used, since at most 19 pending bits are
			// ever read.
			bitBuf = (bitBuf << 8) | (b & 0xff);
			bits += 8;
			while (bits >= codeLen) {
				int code = (bitBuf >> (bits - codeLen)) & ((1 << codeLen) - 1);
				bits -= codeLen;
				if (code == 256) {
					next = 258;
					codeLen = 9;
					prev = null;
					continue;
				}
				if (code == 257) {
					return out.toByteArray();
				}
				byte[] entry;
				if (code < next && table[code] != null) {
					entry = table[code];
				} else if (prev != null) {
					entry = new byte[prev.length + 1];
					System.arraycopy(prev, 0, entry, 0, prev.length);
					entry[prev.length] = prev[0];
				} else {
					return out.toByteArray();
				}
				out.write(entry, 0, entry.length);
				if (prev != null && next < 4096) {
					byte[] n = new byte[prev.length + 1];
					System.arraycopy(prev, 0, n, 0, prev.length);
					n[prev.length] = entry[0];
					table[next++] = n;
				}
				prev = entry;
				// The code width grows when next + early reaches the next power of two. With early
				// 1, codes widen to 10 bits once next is 511; with early 0, once it is 512.
				if (next + early >= (1 << codeLen) && codeLen < 12) {
					codeLen++;
				}
			}
		}
		return out.toByteArray();
	}
}
