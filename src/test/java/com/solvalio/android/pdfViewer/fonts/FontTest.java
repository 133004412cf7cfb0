/*
 * Tests how fonts are loaded, measured and drawn. Fonts are built from dictionaries made with dict
 * and array, then loaded through a RenderContext's font factory or drawn by rendering a 200 x 100
 * page whose content uses them as F1, F2 and so on. render returns the box of painted pixels in
 * PDF space with y up and keeps the bitmap in last for pixel checks. assertInside compares that
 * box with one worked out from the font size and widths. Native graphics mode gives real
 * rasterised pixels.
 */
package com.solvalio.android.pdfViewer.fonts;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encoding.FontManager;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.PageRenderer;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.render.TextMeasurer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {

	static PdfDictionary dict(Object... kv) {
		PdfDictionary d = new PdfDictionary();
		// Keys are strings. A String value becomes a name and an Integer a PdfInteger, so text
		// values such as the Registry must be passed as PdfString.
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
		// read returns -1 at the end, which ends the loop.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		PdfStream s = new PdfStream();
		s.setData(out.toByteArray());
		new PdfReference(s); // font files are indirect objects
		return s;
	}

	/** Renders a 200 x 100 page with the content and fonts F1 (and F2, ...) and gives the box of its painted pixels, in PDF space. */
	static RectF render(String content, PdfDictionary... fonts) throws Exception {
		PdfDictionary fontRes = new PdfDictionary();
		for (int i = 0; i < fonts.length; i++)
			fontRes.put("F" + (i + 1), fonts[i]);
		PdfStream contents = new PdfStream();
		contents.setData(content.getBytes(StandardCharsets.ISO_8859_1));
		PdfDictionary page = dict("Type", "Page", "MediaBox", array(0, 0, 200, 100), "Resources", dict("Font", fontRes), "Contents", contents);
		// Rendering at scale 1 makes one pixel one unit of the 200 x 100 page.
		last = PageRenderer.render(new PDFPage(null, page), new RenderContext(), 1, false);
		RectF box = null;
		for (int py = 0; py < 100; py++)
			for (int px = 0; px < 200; px++)
				if (Color.red(last.getPixel(px, py)) + Color.green(last.getPixel(px, py)) + Color.blue(last.getPixel(px, py)) < 500) {
					if (box == null)
						box = new RectF(px, 100 - py - 1, px + 1, 100 - py);
					box.union(px, 100 - py - 1, px + 1, 100 - py);
				}
		// The result is null when nothing was painted.
		return box;
	}

	/**
	 * This is the bitmap of the latest render, replaced on every render and read by tests for
	 * single pixels.
	 */
	static Bitmap last;

	/** Asserts that the painted box lies in the expected one (give or take a pixel) and fills much of it. */
	static void assertInside(RectF expected, RectF actual) {
		assertNotNull("nothing drawn", actual);
		// The expected box grows by one unit on each side, which changes the caller's RectF.
		expected.inset(-1, -1);
		assertTrue(actual + " not inside " + expected, expected.contains(actual));
		// A stray dot does not pass: the painted box must span over half the expected width and
		// over a third of its height.
		assertTrue(actual + " too small", actual.width() > expected.width() / 2 && actual.height() > expected.height() / 3);
	}

	@Test
	public void helveticaIsDrawnWhereTheTextMatrixPutsIt() throws Exception {
		PdfDictionary helv = dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica");
		float w = (float) load(helv, 24).measure("Hello".toCharArray(), new TextMeasurer());
		// Hello measures (722 + 556 + 222 + 222 + 556) / 1000 * 24 = 54.672 units. The expected
		// box runs from a quarter of the size below the baseline at 30 to three quarters of it
		// above.
		assertEquals((722 + 556 + 222 + 222 + 556) * 24 / 1000f, w, 0.01); // AFM widths
		assertInside(new RectF(40, 30 - 24 * 0.25f, 40 + w, 30 + 24 * 0.75f), render("BT /F1 24 Tf 40 30 Td (Hello) Tj ET", helv));
		// text matrix scaled and moved, stroked and filled
		assertInside(new RectF(100, 50 - 12 * 0.25f, 100 + w / 2, 50 + 12 * 0.75f), render("BT /F1 24 Tf 2 Tr 0.5 0 0 0.5 100 50 Tm (Hello) Tj ET", helv));
		assertNull(render("BT /F1 24 Tf 3 Tr 40 30 Td (Hello) Tj ET", helv)); // invisible
	}

	@Test
	public void embeddedTrueTypeIsDrawnWithItsProgram() throws Exception {
		PdfDictionary fd = dict("Type", "FontDescriptor", "FontName", "ABCDEF+Courier", "Flags", 32, "FontFile2", trueTypeProgram());
		PdfDictionary tt = dict("Type", "Font", "Subtype", "TrueType", "BaseFont", "ABCDEF+Courier", "FontDescriptor", fd, "Encoding", "WinAnsiEncoding");
		Font f = load(tt, 60);
		// The FontFile2 program makes the font embedded, although its name is a standard one.
		assertTrue(f.isEmbedded());
		float w = (float) f.measure("Hil".toCharArray(), new TextMeasurer());
		RectF box = render("BT /F1 60 Tf 20 20 Td (Hil) Tj ET", tt);
		assertInside(new RectF(20, 20 - 60 * 0.25f, 20 + w, 20 + 60 * 0.8f), box);
		// the program's proportional sans, not the monospaced face the name asks for: the thin
		// "il" is far narrower than two Courier cells
		assertTrue(box.width() < 2 * 0.6f * 60 + 0.722f * 60 - 20);
	}

	@Test
	public void embeddedCidTrueTypeDrawsGlyphIndexes() throws Exception {
		PdfStream program = trueTypeProgram();
		byte[] ttf = program.getData();
		// The glyph index of H is read from the program's own cmap before that table is hidden.
		int gidH = new TTFParser().parse(new RandomAccessReadBuffer(ttf)).getUnicodeCmapLookup().getGlyphId('H');
		// The table directory follows the 12-byte header in 16-byte records, with the table count
		// in bytes 4 and 5, of which only the low byte is read here. Renaming the cmap tag leaves
		// the program with no character map.
		for (int i = 12; i < 12 + 16 * (ttf[5] & 0xff); i += 16)
			if (new String(ttf, i, 4, StandardCharsets.ISO_8859_1).equals("cmap"))
				ttf[i] = 'x'; // no cmap: only the glyph index names the glyph
		program.setData(ttf);
		PdfStream cidToGid = new PdfStream();
		// CIDToGIDMap holds two big-endian bytes per CID: CID 0 maps to glyph 0 and CID 1 to the
		// glyph of H. The code <0001> under Identity-H therefore draws an H, with the width 722
		// from W.
		cidToGid.setData(new byte[] { 0, 0, (byte) (gidH >> 8), (byte) gidH });
		new PdfReference(cidToGid);
		PdfDictionary cid = dict("Type", "Font", "Subtype", "CIDFontType2", "BaseFont", "ABCDEF+Sans", "CIDToGIDMap", cidToGid,
				"CIDSystemInfo", dict("Registry", new PdfString("Adobe"), "Ordering", new PdfString("Identity"), "Supplement", 0),
				"FontDescriptor", dict("FontName", "ABCDEF+Sans", "Flags", 4, "FontFile2", program), "W", array(1, array(722)));
		PdfDictionary type0 = dict("Type", "Font", "Subtype", "Type0", "BaseFont", "ABCDEF+Sans", "Encoding", "Identity-H", "DescendantFonts", array(cid));
		// At size 50 the H spans 0.722 * 50 = 36.1 units from x 20 and rises 0.75 * 50 = 37.5
		// above the baseline.
		assertInside(new RectF(20, 20, 20 + 0.722f * 50, 20 + 0.75f * 50), render("BT /F1 50 Tf 20 20 Td <0001> Tj ET", type0));
	}

	@Test
	public void type3GlyphsAreDrawnFromTheirProcedures() throws Exception {
		PdfStream square = new PdfStream();
		// the glyph also shows itself through the font's own resources: drawn down to a limited depth
		square.setData("1000 0 0 0 750 750 d1 0 0 750 750 re f BT /F1 100 Tf (A) Tj ET".getBytes(StandardCharsets.ISO_8859_1));
		// FontMatrix 0.001 turns the 750-unit square into 750 * 0.001 * 20 = 15 units at size 20,
		// and the Widths advance of 1000 into 20 units. The two A squares therefore cover x 10 to
		// 25 and x 30 to 45.
		PdfDictionary t3 = dict("Type", "Font", "Subtype", "Type3", "FontBBox", array(0, 0, 750, 750), "FontMatrix", array(new PdfNumber(0.001), 0, 0, new PdfNumber(0.001), 0, 0),
				"CharProcs", dict("square", square), "Encoding", dict("Differences", array(65, "square")), "FirstChar", 65, "LastChar", 65, "Widths", array(1000));
		// The font names itself in its own Resources, so the text inside the glyph draws the same
		// font again.
		t3.put("Resources", dict("Font", dict("F1", t3)));
		assertInside(new RectF(10, 10, 50, 25), render("1 0 0 rg BT /F1 20 Tf 10 10 Td (AA) Tj ET", t3));
		// The d1 procedure sets no colour, so the squares take the red fill set before BT. Pixel
		// row 100 - 17 is y 17 in PDF space.
		assertEquals(Color.RED, last.getPixel(17, 100 - 17));
		assertEquals(Color.RED, last.getPixel(37, 100 - 17));
		assertEquals(Color.WHITE, last.getPixel(27, 100 - 17)); // the advance is the 1000 of Widths
	}

	@Test
	public void clippingTextModeClipsWhatFollows() throws Exception {
		PdfDictionary helv = dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica");
		// Tr 7 adds the glyph outlines to the clip and paints nothing. The blue rectangle over the
		// whole page therefore shows only inside the H.
		RectF box = render("BT /F1 60 Tf 7 Tr 50 20 Td (H) Tj ET 0 0 1 rg 0 0 200 100 re f", helv);
		assertInside(new RectF(50, 20, 50 + 0.722f * 60, 20 + 0.75f * 60), box);
		assertEquals(Color.WHITE, last.getPixel(50 + 21, 100 - 25)); // between the stems of the H
		assertEquals(Color.BLUE, last.getPixel(50 + 7, 100 - 25)); // in its left stem
	}

	@Test
	public void dictionaryWidthsAndDifferencesApply() throws Exception {
		// Differences starting at code 65 give A = i, B = j, C = circlecopyrt and D = g3.
		// WinAnsiEncoding covers the other codes.
		PdfDictionary enc = dict("Type", "Encoding", "BaseEncoding", "WinAnsiEncoding", "Differences", array(65, "i", "j", "circlecopyrt", "g3"));
		Font f = load(dict("Subtype", "Type1", "BaseFont", "Helvetica", "Encoding", enc), 10);
		assertEquals("i", f.toUnicode(65));
		assertEquals("\u00a9", f.toUnicode(67)); // a name of pdfbox's additional list, as TeX fonts use
		assertNull(f.toUnicode(68)); // a name without Unicode and no program to look it up in
		assertEquals(2.22 + 2.22, f.measure("AB".toCharArray(), new TextMeasurer()), 0.001); // AFM widths of i and j
		// Widths covers only codes 65 and 66, so A is 100 / 1000 * 10 = 1 and B is 3. The space
		// lies outside that range and gets 2.78, the standard Helvetica space width at size 10.
		f = load(dict("Subtype", "Type1", "BaseFont", "Helvetica", "FirstChar", 65, "LastChar", 66, "Widths", array(100, 300)), 10);
		assertEquals(1 + 3 + 2.78, f.measure("AB ".toCharArray(), new TextMeasurer()), 0.001);
	}

	@Test
	public void type0IdentityFontReadsTwoByteCodesWithCidWidths() throws Exception {
		PdfDictionary cid = dict("Type", "Font", "Subtype", "CIDFontType2", "BaseFont", "Arial",
				"CIDSystemInfo", dict("Registry", new PdfString("Adobe"), "Ordering", new PdfString("Identity"), "Supplement", 0),
				"FontDescriptor", dict("FontName", "Arial", "Flags", 32), "DW", 1000, "W", array(36, array(500, 700)));
		Font f = load(dict("Type", "Font", "Subtype", "Type0", "BaseFont", "Arial", "Encoding", "Identity-H", "DescendantFonts", array(cid),
				"ToUnicode", "Adobe-Japan1-UCS2"), 10);
		// The chars are read as the two-byte codes 36, 37 and 38 under Identity-H, so at size 10
		// the sum is 5 + 7 + 10.
		assertEquals(5 + 7 + 10, f.measure(new char[] { 0, 36, 0, 37, 0, 38 }, new TextMeasurer()), 0.001);
		assertEquals("A", f.toUnicode(34)); // a ToUnicode name is read from the CMaps that fontbox ships
	}

	@Test
	public void fontsNotEmbeddedGetTheFaceTheirNameAsksFor() throws Exception {
		// URW's clones of Courier and Times-Bold and TeX's slanted typewriter, as TeX and DocBook documents name them
		assertSame(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), ((TypefaceFont) load(dict("Subtype", "Type1", "BaseFont", "ABCDEF+NimbusMonL-Regu"), 10)).getTypeface());
		assertSame(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), ((TypefaceFont) load(dict("Subtype", "Type1", "BaseFont", "ABCDEF+CMSLTT10"), 10)).getTypeface());
		assertSame(Typeface.create(Typeface.SERIF, Typeface.BOLD), ((TypefaceFont) load(dict("Subtype", "Type1", "BaseFont", "NimbusRomNo9L-Medi"), 10)).getTypeface());
	}

	@Test
	public void missingFontsFallBackUnlessSubstitutesAreOff() throws Exception {
		// With no BaseFont and substitutes on, a fallback font is still returned.
		assertNotNull(load(dict("Subtype", "Type1"), 10));
		// an embedded FontFile3 without its Subtype
		assertNotNull(load(dict("Subtype", "Type1", "BaseFont", "X", "FontDescriptor", dict("FontName", "X", "FontFile3", new PdfStream())), 10));
		// The substitute setting is global, so the finally block turns it back on for the other
		// tests.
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
		// In WinAnsi, é is 0xE9 and the euro sign 0x80. With true, a character that cannot be
		// encoded makes FontManager return null. The WinAnsi encoding with false puts '?' in its
		// place instead.
		assertArrayEquals(new byte[] { 'a', (byte) 0xE9, (byte) 0x80 }, FontManager.getInstance().encode("a\u00e9\u20ac", true));
		assertNull(FontManager.getInstance().encode("\u4e00", true));
		assertArrayEquals(new byte[] { '?' }, EncodingFactory.instance.getEncoding("WinAnsiEncoding").encode("\u4e00", false));
	}
}
