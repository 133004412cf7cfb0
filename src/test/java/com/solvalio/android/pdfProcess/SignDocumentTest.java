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

/**
 * Signing a signature field into a new file, and verifying signed files when they are opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics: the appearance text is fitted to the box
public class SignDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One page with the signature field Sig1; v is the field's /V entry, or "". */
	static byte[] form(String v) {
		return new PdfBuilder().obj(1, "<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R]>>>>")
				.obj(2, "<</Type/Pages/Kids[3 0 R]/Count 1>>")
				.obj(3, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Annots[4 0 R]>>")
				.obj(4, "<</FT/Sig/T(Sig1)/Type/Annot/Subtype/Widget/Rect[20 20 280 80]/P 3 0 R/F 4" + v + ">>")
				.finish("");
	}

	File write(String name, byte[] bytes) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Pixels of the colour in the field's widget as drawn. */
	static int count(SignatureWidget field, int color) {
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
		return (SignatureWidget) new PDFDocument(f.getPath(), null).getAcroForm().getField("Sig1");
	}

	@Test
	public void signIntoNewFileThenChangeOneByte() throws Exception {
		SigningInformation si = SignatureVerifierTest.newSigner("Alice Example");
		byte[] original = form("");
		File in = write("in.pdf", original);
		PDFDocument doc = new PDFDocument(in.getPath(), null);
		SignatureWidget unsigned = (SignatureWidget) doc.getAcroForm().getField("Sig1");
		assertFalse(unsigned.hasBeenSigned());
		assertTrue(count(unsigned, Color.rgb(235, 123, 98)) > 0); // the "Sign Here" tag
		File out = new File(tmp.getRoot(), "signed.pdf");
		doc.signDocument(unsigned, si, out.getPath());
		assertArrayEquals(original, Files.readAllBytes(in.toPath()));

		SignatureWidget signed = field(out);
		assertTrue(signed.hasBeenSigned());
		assertTrue(signed.getSignatureValidity().isAllValid());
		assertTrue(count(signed, Color.rgb(0, 255, 0)) > 0); // the check mark
		assertEquals("Alice Example", signed.getSignName());
		PdfStream ap = (PdfStream) ((PdfDictionary) signed.getDict().get("AP")).get("N");
		assertTrue(new String(ap.getData(), StandardCharsets.ISO_8859_1).contains("Alice Example"));

		// the sign details go out as XML and come back into the unsigned field, the date as well
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new PDFDocument(out.getPath(), null).getAcroForm().exportXML(xml);
		PDFDocument again = new PDFDocument(in.getPath(), null);
		again.getAcroForm().importXML(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals(signed.getSignDateTime(), ((SignatureWidget) again.getAcroForm().getField("Sig1")).getSignDateTime());

		// both byte ranges are written back into /V
		signed.setByteRanges(signed.getByteRanges());
		assertEquals(4, ((PdfArray) signed.getValueDict(signed.getDict()).get("ByteRange")).size());

		byte[] changed = Files.readAllBytes(out.toPath());
		changed[11]++; // in the binary comment of the header
		SignatureWidget invalid = field(write("changed.pdf", changed));
		assertTrue(invalid.getSignatureValidity().isNotValid());
		assertTrue(count(invalid, Color.rgb(255, 0, 0)) > 0); // the cross
	}

	@Test
	public void x509RsaSha1FieldVerifies() throws Exception {
		SigningInformation si = SignatureVerifierTest.newSigner("Bob");
		String hole = "<" + "0".repeat(600) + ">";
		String file = new String(form("/V<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/adbe.x509.rsa_sha1/Cert<"
				+ Hex.toHexString(si.getSignerCertificate().getEncoded()) + ">/ByteRange[0 0000000000 0000000000 0000000000]/Contents" + hole + ">>"), StandardCharsets.ISO_8859_1);
		int start = file.indexOf(hole), end = start + hole.length();
		file = file.replace("[0 0000000000 0000000000 0000000000]", String.format("[0 %10d %10d %10d]", start, end, file.length() - end));
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(si.getPrivateKey());
		rsa.update((file.substring(0, start) + file.substring(end)).getBytes(StandardCharsets.ISO_8859_1));
		String sig = Hex.toHexString(new DEROctetString(rsa.sign()).getEncoded());
		file = file.substring(0, start + 1) + sig + file.substring(start + 1 + sig.length());
		assertTrue(field(write("x509.pdf", file.getBytes(StandardCharsets.ISO_8859_1))).getSignatureValidity().isAllValid());
	}
}
