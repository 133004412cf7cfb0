/*
 * Exercises saving: documents are changed through the object model, written with saveCopy or
 * saveDocument, then reopened both by PDFDocument and by pdfbox to confirm the edits survived and
 * the file parses with an independent reader. The change helper and the assertChanged checker work
 * as a pair: one sets a rotation, an Info title and a new indirect object holding a stream, and
 * the other reads each of them back. Further tests cover new documents without a file, sources
 * with object streams, annotation appearances and flattening, and encrypted output.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.CircleAnnotation;
import com.solvalio.android.pdf.annotations.freetext.InkAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LineAnnotation;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.content.ContentStreamWriterTest;
import com.solvalio.android.pdfViewer.render.PageRenderer;
import com.solvalio.android.pdfViewer.render.RenderContext;

@RunWith(RobolectricTestRunner.class)
public class DocumentWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Touches three kinds of data: a page attribute, a string in an existing indirect dictionary,
	 * and a new indirect object that itself holds a stream, so all three must be written for
	 * assertChanged to pass.
	 */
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
		// A second, independent parser must also read the file and agree on the page count.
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
		// saveCopy must leave the source file byte for byte as it was.
		assertArrayEquals(before, Files.readAllBytes(original.toPath()));
		assertChanged(copy, "");
		// Page 1's content stream was never edited and must be carried into the copy unchanged.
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
			// A document created in memory has no file to write back to, so saveDocument must
			// throw PDFException.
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
		// Objects 1 to 4 are packed into object stream 5 and the cross-reference stream is object
		// 6, so every object the saver copies must be read out of the compressed stream.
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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void circleLineAndInkGetAppearancesThatFlattenIntoThePage() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(300, 300);
		CircleAnnotation circle = new CircleAnnotation(300);
		circle.setRectangle(new RectF(20, 20, 120, 80));
		Vector<Vector<PointF>> gestures = new Vector<Vector<PointF>>();
		gestures.add(new Vector<PointF>(Arrays.asList(new PointF(150, 150), new PointF(200, 180), new PointF(250, 150))));
		BaseAnnotation[] made = { circle, new LineAnnotation("", 20, 250, 280, 200, "", 300), new InkAnnotation("ink", gestures) };
		int[] colours = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
		// Expected appearance streams as tokens: the circle is inset by half of the 4-unit border
		// in its 100 by 60 rectangle, so its ellipse spans 2 to 98 across and 2 to 58 up; the
		// stroke colours 1 0 0, 0 1 0 and 0 0 1 match the ARGB colours set on each annotation.
		String[] looks = { "q 2 30 m 2 46.57 22.39 58 50 58 c 77.61 58 98 46.57 98 30 c 98 13.43 77.61 2 50 2 c 22.39 2 2 13.43 2 30 c 0 0 0 rg 1 0 0 RG 4 w S Q",
				"q 0 0 0 rg 0 1 0 RG 4 w 8 8 m 138 33 l 138 33 m 268 58 l S Q", "q 0 0 0 rg 0 0 1 RG 4 w 4 34 m 54 4 l 104 34 l S Q" };
		for (int i = 0; i < made.length; i++) {
			made[i].setColor(colours[i]);
			made[i].setBorderWidth(4);
			page.addAnnotation(made[i]);
		}
		String path = new File(tmp.getRoot(), "annots.pdf").getPath();
		doc.saveCopy(path);
		PDFDocument back = new PDFDocument(path, null);
		for (int i = 0; i < made.length; i++) {
			// Annotations are expected back in the order they were added, so index i matches
			// made[i] and looks[i].
			PdfDictionary ap = (PdfDictionary) ((BaseAnnotation) back.getPage(0).getAnnotations().get(i)).getDict().get("AP");
			assertEquals(looks[i], ContentStreamWriterTest.tokens(((PdfStream) ap.get("N")).getData()));
		}

		RenderContext rc = new RenderContext(back.getLayerManager());
		Bitmap drawn = PageRenderer.render(back.getPage(0), rc, 1, true);
		// Flattening moves each appearance into the page content and removes /Annots, so the
		// reopened page must draw the same pixels with no annotations left.
		back.getPage(0).flattenAnnotations(true);
		back.saveCopy(path + "2");
		PDFPage flat = new PDFDocument(path + "2", null).getPage(0);
		assertNull(flat.getPageDict().get("Annots"));
		assertTrue(flat.getAnnotations().isEmpty());
		Bitmap flatDrawn = PageRenderer.render(flat, rc, 1, false);
		// each annotation drew in its colour, and the flattened page content draws the same
		int[][] points = { { 70, 22 }, { 150, 225 }, { 200, 179 } };
		for (int i = 0; i < made.length; i++) {
			assertEquals(colours[i], drawn.getPixel(points[i][0], points[i][1]));
		}
		assertTrue(drawn.sameAs(flatDrawn));
	}

	@Test
	public void encryptedDocumentStaysEncrypted() throws Exception {
		String path = PDFDocumentTest.encrypted(tmp, 256, true, "user").getPath(); // AES-256, revision 6
		PDFDocument doc = new PDFDocument(path, PDFDocumentTest.password("user"));
		change(doc);
		String copy = new File(tmp.getRoot(), "copy.pdf").getPath();
		doc.saveCopy(copy);
		// Decoding as ISO-8859-1 maps each byte to one character, so the changed title must not
		// appear in plain form anywhere in the written bytes.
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
