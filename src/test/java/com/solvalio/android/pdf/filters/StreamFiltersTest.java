/*
 * Encodes a fixed byte pattern with each of pdfbox's encoders and checks that PdfStream decodes it
 * back. Each filter is tried alone through writeBytesWithFilter, then a two-filter chain is set up
 * by hand through raw data and an abbreviated /Filter array.
 */
package com.solvalio.android.pdf.filters;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;
import org.junit.Test;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;

public class StreamFiltersTest {

	/** The data encoded by pdfbox's filter of this name. */
	private static byte[] encode(String filter, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Looks the encoder up by the filter's PDF name and passes an empty parameters dictionary,
		// so the decoder needs no /DecodeParms either.
		FilterFactory.INSTANCE.getFilter(COSName.getPDFName(filter)).encode(new ByteArrayInputStream(data), out, new COSDictionary(), 0);
		return out.toByteArray();
	}

	@Test
	public void decodesEachFilterAndAChainOfThem() throws Exception {
		// runs of zeros (ASCII85 z, RunLength repeats), varied bytes that fill the LZW table past
		// its code-length changes and its reset, and a length that leaves a partial ASCII85 group
		byte[] data = new byte[9001];
		for (int i = 0; i < data.length; i++) {
			// Bytes come in blocks of 50, and every third block, starting with the first, is
			// zeros; the rest take (i * 131) ^ (i >> 4), so for i = 50 this gives 6550 ^ 3 =
			// 0x1995, stored as the byte 0x95.
			data[i] = (byte) (i / 50 % 3 == 0 ? 0 : i * 131 ^ i >> 4);
		}
		for (String filter : new String[] { "ASCIIHexDecode", "ASCII85Decode", "RunLengthDecode", "LZWDecode", "FlateDecode" }) {
			PdfStream s = new PdfStream();
			s.writeBytesWithFilter(encode(filter, data), filter);
			assertArrayEquals(filter, data, s.getData());
		}
		PdfStream chain = new PdfStream();
		// Flate is applied first and ASCII85 last, so the array lists A85 before Fl, because
		// filters are undone in array order.
		chain.setRawData(encode("ASCII85Decode", encode("FlateDecode", data)));
		PdfArray filters = new PdfArray();
		filters.add(new PdfName("A85"));
		filters.add(new PdfName("Fl"));
		chain.put("Filter", filters);
		assertArrayEquals(data, chain.getData());
	}
}
