/*
 * Checks ObjectParser, which turns PDF object syntax read by a ContentReader into PdfObject trees,
 * and writeTo, which turns those trees back into text. The tests cover each object kind,
 * literal-string escapes and nesting, indirect objects with streams, the object-header check, a
 * write-then-parse round trip and the PDFException raised on malformed input.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;

public class ObjectParserTest {

	/**
	 * ISO-8859-1 maps each char up to 0xFF to a single byte, so the test strings stand for raw
	 * bytes.
	 */
	private static ContentReader reader(String s) {
		return new ContentReader(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static PdfObject parse(String s) throws PDFException {
		return ObjectParser.parseObject(reader(s), null);
	}

	private static String write(PdfObject obj) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		obj.writeTo(new OutputWriter(out), null, 0, 0);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void parsesEveryKindOfObject() throws Exception {
		// #20 in a name is the hex escape for a space. In the literal string, \( and \) are
		// escaped parentheses, (d) is a balanced pair kept as it is, \n is a newline and \101 is
		// octal for A. The hex string has an odd number of digits, so its last digit 7 is read as
		// 0x70.
		PdfDictionary d = (PdfDictionary) parse("<< /Int -12 /Real 3.25 /Half .5 /Name /A#20B /Lit (a\\(b\\)c(d)e\\n\\101) "
				+ "/Hex <48656C6C6F7> /Arr [1 2 0 R (x) [true null]] /Ref 7 0 R /Bool false >>");
		assertEquals(-12, d.get("Int").doubleValue(), 0);
		assertEquals(3.25, d.get("Real").doubleValue(), 1e-9);
		assertEquals(0.5, d.get("Half").doubleValue(), 1e-9);
		assertEquals("A B", d.get("Name").stringValue());
		assertEquals("a(b)c(d)e\nA", d.get("Lit").stringValue());
		assertArrayEquals(new byte[] { 'H', 'e', 'l', 'l', 'o', 0x70 }, ((PdfString) d.get("Hex")).getRawBytes());
		PdfArray arr = (PdfArray) d.get("Arr");
		// 1, the 2 0 R reference, (x) and the inner array make four items, because 2 0 R is merged
		// into a single reference.
		assertEquals(4, arr.size());
		assertEquals(2, ((PdfReference) arr.getItem(1)).getObjectNumber());
		assertTrue(arr.get(3) instanceof PdfArray);
		// An index past the end gives null.
		assertNull(arr.get(4));
		// getRaw returns the reference as it was parsed, without resolving it.
		assertEquals(7, ((PdfReference) d.getRaw("Ref")).getObjectNumber());
		assertEquals("false", write(d.get("Bool")));
	}

	@Test
	public void escapedParenthesisKeepsTheDepth() throws Exception {
		// The \) does not change the depth: ( opens level 1, the inner ( makes 2, the first bare )
		// goes back to 1, and only the last ) closes, leaving x()y)z.
		assertEquals("x()y)z", parse("(x(\\)y)z)").stringValue());
	}

	@Test
	public void readsIndirectObjectsAndStreams() throws Exception {
		byte[] file = "4 0 obj\n<< /Length 5 >>\nstream\r\nHELLO\nendstream\nendobj".getBytes(StandardCharsets.ISO_8859_1);
		ContentReader r = new ContentReader(file);
		// The stub gives the file length and returns no objects, so the direct Length 5 is all the
		// parser has to size the stream.
		ObjectSource root = new ObjectSource() {
			public long getLength() {
				return file.length;
			}

			public PdfObject getObject(int objNum, int generation) {
				return null;
			}
		};
		PdfStream s = (PdfStream) ObjectParser.parseIndirect(r, root);
		// The stream's data is read afterwards from the same bytes through its stream source, and
		// the CRLF after the stream keyword is not part of it.
		s.setRawData(s.getStreamSource().read(file, 5));
		assertEquals("HELLO", new String(s.getData(), StandardCharsets.ISO_8859_1));
		// Input that does not start with an n g obj header gives null rather than an exception.
		assertNull(ObjectParser.parseIndirect(reader("(not an object)"), null));
		ObjectParser.checkObjectHeader(reader("4 0 obj"), new PdfReference(null, 4, 0));
		try {
			// A header whose number differs from the reference's throws PDFException.
			ObjectParser.checkObjectHeader(reader("5 0 obj"), new PdfReference(null, 4, 0));
			fail();
		} catch (PDFException expected) {
		}
	}

	@Test
	public void writtenObjectsParseBackTheSame() throws Exception {
		// #23 and #2F escape # and /, the string escapes parentheses and a backslash, and FEFF0041
		// is UTF-16BE text with a byte order mark.
		String src = "<< /Type /Annot /Name /a#23b#2Fc /T (par\\(en\\) \\\\ back) /U <FEFF0041> /N [1 -2.5 /x [] << >>] /R 3 0 R >>";
		PdfObject first = parse(src);
		PdfDictionary again = (PdfDictionary) parse(write(first));
		for (String key : new String[] { "Type", "Name", "T", "U", "N", "R" }) {
			// Writing the first parse and the reparse must give the same text, key by key.
			assertEquals(write(((PdfDictionary) first).getRaw(key)), write(again.getRaw(key)));
		}
		assertEquals("a#b/c", again.get("Name").stringValue());
		assertEquals("par(en) \\ back", again.get("T").stringValue());
		assertEquals("A", again.get("U").stringValue());
		assertEquals(-2.5, ((PdfArray) again.get("N")).get(1).doubleValue(), 0);
	}

	@Test
	public void malformedInputEndsInPDFException() {
		// The cases are an unclosed string, non-hex digits, an unclosed dictionary, an unclosed
		// array, and a lone > or ).
		for (String bad : new String[] { "(unterminated", "<41 zz>", "<< /A 1", "[1 2", ">x", ")" }) {
			try {
				parse(bad);
				fail(bad);
			} catch (PDFException expected) {
			}
		}
	}
}
