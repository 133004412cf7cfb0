package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;

@RunWith(RobolectricTestRunner.class)
public class DocumentWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void change(PDFDocument doc) throws PDFException {
		doc.getPage(0).setPageRotation(270);
		((PdfDictionary) doc.getTrailer().get("Info")).put("Title", new PdfString("Changed"));
		PdfDictionary extra = new PdfDictionary();
		extra.put("Note", new PdfString("new object"));
		PdfStream ap = new PdfStream();
		ap.setData("0 0 m 5 5 l S".getBytes());
		extra.put("AP", ap); // set directly, as the annotations set their appearances
		doc.getCatalog().putIndirect("Extra", extra);
	}

	private static void assertChanged(String path, String password) throws Exception {
		PDFDocument doc = new PDFDocument(path, PDFDocumentTest.password(password));
		assertEquals(270, doc.getPage(0).getPageRotation());
		assertEquals("Changed", ((PdfDictionary) doc.getTrailer().get("Info")).getString("Title"));
		PdfDictionary extra = (PdfDictionary) doc.getCatalog().get("Extra");
		assertEquals("new object", extra.getString("Note"));
		assertEquals("0 0 m 5 5 l S", new String(((PdfStream) extra.get("AP")).getData()));
		try (PDDocument pd = Loader.loadPDF(new File(path), password)) {
			assertEquals(doc.getPageCount(), pd.getNumberOfPages());
		}
	}

	@Test
	public void savesCopyThenInPlace() throws Exception {
		File original = PDFDocumentTest.file(tmp, PDFDocumentTest.threePages());
		byte[] before = Files.readAllBytes(original.toPath());
		PDFDocument doc = new PDFDocument(original.getPath(), null);
		change(doc);
		String copy = new File(tmp.getRoot(), "copy.pdf").getPath();
		doc.saveCopy(copy);
		assertArrayEquals(before, Files.readAllBytes(original.toPath()));
		assertChanged(copy, "");
		assertEquals("0 0 m 10 10 l S", new String(((PdfStream) new PDFDocument(copy, null).getPage(1).getPageDict().get("Contents")).getData()));

		doc.saveDocument();
		assertChanged(original.getPath(), "");
		assertEquals(2, tmp.getRoot().list().length); // the original and the copy, no temporary file
	}

	@Test
	public void newDocumentWithAppendedPagesReopens() throws Exception {
		PDFDocument doc = new PDFDocument();
		doc.appendNewPage(612f, 792f);
		PDFPage last = doc.getPage(doc.getPageCount() - 1);
		doc.appendNewPage(last.getDisplayWidth(), last.getDisplayHeight());
		try {
			doc.saveDocument();
			fail("saved a document that has no file");
		} catch (PDFException e) {
			// new documents are saved with saveCopy
		}
		String path = new File(tmp.getRoot(), "new.pdf").getPath();
		doc.saveCopy(path);
		PDFDocument reopened = new PDFDocument(path, null);
		assertEquals(2, reopened.getPageCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(612, reopened.getPage(i).getDisplayWidth(), 0);
			assertEquals(792, reopened.getPage(i).getDisplayHeight(), 0);
		}
	}

	@Test
	public void savedObjectStreamFileReopens() throws Exception {
		PdfBuilder b = new PdfBuilder();
		b.objectStream(5, 1, "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]/Rotate 90>>", "<</Title(Three)>>");
		PDFDocument doc = new PDFDocument(PDFDocumentTest.file(tmp, b.finishXrefStream(6, "/Info 4 0 R")).getPath(), null);
		doc.appendNewPage(100, 100);
		change(doc);
		String path = new File(tmp.getRoot(), "saved.pdf").getPath();
		doc.saveCopy(path);
		assertChanged(path, "");
		assertEquals(2, new PDFDocument(path, null).getPageCount());
	}

	@Test
	public void encryptedDocumentStaysEncrypted() throws Exception {
		String path = PDFDocumentTest.encrypted(tmp, 128, true, "user").getPath();
		PDFDocument doc = new PDFDocument(path, PDFDocumentTest.password("user"));
		change(doc);
		String copy = new File(tmp.getRoot(), "copy.pdf").getPath();
		doc.saveCopy(copy);
		assertFalse(new String(Files.readAllBytes(new File(copy).toPath()), "ISO-8859-1").contains("Changed"));
		try {
			new PDFDocument(copy, PDFDocumentTest.password(""));
			fail("opened without a password");
		} catch (PDFException e) {
			// still encrypted
		}
		assertChanged(copy, "user");
	}
}
