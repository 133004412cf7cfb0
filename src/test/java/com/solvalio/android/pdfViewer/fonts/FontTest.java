package com.solvalio.android.pdfViewer.fonts;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encoding.FontManager;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.render.TextMeasurer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {

	static PdfDictionary dict(Object... kv) {
		PdfDictionary d = new PdfDictionary();
		for (int i = 0; i < kv.length; i += 2)
			d.put((String) kv[i], kv[i + 1] instanceof String ? new PdfName((String) kv[i + 1])
					: kv[i + 1] instanceof Integer ? new PdfInteger((Integer) kv[i + 1]) : (PdfObject) kv[i + 1]);
		return d;
	}

	static PdfArray array(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items)
			a.add(o instanceof Integer ? new PdfInteger((Integer) o) : o instanceof String ? new PdfName((String) o) : (PdfObject) o);
		return a;
	}

	static Font load(PdfDictionary fontDict, float size) throws PDFException {
		RenderContext rc = new RenderContext();
		return rc.getFontFactory().loadFont(fontDict, size, rc, null, 0);
	}

	/** A copy of the sans TrueType program that pdfbox ships, as a FontFile2 stream. */
	static PdfStream trueTypeProgram() throws Exception {
		InputStream in = FontTest.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		PdfStream s = new PdfStream();
		s.setData(out.toByteArray());
		new PdfReference(s); // font files are indirect objects
		return s;
	}

	/** Draws the text with its origin at (x, y) of a 200 x 100 page (y up) and gives the box of the dark pixels, in page space. */
	static RectF drawAt(Font font, String text, float x, float y, int renderMode) {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Canvas c = new Canvas(b);
		c.translate(0, 100);
		c.scale(1, -1);
		Matrix tm = new Matrix();
		tm.setTranslate(x, y);
		c.concat(tm);
		GraphicsState gs = new GraphicsState(true);
		gs.renderMode = renderMode;
		font.draw(new PdfString(text.getBytes()).getChars(), c, gs, renderMode >= 4 ? tm : null);
		RectF box = null;
		for (int py = 0; py < 100; py++)
			for (int px = 0; px < 200; px++)
				if (Color.red(b.getPixel(px, py)) < 128) {
					if (box == null)
						box = new RectF(px, 100 - py - 1, px + 1, 100 - py);
					box.union(px, 100 - py - 1, px + 1, 100 - py);
				}
		return box;
	}

	static void assertInside(RectF expected, RectF actual) {
		assertNotNull("nothing drawn", actual);
		assertTrue(actual + " not inside " + expected, expected.contains(actual));
		assertTrue(actual + " too small", actual.width() > expected.width() / 2 && actual.height() > expected.height() / 3);
	}

	@Test
	public void helveticaIsDrawnWhereTheTextMatrixPutsIt() throws Exception {
		Font f = load(dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica"), 24);
		float w = (float) f.measure("Hello".toCharArray(), new TextMeasurer());
		assertEquals((722 + 556 + 222 + 222 + 556) * 24 / 1000f, w, 0.01); // AFM widths
		assertInside(new RectF(40, 30 - 24 * 0.25f, 40 + w, 30 + 24 * 0.75f), drawAt(f, "Hello", 40, 30, 0));
		assertInside(new RectF(100, 50 - 24 * 0.25f, 100 + w, 50 + 24 * 0.75f), drawAt(f, "Hello", 100, 50, 2));
		assertNull(drawAt(f, "Hello", 40, 30, 3)); // invisible
	}

	@Test
	public void embeddedTrueTypeIsDrawnWithItsProgram() throws Exception {
		PdfDictionary fd = dict("Type", "FontDescriptor", "FontName", "ABCDEF+Courier", "Flags", 32, "FontFile2", trueTypeProgram());
		Font f = load(dict("Type", "Font", "Subtype", "TrueType", "BaseFont", "ABCDEF+Courier", "FontDescriptor", fd, "Encoding", "WinAnsiEncoding"), 60);
		assertTrue(f.isEmbedded());
		float w = (float) f.measure("Hil".toCharArray(), new TextMeasurer());
		RectF box = drawAt(f, "Hil", 20, 20, 0);
		assertInside(new RectF(20, 20 - 60 * 0.25f, 20 + w, 20 + 60 * 0.8f), box);
		// the program's proportional sans, not the monospaced face the name asks for: the thin
		// "il" is far narrower than two Courier cells
		assertTrue(box.width() < 2 * 0.6f * 60 + 0.722f * 60 - 20);
	}

	@Test
	public void dictionaryWidthsAndDifferencesApply() throws Exception {
		PdfDictionary enc = dict("Type", "Encoding", "BaseEncoding", "WinAnsiEncoding", "Differences", array(65, "i", "j"));
		Font f = load(dict("Subtype", "Type1", "BaseFont", "Helvetica", "Encoding", enc), 10);
		assertEquals("i", f.toUnicode(65));
		assertEquals(2.22 + 2.22, f.measure("AB".toCharArray(), new TextMeasurer()), 0.001); // AFM widths of i and j
		f = load(dict("Subtype", "Type1", "BaseFont", "Helvetica", "FirstChar", 65, "LastChar", 66, "Widths", array(100, 300)), 10);
		assertEquals(1 + 3 + 2.78, f.measure("AB ".toCharArray(), new TextMeasurer()), 0.001);
	}

	@Test
	public void type0IdentityFontReadsTwoByteCodesWithCidWidths() throws Exception {
		PdfDictionary cid = dict("Type", "Font", "Subtype", "CIDFontType2", "BaseFont", "Arial",
				"CIDSystemInfo", dict("Registry", new PdfString("Adobe"), "Ordering", new PdfString("Identity"), "Supplement", 0),
				"FontDescriptor", dict("FontName", "Arial", "Flags", 32), "DW", 1000, "W", array(36, array(500, 700)));
		Font f = load(dict("Type", "Font", "Subtype", "Type0", "BaseFont", "Arial", "Encoding", "Identity-H", "DescendantFonts", array(cid)), 10);
		assertEquals(5 + 7 + 10, f.measure(new char[] { 0, 36, 0, 37, 0, 38 }, new TextMeasurer()), 0.001);
	}

	@Test
	public void clippingModeAddsOutlinesAndDrawsNothing() throws Exception {
		Font f = FontFactory.getDefaultFont().deriveFont(20);
		GraphicsState gs = new GraphicsState(true);
		gs.renderMode = 7;
		Matrix tm = new Matrix();
		tm.setTranslate(50, 10);
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		f.draw("H".toCharArray(), new Canvas(b), gs, tm);
		RectF clip = new RectF();
		gs.getClipPath().computeBounds(clip, true);
		assertEquals(50 + 0.722 * 20 / 2, clip.centerX(), 2);
		assertEquals(10 + 0.718 * 20 / 2, clip.centerY(), 2); // y up: cap height above the baseline
		assertEquals(0, b.getPixel(5, 5));
	}

	@Test
	public void missingFontsFallBackUnlessSubstitutesAreOff() throws Exception {
		assertNotNull(load(dict("Subtype", "Type1"), 10));
		PDFErrorHandling.setUseSubstituteFont(false);
		try {
			load(dict("Subtype", "Type1"), 10);
			fail();
		} catch (PDFException e) {
			assertTrue(e.getMessage().contains("base font"));
		} finally {
			PDFErrorHandling.setUseSubstituteFont(true);
		}
	}

	@Test
	public void encodingWritesWinAnsiCodes() {
		assertArrayEquals(new byte[] { 'a', (byte) 0xE9, (byte) 0x80 }, FontManager.getInstance().encode("a\u00e9\u20ac", true));
		assertNull(FontManager.getInstance().encode("\u4e00", true));
		assertArrayEquals(new byte[] { '?' }, EncodingFactory.instance.getEncoding("WinAnsiEncoding").encode("\u4e00", false));
	}
}
