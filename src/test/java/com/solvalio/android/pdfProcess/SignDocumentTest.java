/*
 * Each test builds a small form with PdfBuilder, signs or fills it, and reopens the result to
 * check signature validity, how the widget draws, and that earlier bytes stay at the start of the
 * file. The count helper renders a signature widget's appearance into a bitmap the size of Sig1's
 * rectangle and counts pixels of one exact colour, which is how the sign-here tag, check mark and
 * cross are detected. Saving a signed file appends an update, so its signed byte ranges still
 * hold.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.form.field.TextField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.signature.SignatureVerifierTest;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;

/**
 * Signing a signature field into a new file, and verifying signed files when they are opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics: the appearance text is fitted to the box
public class SignDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One page with the signature fields Sig1 and Sig2 and the text field Name; v is Sig1's /V entry, or "". */
	static byte[] form(String v, boolean xrefStream) {
		// /F 4 sets the Print flag on each widget; Sig1's rectangle is 260 by 60, the size count
		// draws into.
		PdfBuilder b = new PdfBuilder().obj(1, "<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R 5 0 R 6 0 R]>>>>")
				.obj(2, "<</Type/Pages/Kids[3 0 R]/Count 1>>")
				.obj(3, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Annots[4 0 R 5 0 R 6 0 R]>>")
				.obj(4, "<</FT/Sig/T(Sig1)/Type/Annot/Subtype/Widget/Rect[20 20 280 80]/P 3 0 R/F 4" + v + ">>")
				.obj(5, "<</FT/Sig/T(Sig2)/Type/Annot/Subtype/Widget/Rect[20 100 280 160]/P 3 0 R/F 4>>")
				.obj(6, "<</FT/Tx/T(Name)/Type/Annot/Subtype/Widget/Rect[20 170 280 190]/P 3 0 R/F 4/DA(/Helv 10 Tf 0 g)>>");
		return xrefStream ? b.finishXrefStream(7, "") : b.finish("");
	}

	File write(String name, byte[] bytes) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Pixels of the colour in the field's widget as drawn. */
	static int count(SignatureWidget field, int color) {
		// This setting is global, so it is turned off before every draw to keep tinting from other
		// tests out of the colours counted.
		PDFRenderHints.setHighlightFields(false); // the viewer, when other tests start it, tints fields
		Bitmap bitmap = Bitmap.createBitmap(260, 60, Bitmap.Config.ARGB_8888);
		((WidgetAnnotation) field.getWidgets().get(0)).drawAppearance(new Canvas(bitmap), true);
		int n = 0;
		for (int x = 0; x < 260; x++)
			for (int y = 0; y < 60; y++)
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	static SignatureWidget field(File f) throws Exception {
		return field(new PDFDocument(f.getPath(), null), "Sig1");
	}

	static SignatureWidget field(PDFDocument doc, String name) {
		return (SignatureWidget) doc.getAcroForm().getField(name);
	}

	/** The file read stays byte for byte at the start of the one written. */
	static void startsWith(File written, byte[] read) throws Exception {
		// Only the first read.length bytes are compared, so an appended incremental update passes
		// while any change to earlier bytes fails.
		assertArrayEquals(read, Arrays.copyOf(Files.readAllBytes(written.toPath()), read.length));
	}

	@Test
	public void signIntoNewFileThenChangeOneByte() throws Exception {
		SigningInformation si = SignatureVerifierTest.newSigner("Alice Example");
		byte[] original = form("", false);
		File in = write("in.pdf", original);
		PDFDocument doc = new PDFDocument(in.getPath(), null);
		SignatureWidget unsigned = (SignatureWidget) doc.getAcroForm().getField("Sig1");
		assertFalse(unsigned.hasBeenSigned());
		assertTrue(count(unsigned, Color.rgb(235, 123, 98)) > 0); // the "Sign Here" tag
		File out = new File(tmp.getRoot(), "signed.pdf");
		doc.signDocument(unsigned, si, out.getPath());
		// signDocument writes to the given path and must leave the input file unchanged.
		assertArrayEquals(original, Files.readAllBytes(in.toPath()));

		SignatureWidget signed = field(out);
		assertTrue(signed.hasBeenSigned());
		assertTrue(signed.getSignatureValidity().isAllValid());
		assertTrue(count(signed, Color.rgb(0, 255, 0)) > 0); // the check mark
		int look = count(signed, Color.BLACK);
		((WidgetAnnotation) signed.getWidgets().get(0)).refreshAppearance(); // rebuilt, the picture keeps the signature's own look
		assertTrue(look > 0 && count(signed, Color.BLACK) == look);
		assertEquals("Alice Example", signed.getSignName());
		PdfStream ap = (PdfStream) ((PdfDictionary) signed.getDict().get("AP")).get("N");
		String apText = new String(ap.getData(), StandardCharsets.ISO_8859_1);
		assertTrue(apText.contains("Alice Example"));
		// the name column of the wide field has the box's whole height: its lines reach the lower half
		java.util.regex.Matcher nameLine = java.util.regex.Pattern.compile(" 0\\.00 +([0-9.]+) +Tm").matcher(apText);
		float lowest = 60;
		while (nameLine.find())
			lowest = Math.min(lowest, Float.parseFloat(nameLine.group(1)));
		assertTrue(lowest < 30);

		// the sign details go out as XML and come back into the unsigned field, the date as well
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new PDFDocument(out.getPath(), null).getAcroForm().exportXML(xml);
		PDFDocument again = new PDFDocument(in.getPath(), null);
		again.getAcroForm().importXML(new ByteArrayInputStream(xml.toByteArray()));
		// Importing the exported XML into the unsigned file must restore the same sign date.
		assertEquals(signed.getSignDateTime(), ((SignatureWidget) again.getAcroForm().getField("Sig1")).getSignDateTime());

		// both byte ranges are written back into /V
		signed.setByteRanges(signed.getByteRanges());
		assertEquals(4, ((PdfArray) signed.getValueDict(signed.getDict()).get("ByteRange")).size());

		// The byte range starts at 0, so the header byte is covered by the signature and changing
		// it must make the signature invalid.
		byte[] changed = Files.readAllBytes(out.toPath());
		changed[11]++; // in the binary comment of the header
		SignatureWidget invalid = field(write("changed.pdf", changed));
		assertTrue(invalid.getSignatureValidity().isNotValid());
		assertTrue(count(invalid, Color.rgb(255, 0, 0)) > 0); // the cross
	}

	@Test
	public void signTheSecondFieldOfASignedFile() throws Exception {
		File in = write("in.pdf", form("", false)), one = new File(tmp.getRoot(), "one.pdf"), two = new File(tmp.getRoot(), "two.pdf");
		PDFDocument doc = new PDFDocument(in.getPath(), null);
		doc.signDocument(field(doc, "Sig1"), SignatureVerifierTest.newSigner("Alice"), one.getPath());
		doc = new PDFDocument(one.getPath(), null);
		doc.signDocument(field(doc, "Sig2"), SignatureVerifierTest.newSigner("Bob"), two.getPath());
		// The second signing appends to the first signed file and leaves its bytes as they were,
		// so the first signature's ranges still match.
		startsWith(two, Files.readAllBytes(one.toPath()));
		doc = new PDFDocument(two.getPath(), null);
		assertTrue(field(doc, "Sig1").getSignatureValidity().isAllValid());
		assertEquals("Alice", field(doc, "Sig1").getSignName());
		assertTrue(field(doc, "Sig2").getSignatureValidity().isAllValid());
	}

	/** A file signed elsewhere, whose newest cross-reference section is a stream, stays signed when a field is filled and saved. */
	@Test
	public void x509SignedFileVerifiesAndStaysSignedWhenSaved() throws Exception {
		SigningInformation si = SignatureVerifierTest.newSigner("Bob");
		// A placeholder of 600 hex digits in angle brackets that the signature is written into
		// later.
		String hole = "<" + "0".repeat(600) + ">";
		String file = new String(form("/V<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/adbe.x509.rsa_sha1/Cert<"
				+ Hex.toHexString(si.getSignerCertificate().getEncoded()) + ">/ByteRange[0 0000000000 0000000000 0000000000]/Contents" + hole + ">>", true), StandardCharsets.ISO_8859_1);
		int start = file.indexOf(hole), end = start + hole.length();
		// The ByteRange placeholders are 10 digits wide and %10d pads to 10, so filling them keeps
		// every offset in the file unchanged; the ranges cover everything except the bracketed
		// hole.
		file = file.replace("[0 0000000000 0000000000 0000000000]", String.format("[0 %10d %10d %10d]", start, end, file.length() - end));
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(si.getPrivateKey());
		// adbe.x509.rsa_sha1 signs the bytes of both ranges joined, with the certificate given in
		// /Cert.
		rsa.update((file.substring(0, start) + file.substring(end)).getBytes(StandardCharsets.ISO_8859_1));
		// The raw RSA signature is wrapped in a DER OCTET STRING before hex encoding.
		String sig = Hex.toHexString(new DEROctetString(rsa.sign()).getEncoded());
		// The hex is written right after '<' over the zeros, so the file length and the ranges
		// stay the same; it must fit within the 600 digits.
		file = file.substring(0, start + 1) + sig + file.substring(start + 1 + sig.length());
		File f = write("x509.pdf", file.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(field(f).getSignatureValidity().isAllValid());
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		((TextField) doc.getAcroForm().getField("Name")).setValue("Carol");
		// Filling a field and saving in place must append an update after the signed bytes,
		// keeping the signature valid.
		doc.saveDocument();
		startsWith(f, file.getBytes(StandardCharsets.ISO_8859_1));
		doc = new PDFDocument(f.getPath(), null);
		assertEquals("Carol", ((TextField) doc.getAcroForm().getField("Name")).getValue());
		assertTrue(field(doc, "Sig1").getSignatureValidity().isAllValid());
	}
}
