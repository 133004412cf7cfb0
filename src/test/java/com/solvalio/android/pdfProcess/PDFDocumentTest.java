/*
 * Tests opening documents: page tree inheritance and incremental updates, point conversion under
 * crop and rotation, cross-reference streams and hybrid files, input-stream sources, named
 * destinations, and the standard security handler at each key length. The static helpers
 * threePages, file, encrypted and password build inputs that other test classes in the package
 * reuse, such as the saving tests. Fixtures are written to a temporary folder, and each test opens
 * them fresh by path through PDFDocument.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.PointF;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

@RunWith(RobolectricTestRunner.class)
public class PDFDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Three pages in a two-level tree, inheriting MediaBox and Rotate; an update changes one. */
	static byte[] threePages() {
		PdfBuilder b = new PdfBuilder();
		b.obj(1, "<</Type/Catalog/Pages 2 0 R>>");
		// Root node: pages without their own values inherit MediaBox 612 by 792 and Rotate 90.
		b.obj(2, "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 3/MediaBox[0 0 612 792]/Rotate 90>>");
		b.obj(3, "<</Type/Page/Parent 2 0 R>>");
		b.obj(4, "<</Type/Pages/Parent 2 0 R/Kids[5 0 R 6 0 R]/Count 2/MediaBox[0 0 200 300]>>");
		// The crop box is 100 wide and 50 high, which is the size shown for this page.
		b.obj(5, "<</Type/Page/Parent 4 0 R/Rotate 0/CropBox[10 10 110 60]/Contents 7 0 R>>");
		b.obj(6, "<</Type/Page/Parent 4 0 R/Rotate -90>>");
		b.obj(7, PdfBuilder.stream("", "0 0 m 10 10 l S"));
		// The first section ends here; the second rewrites object 6 and adds object 8, and its
		// table lists only those two, so objects 1 to 5 and 7 are found through /Prev.
		b.finish("/Info 8 0 R");
		b.obj(6, "<</Type/Page/Parent 4 0 R/Rotate 180>>");
		b.obj(8, "<</Title(Three)>>");
		return b.finish("/Info 8 0 R");
	}

	static File file(TemporaryFolder tmp, byte[] data) throws Exception {
		// Writes the bytes to a new empty file in the temporary folder and returns it for opening
		// by path.
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void opensFileByPathWithPageSizesAndRotation() throws Exception {
		PDFDocument doc = new PDFDocument(file(tmp, threePages()).getPath(), null);
		assertEquals(3, doc.getPageCount());
		// Page 0 inherits Rotate 90, so its displayed width and height are the media box's 612 by
		// 792 swapped.
		assertPage(doc.getPage(0), 90, 792, 612);
		assertPage(doc.getPage(1), 0, 100, 50);
		assertPage(doc.getPage(2), 180, 200, 300); // the updated object, found through /Prev for the rest
		assertEquals(1, doc.getPage(1).getPageIndex());
		assertEquals("0 0 m 10 10 l S", new String(((PdfStream) doc.getPage(1).getPageDict().get("Contents")).getData()));
		assertEquals("Three", ((PdfDictionary) doc.getTrailer().get("Info")).getString("Title"));
	}

	private static void assertPage(PDFPage page, int rotation, float w, float h) {
		assertEquals(rotation, page.getPageRotation());
		assertEquals(w, page.getDisplayWidth(), 0);
		assertEquals(h, page.getDisplayHeight(), 0);
	}

	@Test
	public void convPointUndoesCropAndRotation() throws Exception {
		PDFDocument doc = new PDFDocument(file(tmp, threePages()).getPath(), null);
		// unrotated: x from the crop box's left, y down from the media box's top (300)
		assertPoint(doc.getPage(1).convPoint(5, 7), 15, 300 - 60 + 7);
		// turned 90 degrees clockwise: the top left corner shown is the page's bottom left
		assertPoint(doc.getPage(0).convPoint(0, 0), 0, 792);
		// At 90 degrees the displayed width is 792, so the shown top right corner maps back to the
		// page origin.
		assertPoint(doc.getPage(0).convPoint(792, 0), 0, 0);
		// 180: the top left shown is the bottom right
		assertPoint(doc.getPage(2).convPoint(0, 0), 200, 300);
	}

	private static void assertPoint(PointF p, float x, float y) {
		assertEquals(x, p.x, 0.01);
		assertEquals(y, p.y, 0.01);
	}

	@Test
	public void opensXrefStreamWithObjectStreams() throws Exception {
		PdfBuilder b = new PdfBuilder();
		b.objectStream(4, 1, "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]/Contents 5 0 R>>");
		// The content stream is stored compressed, so reading it back as plain text shows the
		// Flate filter was applied.
		b.obj(5, "/Filter/FlateDecode", PdfBuilder.deflate("1 0 0 RG".getBytes()));
		String pdf = new String(b.finishXrefStream(6, ""), StandardCharsets.ISO_8859_1);
		// the same as a hybrid file: a table where the objects in the object stream are free, and /XRefStm
		String stm = pdf.substring(pdf.lastIndexOf("startxref") + 10).split("\n")[0];
		// The appended table marks objects 1 to 3 free with generation 1, so a reader must take
		// them from the stream that /XRefStm points at; startxref points at pdf.length(), where
		// the table begins.
		String table = "xref\n0 4\n0000000000 65535 f \n0000000000 00001 f \n0000000000 00001 f \n0000000000 00001 f \n"
				+ "trailer\n<</Size 7/Root 1 0 R/XRefStm " + stm + ">>\nstartxref\n" + pdf.length() + "\n%%EOF\n";
		// The plain file and the hybrid one must open the same way.
		for (String data : new String[] { pdf, pdf + table }) {
			PDFDocument doc = new PDFDocument(file(tmp, data.getBytes(StandardCharsets.ISO_8859_1)).getPath(), null);
			assertEquals(1, doc.getPageCount());
			assertEquals(300, doc.getPage(0).getDisplayWidth(), 0);
			assertEquals(400, doc.getPage(0).getDisplayHeight(), 0);
			assertEquals("1 0 0 RG", new String(((PdfStream) doc.getPage(0).getPageDict().get("Contents")).getData()));
		}
	}

	@Test
	public void opensFromInputStream() throws Exception {
		InputStreamPDFSource source = new InputStreamPDFSource(new ByteArrayInputStream(threePages()), "in.pdf");
		// A stream source has no file behind it: the document keeps the given name, returns no
		// file and reports that it cannot save.
		PDFDocument doc = new PDFDocument(source, null, null);
		assertEquals(3, doc.getPageCount());
		assertEquals("in.pdf", doc.getName());
		assertNull(doc.getFile());
		assertFalse(doc.getPDFSource().canSave());
	}

	@Test
	public void namedDestinationsFromDictionaryAndNameTree() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// Destinations come from two places: the /Dests dictionary keyed by names, and the /Names
		// /Dests tree keyed by strings, whose leaf is reached through /Kids.
		b.obj(1, "<</Type/Catalog/Pages 2 0 R/Dests 5 0 R/Names<</Dests 6 0 R>>>>");
		b.obj(2, "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>");
		b.obj(3, "<</Type/Page/Parent 2 0 R>>");
		b.obj(4, "<</Type/Page/Parent 2 0 R>>");
		b.obj(5, "<</a[3 0 R/Fit]>>");
		b.obj(6, "<</Kids[7 0 R]>>");
		// The leaf maps (b) to a destination array and (c) to a dictionary whose /D holds the
		// array; both forms must resolve to a page.
		b.obj(7, "<</Names[(b)[4 0 R/XYZ 0 0 0](c)<</D[3 0 R/Fit]>>]>>");
		PDFDocument doc = new PDFDocument(file(tmp, b.finish("")).getPath(), null);
		Destinations dests = doc.getDestinations();
		assertEquals(doc.getPage(0), dests.getPage(dests.getDestination(new PdfName("a"))));
		assertEquals(doc.getPage(1), dests.getPage(dests.getDestination(new PdfString("b"))));
		assertEquals(doc.getPage(0), dests.getPage(dests.getDestination(new PdfString("c"))));
		assertNull(dests.getDestination(new PdfString("d")));
	}

	/** A one-page file encrypted by pdfbox: RC4 40 (revision 2), RC4 128 (3), AES-128 (4) or AES-256 (6). */
	static File encrypted(TemporaryFolder tmp, int keyLength, boolean aes, String user) throws Exception {
		File f = tmp.newFile();
		try (PDDocument pd = new PDDocument()) {
			PDPage page = new PDPage();
			pd.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
				cs.moveTo(0, 0);
				cs.lineTo(10, 10);
				cs.stroke();
			}
			pd.getDocumentInformation().setTitle("Secret");
			AccessPermission ap = new AccessPermission();
			ap.setCanFillInForm(false);
			ap.setCanModifyAnnotations(false);
			ap.setCanExtractForAccessibility(false); // with these off, 40 bits gives revision 2
			ap.setCanAssembleDocument(false);
			ap.setCanPrintFaithful(false);
			// Owner password "owner" and the user password as given; the key length and the AES
			// choice decide the revision checked in the test below.
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", user, ap);
			policy.setEncryptionKeyLength(keyLength);
			policy.setPreferAES(aes);
			pd.protect(policy);
			pd.save(f);
		}
		return f;
	}

	static IPassword password(final String pw) {
		// Supplies a single candidate password each time it is asked.
		return new IPassword() {
			@Override
			public String[] getPasswords() {
				return new String[] { pw };
			}
		};
	}

	@Test
	public void opensEncryptedWithUserPasswordOnly() throws Exception {
		int[][] kinds = { { 40, 0, 2 }, { 128, 0, 3 }, { 128, 1, 4 }, { 256, 1, 6 } }; // key length, AES, revision
		for (int[] kind : kinds) {
			String path = encrypted(tmp, kind[0], kind[1] == 1, "user").getPath();
			PDFDocument doc = new PDFDocument(path, password("user"));
			assertEquals(1, doc.getPageCount());
			// The /R entry of the encryption dictionary confirms that each intended handler
			// revision was produced.
			assertEquals(kind[2], ((PdfDictionary) doc.getTrailer().get("Encrypt")).get("R").doubleValue(), 0);
			assertEquals("Secret", ((PdfDictionary) doc.getTrailer().get("Info")).getString("Title"));
			// The title and the content stream only read correctly once strings and streams are
			// decrypted.
			assertTrue(new String(((PdfStream) doc.getPage(0).getPageDict().get("Contents")).getData()).contains("10 10 l"));
			assertFalse(doc.getPermissions().ownerPasswordEntered());
			assertFalse(doc.getPermissions().isFillFormFieldsAllowed());
			assertTrue(new PDFDocument(path, password("owner")).getPermissions().ownerPasswordEntered());
			// A wrong password and the empty string must both fail, since the user password is not
			// empty.
			for (String wrong : new String[] { "nope", "" }) {
				try {
					new PDFDocument(path, password(wrong));
					fail("opened with " + wrong);
				} catch (PDFException e) {
					// wrong or cancelled
				}
			}
		}
		// with an empty user password nobody is asked
		String open = encrypted(tmp, 128, true, "").getPath();
		assertEquals(1, new PDFDocument(open, null).getPageCount());
	}
}
