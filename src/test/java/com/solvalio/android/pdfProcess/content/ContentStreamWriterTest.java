/*
 * Checks the operators and resources that ContentStreamWriter produces, whether it is driven
 * through a ContentStreamBuilder, a PDFCanvas or a page. Each test draws, then builds a form
 * XObject with buildDictionary or saves a document, and compares the content as a token string
 * from tokens, so spacing and number formats do not matter. writeAndParse writes the stream as an
 * indirect object and parses it back, which also checks that its Length and Filter let a reader
 * decode it. Points are given from the box's top left and come out flipped: y becomes height - y,
 * and a rectangle's y becomes height - y - h.
 */
package com.solvalio.android.pdfProcess.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.content.ObjectSource;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfContent;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;

@RunWith(RobolectricTestRunner.class)
public class ContentStreamWriterTest {

	/** The content's tokens, numbers normalised (692.00 -> 692), joined by spaces. */
	public static String tokens(byte[] content) throws PDFException {
		ContentReader r = new ContentReader(content);
		StringBuilder sb = new StringBuilder();
		// Tokens are read one at a time until the reader yields PdfEndOfContent. Keywords keep
		// their operator text, and numbers and Integer-valued objects go through PdfNumber.format.
		// Names, strings and arrays are written back with toPdfString.
		for (PdfObject t = ObjectParser.readToken(r); !(t instanceof PdfEndOfContent); t = ObjectParser.readToken(r)) {
			String s = t instanceof PdfKeyword ? ((PdfKeyword) t).getKeyword()
					: t instanceof PdfNumber || t.getValue() instanceof Integer ? PdfNumber.format(t.doubleValue()) : t.toPdfString();
			sb.append(sb.length() == 0 ? "" : " ").append(s);
		}
		return sb.toString();
	}

	/** Writes the stream as object 1, parses it back and returns it with its decoded data. */
	static PdfStream writeAndParse(PdfStream stream) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputWriter o = new OutputWriter(out);
		// The header and trailer lines around the stream give parseIndirect a complete indirect
		// object to read.
		o.writeString("1 0 obj\n");
		stream.writeTo(o, null, 1, 0);
		o.writeString("\nendobj\n");
		final byte[] file = out.toByteArray();
		// getObject answers null for every reference, so the parse works only if the dictionary,
		// its Length included, needs no indirect object.
		PdfStream back = (PdfStream) ObjectParser.parseIndirect(new ContentReader(file), new ObjectSource() {
			public long getLength() {
				return file.length;
			}

			public PdfObject getObject(int objNum, int generation) {
				return null;
			}
		});
		// The parsed stream carries no data yet, so the Length read from its dictionary says how
		// many bytes to take from the file. getData later decodes those bytes, which is why the
		// assertions see plain operators although the Filter is FlateDecode.
		back.setRawData(back.getStreamSource().read(file, (int) back.get("Length").doubleValue()));
		return back;
	}

	private static PDFPaint paint(PDFPaint.Style style, int stroke, int fill, float width) {
		PDFPaint p = new PDFPaint();
		p.setStyle(style);
		p.setStrokeColor(stroke);
		p.setFillColor(fill);
		p.setStrokeWidth(width);
		return p;
	}

	@Test
	public void writesPathsRectDashTextAndStateThatParseBack() throws Exception {
		// The box is 100 high, so moveTo(10, 50) becomes 10 50 m and drawRect(1, 1, 198, 98)
		// becomes 100 - 1 - 98 = 1, written as 1 1 198 98 re.
		ContentStreamBuilder b = new ContentStreamBuilder(null, null, new RectF(0, 0, 200, 100));
		ContentStreamWriter w = b.getWriter();
		PDFPaint red = paint(PDFPaint.Style.STROKE, Color.RED, Color.BLACK, 2);
		// a curve as CircleAnnotation writes it
		w.moveTo(10, 50);
		w.curveTo(10, 20, 40, 10, 100, 10);
		// The first painting writes the whole state after the writer's opening q: fill colour,
		// stroke colour and width.
		w.paintPath(red);
		// a dashed border (BaseAnnotation.drawBorder), then a solid line with the same paint undashed
		PDFPaint dashed = new PDFPaint(red);
		dashed.setDashStyle(new float[] { 3, 2 }, 0);
		w.drawRect(dashed, 1, 1, 198, 98);
		// Only the dash differs between these two shapes, so [ ] 0 d is the only state written
		// before the line.
		w.drawLine(red, 0, 99, 200, 99);
		// a filled ink path (InkAnnotation/LineAnnotation)
		PDFPath path = new PDFPath(100);
		path.moveTo(5, 5);
		path.lineTo(15, 25);
		PDFPaint blue = paint(PDFPaint.Style.FILLANDSTROKE, Color.RED, Color.BLUE, 2);
		// The path bytes go through the same flip, so 5,5 becomes 5 95. Only the fill colour
		// differs from the red paint, so only rg is written, and FILLANDSTROKE ends the path with
		// B.
		w.writeBytesWithPaint(path.getBytes(), blue);
		// text as FreeTextBox writes it, in its own saved state
		String font = w.getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 12));
		Matrix tm = new Matrix();
		tm.preTranslate(20, -30);
		// The text gets its own q ... Q, with green as both fill and stroke colour and its
		// parentheses escaped. The matrix's y offset of -30 is written as 100 + (-30) = 70.
		w.drawText("a(b) \u00e9", Color.GREEN, tm, font, 12);
		// after the text's restore the blue paint is in force again: no state is written
		w.drawRect(blue, 10, 10, 20, 30);

		PdfStream back = writeAndParse((PdfStream) b.buildDictionary());
		// The last rectangle, at y 10 and height 30, lands at 100 - 10 - 30 = 60. The content ends
		// with the Q that closes the writer's opening q.
		assertEquals("q 10 50 m 10 80 40 90 100 90 c 0 0 0 rg 1 0 0 RG 2 w S"
				+ " [ 3 2 ] 0 d 1 1 198 98 re S"
				+ " [ ] 0 d 0 1 m 200 1 l S"
				+ " 0 0 1 rg 5 95 m 15 75 l B"
				+ " q 0 1 0 rg 0 1 0 RG BT 1 0 0 1 20 70 Tm /F1 12 Tf (a\\(b\\) \u00e9) Tj ET Q"
				+ " 10 60 20 30 re B Q", tokens(back.getData()));
		assertEquals("FlateDecode", back.get("Filter").stringValue());
		assertEquals("[0 0 200 100]", back.get("BBox").toPdfString());
		// useFont registered the standard font as F1 in the form's own Resources, with
		// WinAnsiEncoding.
		PdfDictionary f1 = (PdfDictionary) ((PdfDictionary) ((PdfDictionary) back.get("Resources")).get("Font")).get("F1");
		assertEquals("Helvetica", f1.get("BaseFont").stringValue());
		assertEquals("WinAnsiEncoding", f1.get("Encoding").stringValue());
	}

	private static PdfDictionary resource(PdfStream form, String type, String name) throws PDFException {
		return (PdfDictionary) ((PdfDictionary) ((PdfDictionary) form.get("Resources")).get(type)).get(name);
	}

	@Test
	public void alphaAndBlendGoThroughExtGStatesAndACopyDrawsApart() throws Exception {
		ContentStreamBuilder b = new ContentStreamBuilder(null, null, new RectF(0, 0, 50, 50));
		ContentStreamWriter w = b.getWriter();
		PDFPaint half = paint(PDFPaint.Style.FILL, 0x80ff0000, 0x80ff0000, 1);
		PDFPaint multiply = new PDFPaint(half);
		multiply.setComposite(PDFPaint.Composite.MULTIPLY);
		// The 0x80 alpha cannot go into rg, so it is set through an ExtGState. A 10 x 10 rectangle
		// at the top of a 50-high box sits at 50 - 0 - 10 = 40.
		w.drawRect(half, 0, 0, 10, 10);
		w.drawRect(multiply, 0, 0, 10, 10);
		w.drawRect(half, 0, 0, 10, 10);
		String before = tokens(w.getData());
		// The third rectangle reuses /GS1, so paints with the same alpha and blend mode share one
		// ExtGState. Its ca is 0x80 / 255, about 0.5.
		assertEquals("q 1 0 0 rg 1 0 0 RG 1 w /GS1 gs 0 40 10 10 re f /GS2 gs 0 40 10 10 re f /GS1 gs 0 40 10 10 re f Q", before);
		PdfStream form = (PdfStream) b.buildDictionary();
		assertEquals("Normal", resource(form, "ExtGState", "GS1").get("BM").stringValue());
		assertEquals("Multiply", resource(form, "ExtGState", "GS2").get("BM").stringValue());
		assertEquals(0.5, resource(form, "ExtGState", "GS1").get("ca").doubleValue(), 0.01);

		// the copy restates the paint (alpha needs the page) and keeps its own saves and data
		ContentStreamWriter c = (ContentStreamWriter) w.copy();
		c.saveState();
		c.drawRect(paint(PDFPaint.Style.STROKE, Color.BLACK, Color.BLACK, 1), 0, 0, 5, 5);
		c.restoreState();
		// Drawing on the copy leaves the original's data as it was.
		assertEquals(before, tokens(w.getData()));
		// The copy's content is the original's minus its final Q, because the copy is still inside
		// the outer save. After that come the restated paint, the saveState/restoreState pair, a
		// new /GS3 for the black paint and the closing Q. The 5 x 5 rectangle is at 50 - 0 - 5 =
		// 45.
		assertEquals(before.substring(0, before.length() - 2) + " 1 0 0 rg 1 0 0 RG 1 w /GS1 gs q 0 0 0 rg 0 0 0 RG /GS3 gs 0 45 5 5 re S Q Q",
				tokens(c.getData()));
	}

	@Test
	public void aClipEndsItsPathSoTheNextShapeIsAlone() throws Exception {
		ContentStreamWriter w = new ContentStreamBuilder(null, null, new RectF(0, 0, 50, 50)).getWriter();
		// clipRect writes re W n. The n ends the clipping path without painting it, so the
		// following re f fills only the 5,5,10,10 rectangle, at 50 - 5 - 10 = 35.
		w.clipRect(0, 0, 20, 20);
		w.drawRect(paint(PDFPaint.Style.FILL, Color.BLACK, Color.BLACK, 1), 5, 5, 10, 10);
		assertEquals("q 0 30 20 20 re W n 0 0 0 rg 0 0 0 RG 1 w 5 35 10 10 re f Q", tokens(w.getData()));
	}

	@Test
	public void canvasAndStampDrawTextImagesAndPathsOnARotatedBuilder() throws Exception {
		ContentStreamBuilder b = new ContentStreamBuilder(null, null, new RectF(0, 0, 40, 20));
		// With the page turned 90 degrees, canvas drawing carries the matrix 0 1 -1 0, seen in the
		// text's Tm and in the bitmap's and path's cm. The addBitmap call on the writer below is
		// written unturned.
		b.setPageRotation(90);
		PDFCanvas canvas = b.createCanvas();
		canvas.drawText("Hi", Color.BLACK, 0, 10, new PDFFontStandard(PDFFontStandard.PDFFontFamily.COURIER, PDFFont.Style.NORMAL, 8));
		Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.BLUE);
		bmp.setPixel(1, 0, Color.TRANSPARENT);
		canvas.drawBitmap(bmp, 0, -5, 20, 10, new ImageParam(0), 128);
		Matrix m = new Matrix();
		m.preTranslate(0, 40);
		canvas.concatCanvasMatrix(m);
		PDFPath path = new PDFPath(0);
		path.addRect(0, 0, 4, 2);
		// The 4 x 2 rectangle comes out as the points 0 0, 4 0, 4 -2, 0 -2 under a cm that holds
		// only the rotation.
		canvas.drawPath(path, new PDFPaint());
		// addBitmap scales the image to 40 x 20 with a plain cm and no paint state.
		b.addBitmap(bmp, b.getWriter(), 40, 20);

		PdfStream back = writeAndParse((PdfStream) b.buildDictionary());
		assertEquals("q q 0 0 0 rg 0 0 0 RG BT 0 1 -1 0 10 0 Tm /F1 8 Tf (Hi) Tj ET Q"
				+ " q 0 0 0 rg 0 0 0 RG 1 w /GS1 gs 0 20 -10 0 15 0 cm /Im1 Do Q"
				+ " q 0 1 -1 0 0 0 cm 0 0 0 rg 0 0 0 RG 1 w 0 0 m 4 0 l 4 -2 l 0 -2 l h f Q"
				+ " q 40 0 0 20 0 0 cm /Im2 Do Q Q", tokens(back.getData()));
		assertEquals("Courier", resource(back, "Font", "F1").get("BaseFont").stringValue());
		// The image is read from a freshly built dictionary rather than from the parsed copy. Its
		// data holds three RGB bytes per pixel: blue as 0 0 255, then the transparent pixel as 0 0
		// 0. Its SMask holds one alpha byte per pixel, 255 and 0.
		PdfStream image = (PdfStream) resource((PdfStream) b.buildDictionary(), "XObject", "Im1");
		assertEquals(2, (int) image.get("Width").doubleValue());
		assertTrue(java.util.Arrays.equals(new byte[] { 0, 0, (byte) 255, 0, 0, 0 }, image.getData()));
		assertTrue(java.util.Arrays.equals(new byte[] { (byte) 255, 0 }, ((PdfStream) image.get("SMask")).getData()));
	}

	@Test
	public void drawingOnAPageIsSavedAsPageContentAndReopens() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(200, 100);
		// the page's own content leaves its transform changed; what is drawn later must not be moved
		PdfStream own = new PdfStream();
		own.setData("2 0 0 2 0 0 cm".getBytes());
		// This content changes the transform with cm and never restores it.
		page.getPageDict().putIndirect("Contents", own);
		page.createCanvas().drawText("Sig", Color.BLUE, 10, 20, new PDFFontStandard(PDFFontStandard.PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, 9));
		page.getWriter().drawRect(paint(PDFPaint.Style.STROKE, Color.BLACK, Color.BLACK, 1), 5, 5, 50, 20);
		java.io.File file = java.io.File.createTempFile("csw", ".pdf");
		file.deleteOnExit();
		doc.saveCopy(file.getPath());

		// The reopened page's Contents is an array, and joining its streams with newlines gives
		// the content a reader runs. The original cm is confined to its own q ... Q, so text
		// placed at y 20 lands at 100 - 20 = 80 and the rectangle at 100 - 5 - 20 = 75.
		PDFPage back = new PDFDocument(file.getPath(), null).getPage(0);
		com.solvalio.android.pdf.objects.PdfArray contents = (com.solvalio.android.pdf.objects.PdfArray) back.getPageDict().get("Contents");
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < contents.size(); i++) {
			all.append(new String(((PdfStream) contents.get(i)).getData(), StandardCharsets.ISO_8859_1)).append('\n');
		}
		assertEquals("q 2 0 0 2 0 0 cm Q q q 0 0 1 rg 0 0 1 RG BT 1 0 0 1 10 80 Tm /F1 9 Tf (Sig) Tj ET Q 0 0 0 rg 0 0 0 RG 1 w 5 75 50 20 re S Q",
				tokens(all.toString().getBytes(StandardCharsets.ISO_8859_1)));
		PdfDictionary fonts = (PdfDictionary) back.getResources().get("Font");
		assertEquals("Times-Roman", ((PdfDictionary) fonts.get("F1")).get("BaseFont").stringValue());
	}
}
