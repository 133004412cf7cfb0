/*
 * Tests the annotation classes end to end under Robolectric with native graphics, so Bitmap pixels
 * are really painted. A minimal PDF writer builds one-page files from raw annotation dictionaries.
 * The tests read these files through PDFDocument and check each kind's parsed fields. They also
 * save copies and read them back, paint annotations into bitmaps to inspect pixels, and search
 * generated appearance streams. Annotations are also copied through AnnotationStyle node text and
 * pasted. makeEach supplies a freshly built instance of each kind for the tests that start from
 * new annotations.
 */
package com.solvalio.android.pdf.annotations.freetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Every annotation kind read from a file, made new, moved and changed, saved and read back,
 * drawn, and copied to node text and pasted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationKindsTest {
	/**
	 * Each test gets a fresh folder, removed afterwards, for its input and saved files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A one-page file (612 x 792) whose page has these annotation dictionaries, objects 4 on; an
	 * entry starting with "<<" is another object (such as an appearance stream) instead.
	 */
	static File pdf(TemporaryFolder tmp, String... annots) throws Exception {
		// objs[i] is written as object i + 1: the catalog is 1, the page tree 2, the page 3 and
		// annots[i] is object i + 4. Raw objects take a number too but are left out of /Annots, so
		// annotations can point at them. For example, /AP<</N 6 0 R>> points at the third entry of
		// a three-entry call.
		StringBuilder refs = new StringBuilder();
		String[] objs = new String[annots.length + 3];
		objs[0] = "<</Type/Catalog/Pages 2 0 R>>";
		objs[1] = "<</Type/Pages/Kids[3 0 R]/Count 1>>";
		for (int i = 0; i < annots.length; i++) {
			// An entry not starting with << is only the body of an annotation dictionary, so the
			// type and the brackets are added here.
			objs[i + 3] = annots[i].startsWith("<<") ? annots[i] : "<</Type/Annot" + annots[i] + ">>";
			refs.append(annots[i].startsWith("<<") ? "" : (i + 4) + " 0 R ");
		}
		objs[2] = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Annots[" + refs + "]>>";
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			// Offsets are counted in chars, which equal bytes because the text is ASCII written as
			// ISO-8859-1.
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// The cross-reference table has objs.length + 1 entries. Entry 0 is the free head,
		// followed by one 20-byte line per object as the PDF format requires.
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		// startxref holds the byte offset of the xref keyword, which lets a reader find the table
		// from the end of the file.
		sb.append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return f;
	}

	/**
	 * Each edge is compared within 0.01, and only the first check carries the expected rectangle
	 * as its failure message.
	 */
	private static void assertRect(float l, float t, float r, float b, RectF rect) {
		assertEquals(new RectF(l, t, r, b).toString(), l, rect.left, 0.01);
		assertEquals(t, rect.top, 0.01);
		assertEquals(r, rect.right, 0.01);
		assertEquals(b, rect.bottom, 0.01);
	}

	/**
	 * The fourteen annotations are objects 4 to 17, and the two raw form streams become objects 18
	 * and 19: the line's and the stamp's appearances.
	 */
	@Test
	public void readsEachKindWithItsRectangleColourBorderContentsAndActions() throws Exception {
		File f = pdf(tmp,
				"/Subtype/Square/Rect[100 600 200 700]/C[1 0 0]/IC[0 0 1]/BS<</W 2/S/D/D[4 2]>>/Contents(sq)",
				"/Subtype/Circle/Rect[300 600 400 650]/C[0 1 0]/Border[0 0 3]/Contents(ci)",
				"/Subtype/Line/Rect[50 50 250 150]/L[60 60 240 140]/LE[/OpenArrow/ClosedArrow]/IT/LineArrow/C[0 0 1]/AP<</N 18 0 R>>",
				"/Subtype/Ink/Rect[10 10 60 60]/InkList[[20 20 30 40 50 50]]/C[0 0 0]",
				"/Subtype/Polygon/Rect[100 100 200 200]/Vertices[100 100 200 100 150 200]/C[1 0 0]",
				"/Subtype/PolyLine/Rect[100 100 200 200]/Vertices[100 100 200 100 150 200]",
				"/Subtype/Polygon/IT/PolygonCloud/BE<</S/C/I 2>>/Rect[90 90 210 210]/Vertices[100 100 200 100 150 200]",
				"/Subtype/FreeText/Rect[300 300 450 350]/DA(0 0 1 rg /Helv 14 Tf)/Contents(Hello)/C[1 1 0]",
				"/Subtype/FreeText/IT/FreeTextTypewriter/Rect[300 200 450 250]/DA(1 0 0 rg /Cour 10 Tf)/Contents(Typed)",
				"/Subtype/Stamp/Name/Approved/Rect[400 400 520 460]/C[0 1 0]/AP<</N 19 0 R>>",
				"/Subtype/Text/Rect[500 700 520 720]/Contents(note)/C[1 1 0]/Name/Comment",
				"/Subtype/Highlight/Rect[100 500 200 520]/QuadPoints[100 520 200 520 100 500 200 500]/C[1 1 0]",
				"/Subtype/Link/Rect[10 700 60 720]/A<</S/URI/URI(http://127.0.0.1/a)>>/Border[0 0 0]",
				"/Subtype/Link/Rect[10 650 60 670]/A<</S/GoTo/D[3 0 R/XYZ 10 20 0]/Next<</S/URI/URI(http://127.0.0.1/b)>>>>"
						+ "/AA<</U<</S/URI/URI(http://127.0.0.1/u)>>/D<</S/JavaScript/JS(app.alert\\(1\\))>>>>",
				"<</Subtype/Form/BBox[50 50 250 150]/Length 0>>stream\n\nendstream", "<</Subtype/Form/BBox[0 0 12 6]/Length 0>>stream\n\nendstream");
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		PDFPage page = doc.getPage(0);
		List<Annotation> a = page.getAnnotations();
		Class<?>[] kinds = {SquareAnnotation.class, CircleAnnotation.class, LineAnnotation.class, InkAnnotation.class,
				PolygonAnnotation.class, PolylineAnnotation.class, PolygonCloudAnnotation.class, FreeTextBox.class,
				TypewriterAnnotation.class, RubberStampAnnotation.class, NoteAnnotation.class, MarkupAnnotation.class,
				LinkAnnotation.class, LinkAnnotation.class};
		// Kinds come back in /Annots order, each as its own class. A Polygon with the PolygonCloud
		// intent and a FreeText with the typewriter intent get their own subclasses.
		assertEquals(kinds.length, a.size());
		for (int i = 0; i < kinds.length; i++)
			assertEquals(kinds[i], a.get(i).getClass());

		SquareAnnotation sq = (SquareAnnotation) a.get(0);
		// Rectangles are flipped to a top-left origin: Rect[100 600 200 700] gives top 792 - 700 =
		// 92 and bottom 792 - 600 = 192. Colours become opaque ARGB, so C[1 0 0] reads as
		// 0xFFFF0000.
		assertRect(100, 92, 200, 192, sq.getRectangle());
		assertEquals(0xFFFF0000, sq.getColor());
		assertEquals(0xFF0000FF, sq.getInternalColor());
		// Width and style come from /BS here, while the circle below takes its width 3 from the
		// third entry of /Border.
		assertEquals(2, sq.getBorderWidth(), 0);
		assertEquals('D', sq.getBorderStyle());
		assertEquals("sq", sq.getContents());
		assertEquals(3, a.get(1).getBorderWidth(), 0);
		assertEquals("ci", a.get(1).getContents());

		LineAnnotation line = (LineAnnotation) a.get(2);
		assertEquals(60, line.getX1(), 0);
		// Line points are flipped like the rectangle, 792 - 60. The file's OpenArrow and
		// ClosedArrow come back as the codes 4 and 5.
		assertEquals(792 - 60, line.getY1(), 0);
		assertEquals(240, line.getX2(), 0);
		assertEquals(4, line.getLineStartStyle());
		assertEquals(5, line.getLineEndStyle());
		assertTrue(line.isIntentArrow());
		assertEquals(0xFF0000FF, line.getColor());
		// the rectangle rebuilt from the points gets a new appearance of its size when saved
		File out = tmp.newFile();
		doc.saveCopy(out.getPath());
		PdfDictionary saved = ((BaseAnnotation) new PDFDocument(out.getPath(), null).getPage(0).getAnnotations().get(2)).getDict();
		PdfArray bbox = (PdfArray) ((PdfDictionary) ((PdfDictionary) saved.get("AP")).get("N")).get("BBox");
		// Object 18's box is 200 wide, but the saved box must match the width of the rectangle
		// rebuilt from the line's points.
		assertEquals(line.getRectangle().width(), PdfUtil.toFloat(bbox.get(2)) - PdfUtil.toFloat(bbox.get(0)), 0.01);
		// a stamp's appearance from the file is kept
		saved = ((BaseAnnotation) new PDFDocument(out.getPath(), null).getPage(0).getAnnotations().get(9)).getDict();
		// Index 9 is the stamp, and object 19's box ends at x 12 both before and after the save.
		assertEquals(12, PdfUtil.toFloat(((PdfArray) ((PdfDictionary) ((PdfDictionary) saved.get("AP")).get("N")).get("BBox")).get(2)), 0);

		InkAnnotation ink = (InkAnnotation) a.get(3);
		assertEquals(3, ink.getGestures().getGesture(0).getVertexCount());
		// The second /InkList point (30, 40) is flipped to (30, 792 - 40 = 752).
		assertEquals(new PointF(30, 752), ink.getGestures().getGesture(0).getVertex(1));
		assertEquals(3, ((PolygonAnnotation) a.get(4)).getVertices().getVertexCount());
		// The same /Vertices read as closed for Polygon and open for PolyLine.
		assertTrue(((PolygonAnnotation) a.get(4)).isClosed());
		assertTrue(!((PolygonAnnotation) a.get(5)).isClosed());
		assertEquals("PolygonCloud", ((PolygonCloudAnnotation) a.get(6)).getIntent());

		FreeTextBox ft = (FreeTextBox) a.get(7);
		assertEquals("Hello", ft.getContents());
		// Text colour and size are parsed from /DA, while /C gives the box colour, yellow here.
		assertEquals(0xFF0000FF, ft.getTextColor());
		assertEquals(14, ft.getFontSize(), 0);
		assertEquals(0xFFFFFF00, ft.getColor());
		assertTrue(((TypewriterAnnotation) a.get(8)).isTypewriter());
		assertEquals("Approved", ((RubberStampAnnotation) a.get(9)).getStampName());
		assertEquals("note", a.get(10).getContents());
		assertEquals("Highlight", a.get(11).getSubtype());
		// The eight numbers are one quadrilateral of four x, y corners.
		assertEquals(8, ((MarkupAnnotation) a.get(11)).getQuadPoints().length);

		List<Action> uri = a.get(12).getActions(page);
		assertEquals("http://127.0.0.1/a", ((URLAction) uri.get(0)).getURL());
		List<Action> go = a.get(13).getActions(page);
		assertEquals(2, go.size());
		GotoPageAction g = (GotoPageAction) go.get(0);
		// The /GoTo destination names object 3, the only page, so the index is 0, with /XYZ left
		// 10 and top 20. Its /Next entry adds a second action.
		assertEquals(0, g.getPage().getPageIndex());
		assertEquals(10, g.getX());
		assertEquals(20, g.getY());
		assertEquals(4, g.getZoomMode());
		assertEquals("http://127.0.0.1/b", ((URLAction) go.get(1)).getURL());
		// /U inside /AA fills the mouse-up list, and /D fills the mouse-down list, whose single
		// entry is a script action.
		assertEquals("http://127.0.0.1/u", ((URLAction) a.get(13).getTriggerActions().getMouseUpActions().get(0)).getURL());
		assertEquals(1, a.get(13).getTriggerActions().getMouseDownActions().size());
	}

	/**
	 * Both annotations use object 6, a 10 x 10 form filled red, over a 40 x 20 rectangle. The
	 * square's own /C is blue, so a red centre shows the file's appearance was drawn rather than a
	 * generated one.
	 */
	@Test
	public void annotationsReadWithAnAppearanceDrawIt() throws Exception {
		String ap = "/AP<</N 6 0 R>>";
		List<Annotation> a = new PDFDocument(pdf(tmp, "/Subtype/Square/Rect[100 100 140 120]/C[0 0 1]" + ap,
				"/Subtype/Stamp/Rect[100 100 140 120]" + ap,
				"<</Type/XObject/Subtype/Form/BBox[0 0 10 10]/Length 24>>stream\n1 0 0 rg 0 0 10 10 re f\nendstream").getPath(), null)
				.getPage(0).getAnnotations();
		for (Annotation annot : a) {
			// The bitmap matches the 40 x 20 rectangle, so (20, 10) is its centre.
			Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
			annot.paint(new Canvas(bm), false);
			assertEquals(annot.getSubtype(), 0xFFFF0000, bm.getPixel(20, 10));
		}
	}

	/**
	 * A fresh Vector is made on each call, so no two annotations are handed the same list object.
	 */
	private static Vector<PointF> pts() {
		return new Vector<PointF>(Arrays.asList(new PointF(100, 100), new PointF(160, 110), new PointF(130, 170)));
	}

	/** One of each kind, made new at about (100, 100) on a 792 high page. */
	static BaseAnnotation[] makeEach(PDFPage page) throws Exception {
		// The ink annotation takes a list of gestures, here a single three-point stroke.
		Vector<Vector<PointF>> gestures = new Vector<Vector<PointF>>();
		gestures.add(pts());
		// The value 792 matches the height of the pages the callers create.
		LineAnnotation line = new LineAnnotation("", 100, 100, 200, 150, "LineArrow", 792);
		line.setLineEndStyle("ClosedArrow");
		PolygonAnnotation polygon = new PolygonAnnotation("", pts(), null);
		PolylineAnnotation polyline = new PolylineAnnotation("", pts(), null);
		RubberStampAnnotation stamp = new RubberStampAnnotation(792);
		stamp.setStampName("Approved");
		MarkupAnnotation highlight = new MarkupAnnotation(792, null);
		highlight.setSubtype("Highlight");
		highlight.setQuadPoints(new float[] {100, 690, 200, 690, 100, 670, 200, 670});
		LinkAnnotation link = new LinkAnnotation(792);
		// The order fixes the indexes the later tests use: 0 square, 1 circle, 2 line, 3 ink, 4
		// polygon, 5 polyline, 6 cloud, 7 free text, 8 typewriter, 9 stamp, 10 note, 11 highlight,
		// 12 link.
		BaseAnnotation[] all = {new SquareAnnotation(792), new CircleAnnotation(792), line, new InkAnnotation("ink", gestures),
				polygon, polyline, new PolygonCloudAnnotation("", pts()), new FreeTextBox(792), new TypewriterAnnotation(792),
				stamp, new NoteAnnotation(792), highlight, link};
		for (BaseAnnotation b : all) {
			// Kinds whose constructor leaves an empty rectangle, and always the stamp, get a fixed
			// 100 x 40 rectangle, so every kind can be painted and compared.
			if (b.getRectangle().isEmpty() || b == stamp)
				b.setRectangle(new RectF(100, 100, 200, 140));
			b.setContents("text of " + b.getSubtype());
			page.addAnnotation(b);
		}
		// The link's actions are set only after it is on the page, because setActions takes the
		// page.
		link.setActions(Arrays.<Action>asList(new URLAction(null, "http://127.0.0.1/x")), page);
		return all;
	}

	/**
	 * Every kind is shifted by (10, 20), recoloured blue and given a 3-wide border before saving,
	 * then compared with the copy read back.
	 */
	@Test
	public void eachKindMadeMovedAndChangedIsSavedWithItsNewAppearance() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		BaseAnnotation[] made = makeEach(page);
		for (BaseAnnotation b : made) {
			b.shiftRectangle(10, 20);
			b.setColor(0xFF0000FF);
			b.setBorderWidth(3);
		}
		File f = tmp.newFile();
		doc.saveCopy(f.getPath());

		List<Annotation> back = new PDFDocument(f.getPath(), null).getPage(0).getAnnotations();
		assertEquals(made.length, back.size());
		for (int i = 0; i < made.length; i++) {
			BaseAnnotation b = (BaseAnnotation) back.get(i);
			String kind = made[i].getSubtype();
			assertEquals(kind, made[i].getClass(), b.getClass());
			RectF r = made[i].getRectangle();
			assertRect(r.left, r.top, r.right, r.bottom, b.getRectangle());
			// Alpha is forced to opaque before comparing, so only the RGB has to survive the save.
			assertEquals(kind, 0xFF0000FF, b.getColor() | 0xFF000000);
			assertEquals(kind, 3, b.getBorderWidth(), 0);
			assertEquals(kind, "text of " + kind, b.getContents());
			PdfStream ap = (PdfStream) ((PdfDictionary) b.getDict().get("AP")).get("N");
			assertNotNull(kind, ap);
			String content = new String(ap.getBytes(), StandardCharsets.ISO_8859_1);
			// Each regenerated stream must contain a blue colour operator, written as 0 0 1 or 0.0
			// 0.0 1.0. Notes and typewriter boxes are not checked for it.
			if (!(b instanceof NoteAnnotation) && !(b instanceof FreeTextBox && ((FreeTextBox) b).isTypewriter()))
				assertTrue(kind + ": " + content, content.matches("(?s).*0(\\.0)? 0(\\.0)? 1(\\.0)? (RG|rg).*"));
		}
		// the vertices and points moved with the rectangle
		assertEquals(110, ((PolygonAnnotation) back.get(4)).getVertices().getVertex(0).x, 0.01);
		// The shift moved the first vertex from (100, 100) to (110, 120).
		assertEquals(120, ((PolygonAnnotation) back.get(4)).getVertices().getVertex(0).y, 0.01);
		assertEquals(110, ((InkAnnotation) back.get(3)).getGestures().getGesture(0).getVertex(0).x, 0.01);
		assertEquals(120, ((PolygonCloudAnnotation) back.get(6)).getVertices().getVertex(0).y, 0.01);
		assertEquals(110, ((LineAnnotation) back.get(2)).getX1(), 0.01);
		// Quad points keep the file's bottom-up y, so the shift lowered 690 to 670, and adding 20
		// back gives 690.
		assertEquals(690, ((MarkupAnnotation) back.get(11)).getQuadPoints()[1] + 20, 0.01);
		assertEquals("http://127.0.0.1/x", ((URLAction) back.get(12).getActions(page).get(0)).getURL());
	}

	/**
	 * Each kind is painted into a bitmap of its rectangle's size, rounded up, and must leave at
	 * least one pure red pixel. Once hidden, it must leave the centre transparent.
	 */
	@Test
	public void eachKindDrawsItsGeneratedLookOnACanvas() throws Exception {
		PDFDocument doc = new PDFDocument();
		BaseAnnotation[] made = makeEach(doc.appendNewPage(612, 792));
		for (BaseAnnotation b : made) {
			b.setColor(0xFFFF0000);
			if (b instanceof LinkAnnotation)
				b.setBorderWidth(2);
			RectF r = b.getRectangle();
			Bitmap bm = Bitmap.createBitmap((int) Math.ceil(r.width()), (int) Math.ceil(r.height()), Bitmap.Config.ARGB_8888);
			b.paint(new Canvas(bm), false);
			int red = 0;
			for (int x = 0; x < bm.getWidth(); x++)
				for (int y = 0; y < bm.getHeight(); y++)
					red += (bm.getPixel(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
			assertTrue(b.getSubtype() + " drew nothing red", red > 0);
			b.setHidden(true);
			// The bitmap is cleared to transparent, so the centre can only be non-zero if the
			// hidden annotation still paints.
			bm.eraseColor(0);
			b.paint(new Canvas(bm), false);
			assertEquals(b.getSubtype(), 0, bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2));
		}
	}

	/**
	 * The rectangle's top-left is the page's top-left, so the flipped vertices (10, 10), (90, 10)
	 * and (90, 90) land directly in the 100 x 100 bitmap.
	 */
	@Test
	public void aPolylineDrawsSavesAndCopiesItsLineEndings() throws Exception {
		PolylineAnnotation pl = (PolylineAnnotation) new PDFDocument(pdf(tmp, "/Subtype/PolyLine/Rect[0 692 100 792]/Vertices[10 782 90 782 90 702]"
				+ "/LE[/Square/ClosedArrow]/C[1 0 0]/IC[1 0 0]/BS<</W 2>>").getPath(), null).getPage(0).getAnnotations().get(0);
		Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		pl.paint(new Canvas(bm), false);
		assertEquals(0xFFFF0000, bm.getPixel(6, 14)); // the square around the first vertex
		assertEquals(0xFFFF0000, bm.getPixel(87, 80)); // the arrow at the last vertex
		String ap = new String(((PdfStream) pl.buildAppearance(new PDFDocument(), true).get("N")).getBytes());
		// In the stream, y is measured up from the rectangle's bottom, 782 - 692 = 90, so the
		// first vertex is 10.00 90.00. [^B]* forbids a B fill-and-stroke operator before the S.
		assertTrue(ap, ap.matches("(?s)q\\s*10.00 90.00 m 90.00 90.00 l 90.00 10.00 l [^B]*S\\s*4 96 m.*90 10 m.*")); // the open outline only stroked
		AnnotationStyle copy = new AnnotationStyle("AnnotCopy");
		// The copy goes through text: populateNode fills an AnnotCopy style and toString
		// serializes it. parse reads it back, and createDictFromNode rebuilds a dictionary.
		pl.populateNode(copy, 0);
		AnnotationStyle parsed = new AnnotationStyle();
		parsed.parse(copy.toString());
		PdfArray le = (PdfArray) BaseAnnotation.createDictFromNode(parsed.getNode(0)).get("LE");
		assertEquals(new PdfName("ClosedArrow"), le.get(1));
	}

	/**
	 * /RD insets the box by 40 on the left and 60 at the bottom, leaving x 40 to 100 and bitmap y
	 * 0 to 40. /CL runs from (10, 702) to (40, 772), which is (10, 90) to (40, 20) in the bitmap,
	 * with midpoint (25, 55).
	 */
	@Test
	public void aCalloutDrawsItsLineToTheBoxThatRdInsets() throws Exception {
		CalloutTextBox co = (CalloutTextBox) new PDFDocument(pdf(tmp, "/Subtype/FreeText/IT/FreeTextCallout/Rect[0 692 100 792]"
				+ "/RD[40 0 0 60]/CL[10 702 40 772]/LE/OpenArrow/C[0 1 0]/DA(1 0 0 rg /Helv 10 Tf)").getPath(), null)
				.getPage(0).getAnnotations().get(0);
		Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		co.paint(new Canvas(bm), false);
		assertTrue(bm.getPixel(25, 55) != 0); // on the line
		assertEquals(0, bm.getPixel(20, 10)); // beside the box
		// C[0 1 0] fills the box in opaque green.
		assertEquals(0xFF00FF00, bm.getPixel(70, 30)); // in the box
		String ap = new String(((PdfStream) co.buildAppearance(new PDFDocument(), true).get("N")).getBytes());
		// In appearance coordinates the callout line starts 702 - 692 = 10 and ends 772 - 692 = 80
		// above the rectangle's bottom.
		assertTrue(ap, ap.contains("10 10 m\n40 80 l"));
		co.shiftRectangle(5, 5);
		AnnotationStyle copy = new AnnotationStyle("AnnotCopy");
		co.populateNode(copy, 0);
		AnnotationStyle parsed = new AnnotationStyle();
		parsed.parse(copy.toString());
		BaseAnnotation pasted = BaseAnnotation.createAnnotation(BaseAnnotation.createDictFromNode(parsed.getNode(0)), true, new RenderContext(), null, 792);
		assertEquals(CalloutTextBox.class, pasted.getClass());
		// Shifting 5 down the screen lowers the stored y of the first /CL point from 702 to 697,
		// and the pasted copy keeps that value.
		assertEquals(697, ((PdfArray) pasted.getDict().get("CL")).get(1).numberValue(), 0.01);
	}

	/**
	 * The caption is drawn near the line's middle, x 100. The test counts painted pixels in a
	 * 20-pixel band around it and needs more than 10.
	 */
	@Test
	public void aLineWithACaptionDrawsItsTextInTheGap() throws Exception {
		LineAnnotation line = new LineAnnotation("", 10, 40, 190, 40, null, 792);
		line.setContents("MMMM");
		line.setCaption(true);
		// The rectangle is recomputed with the caption before the bitmap is sized from it.
		line.revalidateRectangle();
		RectF r = line.getRectangle();
		Bitmap bm = Bitmap.createBitmap((int) r.width(), (int) r.height(), Bitmap.Config.ARGB_8888);
		line.paint(new Canvas(bm), false);
		int dark = 0;
		// 100 - r.left turns page x 100 into a bitmap column.
		for (int x = (int) (100 - r.left) - 10; x < (int) (100 - r.left) + 10; x++)
			for (int y = 0; y < bm.getHeight(); y++)
				dark += bm.getPixel(x, y) != 0 ? 1 : 0;
		assertTrue(dark > 10);
	}

	/**
	 * Every kind but the link is recoloured green and given a built appearance. It is then copied
	 * to AnnotationStyle text, parsed, pasted with createAnnotation, and compared by class,
	 * rectangle, colour and contents.
	 */
	@Test
	public void eachKindCopiedToNodeTextIsPastedTheSame() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		for (BaseAnnotation b : makeEach(page)) {
			if (b instanceof LinkAnnotation)
				continue; // links are not copied: createDictFromNode has no link node
			b.setColor(0xFF00FF00);
			b.buildAppearance(doc, true);
			b.loadExtra(null);
			AnnotationStyle copy = new AnnotationStyle("AnnotCopy");
			b.populateNode(copy, 0);
			AnnotationStyle parsed = new AnnotationStyle();
			parsed.parse(copy.toString());
			PdfDictionary dict = BaseAnnotation.createDictFromNode(parsed.getNode(0));
			BaseAnnotation pasted = BaseAnnotation.createAnnotation(dict, true, new RenderContext(), null, 792);
			String kind = b.getSubtype();
			assertEquals(kind, b.getClass(), pasted.getClass());
			RectF r = b.getRectangle();
			assertRect(r.left, r.top, r.right, r.bottom, pasted.getRectangle());
			assertEquals(kind, 0xFF00FF00, pasted.getColor());
			assertEquals(kind, b.getContents(), pasted.getContents());
		}
	}

	@Test
	public void aDimensionLineAndACloudWriteTheShapesTheScreenDraws() throws Exception {
		LineAnnotation dim = new LineAnnotation("", 100, 100, 200, 100, "LineDimension", 792);
		dim.setColor(0xFFFF0000);
		dim.setInternalColor(0xFF0000FF);
		dim.setLineStartStyle("Square");
		// In appearance coordinates the line runs from x 5 to x 105, 100 apart like its end
		// points.
		String ap = new String(((PdfStream) dim.buildAppearance(new PDFDocument(), true).get("N")).getBytes());
		// the leaders run from the end points (y 2) across the line, moved up by the leader (y 17), to y 22
		assertTrue(ap, ap.contains("5 2 m\n5 22 l\n105 2 m\n105 22 l\n"));
		// the square ending is filled in the interior colour around the moved end point
		assertTrue(ap, ap.matches("(?s).*0\\.0 0\\.0 1\\.0 rg[^g]*\n2 20 m\n8 20 l\n8 14 l\n2 14 l\nh\nf\n.*"));

		PolygonCloudAnnotation cloud = new PolygonCloudAnnotation("", new Vector<PointF>(Arrays.asList(new PointF(100, 160), new PointF(160, 100), new PointF(190, 170))));
		cloud.setColor(0xFFFF0000);
		String[] n = new String(((PdfStream) cloud.buildAppearance(new PDFDocument(), true).get("N")).getBytes()).trim().split("\\s+");
		// the first scallop's first control point lies by the first vertex
		assertEquals(n[1] + " " + n[4], Float.parseFloat(n[1]), Float.parseFloat(n[4]), 10);
		assertEquals(n[2] + " " + n[5], Float.parseFloat(n[2]), Float.parseFloat(n[5]), 10);
	}
}
