/*
 * Renders small one-page documents through PageRenderer with Robolectric's native graphics and
 * checks single pixels. The tests cover fill, stroke, dash, clipping, images, shadings, optional
 * content, patterns, transparency, forms, soft masks, annotation appearances, colour spaces and
 * page rotation. Most tests build the page dictionary in memory from PDF text parsed by
 * ObjectParser; the last one writes a file with PdfBuilder and opens it as a PDFDocument. Colours
 * are compared per channel with a tolerance, so antialiasing and lossy images still pass.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PdfBuilder;
import com.solvalio.android.pdfViewer.render.LayerManager;
import com.solvalio.android.pdfViewer.render.PageRenderer;
import com.solvalio.android.pdfViewer.render.RenderContext;

/**
 * Renders pages written here (100 x 100 points, zoom 1, so PDF (x, y) is pixel (x, 100 - y)) and
 * checks the pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathRendererTest {

	static PdfObject parse(String s) throws Exception {
		return ObjectParser.parseObject(new ContentReader(s.getBytes(StandardCharsets.ISO_8859_1)), null);
	}

	/**
	 * The bytes are stored as given, already encoded where the dictionary names a Filter.
	 */
	static PdfStream stream(String dict, byte[] raw) throws Exception {
		PdfStream s = new PdfStream((PdfDictionary) parse(dict));
		s.setRawData(raw);
		return s;
	}

	/** Renders a page with this content; resources as PDF text, with XObject streams added. */
	static Bitmap render(String content, String resources, Object... xobjects) throws Exception {
		return render(new RenderContext(), null, content, (PdfDictionary) parse(resources), xobjects);
	}

	static Bitmap render(RenderContext rc, PdfArray annots, String content, PdfDictionary res, Object... xobjects) throws Exception {
		PdfDictionary xo = new PdfDictionary();
		// The xobjects arguments alternate between a name and a stream, so an odd count runs past
		// the array at i + 1.
		for (int i = 0; i < xobjects.length; i += 2) {
			xo.put((String) xobjects[i], (PdfObject) xobjects[i + 1]);
		}
		res.put("XObject", xo);
		PdfDictionary page = (PdfDictionary) parse("<< /Type /Page /MediaBox [0 0 100 100] >>");
		page.put("Resources", res);
		page.put("Annots", annots);
		page.put("Contents", stream("<< >>", content.getBytes(StandardCharsets.ISO_8859_1)));
		// The PDFPage has no document behind it, and the page is rendered at zoom 1, so one point
		// is one pixel.
		return PageRenderer.render(new PDFPage(null, page), rc, 1, true);
	}

	/** The pixel at PDF point (x, y). */
	static int at(Bitmap b, int x, int y) {
		// Bitmap rows count down from the top, so y is flipped, and y must lie in 1..100 for the
		// row to exist.
		return b.getPixel(x, 100 - y);
	}

	static void assertColor(int expected, int actual) {
		// Each colour channel may differ by up to 39, and alpha is not compared.
		assertTrue(String.format("expected %08x, was %08x", expected, actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	@Test
	public void fillStrokeDashClipAndSaveRestore() throws Exception {
		// The dash [10 10] with phase 0 draws 0..10 and 20..30 of the 4-wide line at y = 80, and
		// the clip cuts the green rectangle down to the square 50..70 by 10..30.
		Bitmap b = render("1 0 0 rg 10 10 30 30 re f\n"
				+ "0 0 1 RG 4 w [10 10] 0 d 0 80 m 100 80 l S\n"
				+ "q 50 10 20 20 re W n 0 1 0 rg 1 0 0 RG 40 0 60 60 re f Q\n"
				+ "90 0 10 10 re f 90 90 m 100 90 l S Q Q 0 1 0 rg 0 95 5 5 re f", "<< >>");
		assertColor(Color.RED, at(b, 25, 25));
		assertColor(Color.WHITE, at(b, 5, 5));
		assertColor(Color.BLUE, at(b, 5, 80));
		assertColor(Color.WHITE, at(b, 15, 80));
		assertColor(Color.BLUE, at(b, 25, 80));
		assertColor(Color.WHITE, at(b, 5, 70));
		assertColor(Color.GREEN, at(b, 60, 20));
		// The point 45, 5 lies in the green rectangle but outside the clip.
		assertColor(Color.WHITE, at(b, 45, 5));
		assertColor(Color.WHITE, at(b, 75, 40));
		// Q restored the red fill, the blue stroke and the full clip.
		assertColor(Color.RED, at(b, 95, 5));
		assertColor(Color.BLUE, at(b, 95, 90));
		// A Q without its q changes nothing.
		assertColor(Color.GREEN, at(b, 2, 97));
	}

	@Test
	public void clipTakesEffectAfterThePathIsPainted() throws Exception {
		// W only marks the rectangle as the next clip: the stroke in the same statement is drawn
		// whole, 10 wide, covering 15 to 25 on the left edge, and the black fill after it is cut
		// to 20..80.
		Bitmap b = render("10 w 20 20 60 60 re W S 0 0 100 100 re f", "<< >>");
		// The whole stroke shows, its outer half too; the later fill stays inside the clip.
		assertColor(Color.BLACK, at(b, 17, 50));
		assertColor(Color.WHITE, at(b, 10, 50));
		assertColor(Color.BLACK, at(b, 50, 50));
	}

	@Test
	public void dctAndFlateImages() throws Exception {
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		PdfStream dct = stream("<< /Type /XObject /Subtype /Image /Width 8 /Height 8 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode >>", jpeg.toByteArray());
		// 2 x 1 pixels: green, blue.
		Deflater d = new Deflater();
		// Two RGB pixels of three bytes each, with no predictor.
		d.setInput(new byte[] { 0, (byte) 255, 0, 0, 0, (byte) 255 });
		d.finish();
		byte[] buf = new byte[100];
		// deflate fills buf and returns how many bytes it wrote, and copyOf trims the array to
		// that length.
		byte[] flate = java.util.Arrays.copyOf(buf, d.deflate(buf));
		PdfStream raw = stream("<< /Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode >>", flate);
		// A stencil mask (its 0 bit paints) in the fill colour.
		Bitmap b = render("q 40 0 0 40 10 10 cm /Im1 Do Q q 40 0 0 20 50 60 cm /Im2 Do Q"
				+ " q 0 0 1 rg 10 0 0 10 80 10 cm BI /W 2 /H 1 /IM true ID \u0040 EI Q", "<< >>", "Im1", dct, "Im2", raw);
		// Im1 fills the square 10..50. Im2 is 40 wide and 20 high at 50, 60, so each source pixel
		// covers 20 points, green then blue. The mask is 10 square at 80, 10, and its byte 0x40
		// has a first bit of 0 and a second bit of 1, so only the left half, up to 85, is painted
		// blue.
		assertColor(Color.RED, at(b, 30, 30));
		assertColor(Color.WHITE, at(b, 30, 55));
		assertColor(Color.GREEN, at(b, 55, 70));
		assertColor(Color.BLUE, at(b, 85, 70));
		assertColor(Color.WHITE, at(b, 70, 85));
		assertColor(Color.BLUE, at(b, 82, 15));
		assertColor(Color.WHITE, at(b, 88, 15));
	}

	@Test
	public void axialShadingFillsTheClipWithAGradient() throws Exception {
		// The clip keeps only the lower half, y 0..50, and sh paints the shading over all of it.
		Bitmap b = render("q 0 0 100 50 re W n /Sh1 sh Q",
				"<< /Shading << /Sh1 << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0]"
				+ " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> /Extend [true true] >> >> >>");
		// The gradient runs along x from 0 to 100, so the middle is roughly half red and half
		// blue.
		int left = at(b, 2, 25), mid = at(b, 50, 25), right = at(b, 98, 25);
		assertColor(Color.RED, left);
		assertColor(Color.BLUE, right);
		assertTrue(Color.red(mid) > 80 && Color.red(mid) < 180 && Color.blue(mid) > 80 && Color.blue(mid) < 180);
		assertColor(Color.WHITE, at(b, 50, 75));
	}

	@Test
	public void hiddenOptionalContentStaysHiddenUntilItsOwnEmc() throws Exception {
		// Listing the group in the OFF array of the default configuration hides content marked
		// with it.
		PdfDictionary ocg = (PdfDictionary) parse("<< /Type /OCG /Name (L) >>");
		PdfArray off = new PdfArray();
		off.add(ocg);
		PdfDictionary config = new PdfDictionary();
		config.put("OFF", off);
		PdfDictionary ocProperties = new PdfDictionary();
		ocProperties.put("D", config);
		PdfDictionary props = new PdfDictionary();
		props.put("oc1", ocg);
		PdfDictionary res = new PdfDictionary();
		res.put("Properties", props);
		// The first EMC closes the inner /Span BMC, so the square drawn after it is still inside
		// the hidden section; only the second EMC ends that section.
		Bitmap b = render(new RenderContext(new LayerManager(ocProperties)), null,
				"/OC /oc1 BDC /Span BMC EMC 0 0 50 50 re f EMC 50 50 50 50 re f", res);
		assertColor(Color.WHITE, at(b, 25, 25));
		assertColor(Color.BLACK, at(b, 75, 75));
	}

	@Test
	public void patternColourAlphaAndInlineImageAtTheEnd() throws Exception {
		Deflater d = new Deflater();
		d.setInput(new byte[] { 0, (byte) 255, 0 });
		d.finish();
		byte[] buf = new byte[100];
		// The compressed bytes become a string of one char per byte so they can sit inline between
		// ID and EI.
		String image = new String(buf, 0, d.deflate(buf), StandardCharsets.ISO_8859_1);
		// The pattern's shading runs from red to blue over x 0..50. gs sets a fill alpha of 0.5,
		// so red over white comes out as 255, 128, 128. The inline image uses the abbreviated
		// entries and is a single green pixel scaled to 10 × 10 at 60, 10.
		Bitmap b = render("/Pattern cs /P1 scn 0 0 50 50 re f /GS1 gs 1 0 0 rg 50 50 50 50 re f"
				+ " 1 0 0 1 60 10 cm 10 0 0 10 0 0 cm BI /W 1 /H 1 /CS /RGB /BPC 8 /F /Fl ID " + image + " EI",
				"<< /ExtGState << /GS1 << /ca 0.5 >> >> /Pattern << /P1 << /PatternType 2 /Shading << /ShadingType 2"
				+ " /ColorSpace /DeviceRGB /Coords [0 0 50 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>"
				+ " /Extend [true true] >> >> >> >>");
		assertColor(Color.RED, at(b, 1, 25));
		assertColor(Color.BLUE, at(b, 49, 25));
		assertColor(Color.rgb(255, 128, 128), at(b, 75, 75));
		// The image is painted with the fill alpha too.
		assertColor(Color.rgb(128, 255, 128), at(b, 65, 15));
	}

	@Test
	public void formSoftMaskAndAnnotationAppearance() throws Exception {
		// The form draws a 10 x 10 square scaled by its Matrix to 20 x 20 at 10,10, clipped by its BBox to 10 x 10.
		PdfStream form = stream("<< /Type /XObject /Subtype /Form /BBox [0 0 5 5] /Matrix [2 0 0 2 10 10] >>", "0 0 1 rg 0 0 10 10 re f".getBytes());
		// The soft-mask group paints white only over x 0..50, so the red band drawn under GS1
		// shows there and not from 50 on.
		PdfStream mask = stream("<< /Type /XObject /Subtype /Form /BBox [0 0 100 100] >>", "1 g 0 0 50 100 re f".getBytes());
		PdfDictionary res = (PdfDictionary) parse("<< /ExtGState << /GS1 << /SMask << /S /Luminosity >> >> >> >>");
		((PdfDictionary) ((PdfDictionary) ((PdfDictionary) res.getValue("ExtGState")).getValue("GS1")).getValue("SMask")).put("G", mask);
		// The appearance BBox is 1 × 1 and is fitted to the 20 × 40 Rect, so its lower half
		// becomes 60..80 by 60..80.
		PdfStream ap = stream("<< /BBox [0 0 1 1] >>", "0 1 0 rg 0 0 1 0.5 re f".getBytes());
		PdfDictionary annot = (PdfDictionary) parse("<< /Type /Annot /Subtype /Square /Rect [60 60 80 100] >>");
		annot.put("AP", new PdfDictionary());
		((PdfDictionary) annot.getValue("AP")).put("N", ap);
		PdfArray annots = new PdfArray();
		annots.add(annot);
		Bitmap b = render(new RenderContext(), annots, "/Fm1 Do q /GS1 gs 1 0 0 rg 0 40 100 10 re f Q", res, "Fm1", form);
		assertColor(Color.BLUE, at(b, 15, 15));
		assertColor(Color.WHITE, at(b, 25, 25));
		assertColor(Color.RED, at(b, 25, 45));
		assertColor(Color.WHITE, at(b, 75, 45));
		assertColor(Color.GREEN, at(b, 70, 65));
		assertColor(Color.WHITE, at(b, 70, 95));
	}

	@Test
	public void indexedSeparationAndLabColourSpaces() throws Exception {
		// 1 sc picks the second three-byte entry of the Indexed lookup. The Separation tint 0.5
		// maps through its function to cyan 0.5, which is 128, 255, 255 in RGB. Lab 50 0 0 is a
		// mid gray, drawn over the top left corner of the Indexed area.
		Bitmap b = render("/CS1 cs 1 sc 0 0 50 100 re f /CS2 cs 0.5 scn 50 0 50 100 re f /CS3 cs 50 0 0 sc 0 90 10 10 re f",
				"<< /ColorSpace << /CS1 [/Indexed /DeviceRGB 1 <FF000000FF00>] /CS2 [/Separation /Spot /DeviceCMYK"
				+ " << /FunctionType 2 /Domain [0 1] /C0 [0 0 0 0] /C1 [1 0 0 0] /N 1 >>] /CS3 [/Lab << /WhitePoint [0.9505 1 1.089] >>] >> >>");
		assertColor(Color.rgb(119, 119, 119), at(b, 5, 95));
		assertColor(Color.GREEN, at(b, 25, 50));
		assertColor(Color.rgb(128, 255, 255), at(b, 75, 50));
	}

	@Test
	public void colouredAndUncolouredTilingPatterns() throws Exception {
		// Both cells are 10 × 10 with a 5 × 5 square in the lower left, so a point is painted when
		// x and y modulo 10 are both under 5.
		PdfStream coloured = stream("<< /PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 >>", "1 0 0 rg 0 0 5 5 re f".getBytes());
		PdfStream uncoloured = stream("<< /PatternType 1 /PaintType 2 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 >>", "0 0 5 5 re f".getBytes());
		PdfDictionary res = (PdfDictionary) parse("<< /ColorSpace << /CS1 [/Pattern /DeviceRGB] >> >>");
		PdfDictionary patterns = new PdfDictionary();
		patterns.put("P1", coloured);
		patterns.put("P2", uncoloured);
		res.put("Pattern", patterns);
		// For the uncoloured pattern, the colour 0 0 1 comes before the pattern name and is read
		// in the underlying DeviceRGB.
		Bitmap b = render(new RenderContext(), null, "/Pattern cs /P1 scn 0 0 50 50 re f /CS1 cs 0 0 1 /P2 scn 50 50 50 50 re f", res);
		assertColor(Color.RED, at(b, 2, 2));
		assertColor(Color.WHITE, at(b, 7, 2));
		assertColor(Color.RED, at(b, 12, 12));
		// The point 55, 2 falls in a cell's square but below the second rectangle.
		assertColor(Color.WHITE, at(b, 55, 2));
		assertColor(Color.BLUE, at(b, 62, 62));
		assertColor(Color.WHITE, at(b, 67, 62));
	}

	/** With a red Square that has no appearance (drawn by its object, 1 point border) and a hidden one. */
	@Test
	public void rotatedPageOfAPdfFile() throws Exception {
		// Rotate 90 sits on the Pages node, so the page must inherit it; the 200 × 100 MediaBox at
		// zoom 2 then gives a bitmap 200 wide and 400 high.
		PdfBuilder pdf = new PdfBuilder();
		pdf.obj(1, "<</Type/Catalog/Pages 2 0 R>>");
		pdf.obj(2, "<</Type/Pages/Kids[3 0 R]/Count 1/Rotate 90>>");
		pdf.obj(3, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Contents 4 0 R/Annots[5 0 R 6 0 R]>>");
		pdf.obj(4, "/Filter/FlateDecode", PdfBuilder.deflate("1 0 0 rg 0 0 20 10 re f".getBytes()));
		// This Square has a red border of 1 point and no fill; the next one has F 2, the Hidden
		// flag.
		pdf.obj(5, "<</Type/Annot/Subtype/Square/Rect[100 20 180 80]/C[1 0 0]>>");
		pdf.obj(6, "<</Type/Annot/Subtype/Square/Rect[20 50 60 90]/C[1 0 0]/F 2>>");
		File file = File.createTempFile("page", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), pdf.finish(""));
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		Bitmap b = PageRenderer.render(doc.getPage(0), new RenderContext(doc.getLayerManager()), 2, true);
		assertEquals(200, b.getWidth());
		assertEquals(400, b.getHeight());
		// Turned a quarter clockwise: the bottom left corner of the page is at the top left.
		assertColor(Color.RED, b.getPixel(10, 20));
		assertColor(Color.WHITE, b.getPixel(10, 60));
		assertColor(Color.WHITE, b.getPixel(190, 20));
		// PDF (x, y) is pixel (2y, 2x): the square's left and top edges, not its inside nor the hidden one.
		assertColor(Color.RED, b.getPixel(100, 201));
		assertColor(Color.RED, b.getPixel(159, 300));
		assertColor(Color.WHITE, b.getPixel(100, 280));
		assertColor(Color.WHITE, b.getPixel(140, 41));
		// Drawing the square from its dictionary does not add an AP entry to it.
		assertNull(((PdfDictionary) ((PdfArray) doc.getPage(0).getPageDict().get("Annots")).get(0)).get("AP"));
	}
}
