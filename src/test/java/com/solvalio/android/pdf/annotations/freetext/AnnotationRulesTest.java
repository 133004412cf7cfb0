/*
 * Checks, under Robolectric, the rules that reading and writing annotations follow. Annotation
 * dictionaries are written into a one-page file and read back as Annotation objects, then their
 * border, colour, flag, action, appearance and kind-specific entries are compared. Node text built
 * with AnnotationStyle must parse back to the same tree. Several tests follow the copy path:
 * populateNode writes an annotation into an AnnotationStyle node, toString and parse carry it as
 * text, and createDictFromNode rebuilds a dictionary, so each stage must keep what the one before
 * wrote. Files come from AnnotationKindsTest.pdf inside the TemporaryFolder rule, which JUnit
 * empties after each test.
 */
package com.solvalio.android.pdf.annotations.freetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;

import com.solvalio.android.common.AnnotationParseException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.ActionUtil;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The rules the annotation jobs rest on: border, colour and flag entries, actions, node text,
 * dates, and the kinds' own entries.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each argument is the body of one annotation dictionary; the file is opened by its path and
	 * the annotations of its only page come back in file order.
	 */
	private List<Annotation> read(String... annots) throws Exception {
		return new PDFDocument(AnnotationKindsTest.pdf(tmp, annots).getPath(), null).getPage(0).getAnnotations();
	}

	@Test
	public void borderColourAlphaAndFlagEntriesAreRead() throws Exception {
		// Eight dictionaries go in but only five annotations come out: the first four are the
		// Squares in order, and of the Sound, Widget and two Unknown entries just one is kept,
		// read as a RubberStampAnnotation.
		List<Annotation> a = read("/Subtype/Square/Rect[0 0 10 10]/Border[]/C[0.5]/CA 0.5/F 6",
				"/Subtype/Square/Rect[0 0 10 10]/Border[4]/C[0 0 0 1]",
				"/Subtype/Square/Rect[0 0 10 10]/Border[0 0 2 [3 1]]/C[]",
				"/Subtype/Square/Rect[0 0 10 10]/Border[0 0 2]/BS<</W 5>>",
				"/Subtype/Sound/Rect[0 0 10 10]", "/Subtype/Widget/Rect[0 0 10 10]",
				"/Subtype/Unknown/Rect[0 0 10 10]/AP<</N 9 0 R>>", "/Subtype/Unknown/Rect[0 0 10 10]");
		assertEquals(5, a.size());
		BaseAnnotation gray = (BaseAnnotation) a.get(0);
		// An empty Border array yields a width of 0.
		assertEquals(0, gray.getBorderWidth(), 0);
		// C[0.5] has one component, so it is gray, spread to all three channels as 0x80 (0.5 × 255
		// = 127.5, rounded up), while CA 0.5 gives an alpha of 0x7F, one step lower.
		assertEquals(0x7F808080, gray.getColor());
		// F 6 is 2 + 4, the Hidden and Print bits of the PDF annotation flags; the Invisible bit,
		// value 1, stays clear.
		assertTrue(gray.isHidden() && gray.isPrintable() && !gray.isInvisible());
		// A Border with a single number still gives the width, and four C components are read as
		// CMYK, so 0 0 0 1 is opaque black.
		assertEquals(4, a.get(1).getBorderWidth(), 0);
		assertEquals(0xFF000000, a.get(1).getColor());
		// In the three-number Border form the width is the third number, even with a dash array
		// after it; an empty C leaves the colour unset rather than black.
		assertEquals(2, a.get(2).getBorderWidth(), 0);
		assertFalse(((BaseAnnotation) a.get(2)).isColorSet());
		// The W in a BS dictionary wins over the Border array's 2.
		assertEquals(5, a.get(3).getBorderWidth(), 0);
		assertTrue(a.get(4) instanceof RubberStampAnnotation);
	}

	@Test
	public void actionsAreWrittenAndReadBackThroughTheirChain() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		LinkAnnotation link = new LinkAnnotation(792);
		page.addAnnotation(link);
		// Four actions of different kinds are stored as one chain under the link's A entry and
		// must come back in the same order.
		link.setActions(Arrays.<Action>asList(new URLAction(null, "http://127.0.0.1/"), new LaunchAction(null, "a.pdf"),
				new GotoPageAction(null, page, 5, 6, 4, 2), new JSAction(null, "x=1")), page);
		List<Action> back = link.getActions(page);
		assertEquals(4, back.size());
		assertEquals("a.pdf", ((LaunchAction) back.get(1)).getFileName());
		GotoPageAction g = (GotoPageAction) back.get(2);
		assertEquals(page, g.getPage());
		// The last GotoPageAction argument is read back as the scale, 2.
		assertEquals(2, g.getScale(), 0);
		assertEquals("x=1", ((JSAction) back.get(3)).getScript());
		// The stored A dictionary must also load directly through ActionUtil, with a fresh Vector
		// and the document's destinations.
		assertTrue(ActionUtil.loadActions((PdfDictionary) link.getDict().get("A"), new Vector(), doc.getDestinations(), null));
		// Setting null removes the chain, so reading it gives null, not an empty list.
		link.setActions(null, page);
		assertNull(link.getActions(page));
	}

	@Test
	public void nodeTextParsesBackToTheSameTree() throws Exception {
		AnnotationStyle root = new AnnotationStyle("a");
		// The value holds a quote and the three markup characters, which toString must escape and
		// parse must restore.
		root.setAttribute("q", "x\"<&>");
		// Element text with a newline and angle brackets must survive the same round trip.
		AnnotationBuilder.addChildElement(root, "contents", "line 1\nline <2>");
		AnnotationStyle back = new AnnotationStyle();
		back.parse(root.toString());
		assertEquals("a", back.getName());
		assertEquals("x\"<&>", back.getAttribute("q"));
		assertEquals("line 1\nline <2>", back.getChild("contents").getText());
		try {
			// A closing tag that does not match the open element must throw
			// AnnotationParseException.
			back.parse("<a><b></a>");
			fail();
		} catch (AnnotationParseException e) {
			// expected
		}
		try {
			// A value that is neither the true word nor the false word throws
			// IllegalArgumentException instead of falling back to the default false.
			root.setAttribute("yes", "maybe");
			root.getBoolean("yes", "yes", "no", false);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void richTextAndFlagsAndIconSurviveCopyAndPaste() throws Exception {
		// F 36 is 32 + 4, the NoView and Print bits; Name /Key is the icon, and RC holds rich text
		// in two paragraphs.
		List<Annotation> a = read("/Subtype/Text/Rect[10 10 30 30]/Name/Key/F 36/C[0 0 1]/Contents(x)"
				+ "/RC(<body><p>one </p><p>two</p></body>)");
		AnnotationStyle copy = new AnnotationStyle("AnnotCopy");
		((BaseAnnotation) a.get(0)).populateNode(copy, 0);
		AnnotationStyle parsed = new AnnotationStyle();
		parsed.parse(copy.toString());
		// The dictionary is rebuilt from the parsed node alone, as a paste would do.
		PdfDictionary d = BaseAnnotation.createDictFromNode(parsed.getNode(0));
		// Contents is rebuilt from the rich text by joining the paragraph texts "one " and "two"
		// into "one two"; the original x is not kept.
		assertEquals("one two", ((PdfString) d.get("Contents")).getText());
		assertEquals("<body><p>one </p><p>two</p></body>", ((PdfString) d.get("RC")).getText());
		assertEquals(36, (int) d.get("F").numberValue());
		assertEquals(new PdfName("Key"), d.get("Name"));
		BaseAnnotation pasted = BaseAnnotation.createAnnotation(d, true, new RenderContext(), null, 792);
		// The pasted annotation keeps both flag bits of the 36.
		assertTrue(pasted.isNoView() && pasted.isPrintable());
	}

	@Test
	public void thePageFindsItsTopmostAnnotationAndFlattensThemIntoItsContent() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		// One annotation of each kind is made on the page; the checks rely on the last two both
		// covering the point 150, 120.
		BaseAnnotation[] made = AnnotationKindsTest.makeEach(page);
		// Among overlapping annotations the hit test returns the topmost, the last one made.
		assertEquals(made[made.length - 1], page.intersectsAnnot(150, 120));
		made[made.length - 1].setHidden(true);
		// A hidden annotation is passed over, so the hit falls to the next one down.
		assertEquals(made[made.length - 2], page.intersectsAnnot(150, 120));
		assertNull(page.intersectsAnnot(500, 500));
		// Removal also drops the entry from the page's Annots array.
		page.removeAnnotation(made[0]);
		assertEquals(made.length - 1, ((PdfArray) page.getPageDict().get("Annots")).size());
		// An empty dictionary is added straight to Annots; after flattening, getAnnotations is
		// empty but this one entry is left in the array.
		PdfDictionary widget = new PdfDictionary();
		((PdfArray) page.getPageDict().get("Annots")).addIndirect(widget);
		page.flattenAnnotations(true);
		assertTrue(page.getAnnotations().isEmpty());
		assertEquals(1, ((PdfArray) page.getPageDict().get("Annots")).size());
		String content = new String(page.getWriter().getBytes());
		// made.length - 1 annotations remained, one of them hidden, and the content gets one " Do"
		// fewer than that; the number of split pieces minus one counts the occurrences.
		assertEquals(made.length - 2, content.split(" Do").length - 1);
		// an appearance turned a quarter by its form matrix, on a Rect off the origin and twice its size, is drawn onto the Rect
		page = new PDFDocument(AnnotationKindsTest.pdf(tmp, "/Subtype/Square/Rect[100 100 300 200]/AP<</N 5 0 R>>",
				"<</Subtype/Form/BBox[0 0 50 100]/Matrix[0 1 -1 0 0 0]/Length 15>>stream\n0 0 50 100 re f\nendstream").getPath(), null).getPage(0);
		// n is the normal appearance stream; flattening rewrites its Matrix in place, so this
		// handle, taken before, sees the new values.
		PdfDictionary n = (PdfDictionary) ((PdfDictionary) ((BaseAnnotation) page.getAnnotations().get(0)).getDict().get("AP")).get("N");
		page.flattenAnnotations(true);
		// The form matrix maps (x, y) to (-y, x), which turns the 50 × 100 BBox into x -100..0, y
		// 0..50. Fitting that 100 × 50 box to the 200 × 100 Rect scales by 2 and moves it by 300,
		// 100, giving (-2y + 300, 2x + 100), which is the matrix 0 2 -2 0 300 100.
		float[] turned = {0, 2, -2, 0, 300, 100};
		for (int i = 0; i < 6; i++)
			assertEquals(turned[i], ((PdfArray) n.get("Matrix")).get(i).numberValue(), 0.01);
	}

	@Test
	public void datesAreWrittenAndReadInPdfForm() throws Exception {
		// The instant has no milliseconds, so a format that keeps whole seconds can still carry it
		// back exactly.
		Date d = new Date(1700000000000L);
		PdfString s = PdfRectUtil.toPdfDate(d);
		// The written form is D:, fourteen digits of date and time, then a signed hour and minute
		// offset, each followed by an apostrophe.
		assertTrue(s.getText().matches("D:\\d{14}[+-]\\d\\d'\\d\\d'"));
		assertEquals(d, PdfRectUtil.parseDate(s.getText()));
		// A date with only the year is accepted; the missing fields take their lowest values, and
		// the expected instant shows they are read in UTC.
		assertEquals(new Date(1704067200000L), PdfRectUtil.parseDate("D:2024"));
		// Text that is not a date gives null instead of throwing.
		assertNull(PdfRectUtil.parseDate("D:x"));
	}

	@Test
	public void standardStampsTakeTheirTextAndColourAndKeepTheirAppearanceThroughCopy() throws Exception {
		RubberStampAnnotation stamp = new RubberStampAnnotation(792);
		// The standard stamp name sets the stamp's text, its colour and a rectangle 60 points
		// high.
		stamp.setStampName("SBNotApproved");
		assertEquals("NOT APPROVED", stamp.getText());
		assertEquals(0xFFEF3F23, stamp.getColor());
		assertEquals(60, stamp.getRectangle().height(), 0);
		PdfDictionary ap = new PdfDictionary();
		PdfStream n = new PdfStream();
		// parseRect takes comma-separated numbers; the BBox top of 20 is checked again after the
		// copy.
		n.put("BBox", AnnotationBuilder.parseRect("0,0,10,20"));
		n.setData("0 0 1 rg 0 0 10 20 re f".getBytes());
		// The appearance is put as an indirect stream; the node copy must still carry its bytes
		// and BBox, which the asserts below check.
		ap.putIndirect("N", n);
		stamp.getDict().put("AP", ap);
		AnnotationStyle copy = new AnnotationStyle("AnnotCopy");
		stamp.populateNode(copy, 0);
		AnnotationStyle parsed = new AnnotationStyle();
		parsed.parse(copy.toString());
		PdfDictionary d = BaseAnnotation.createDictFromNode(parsed.getNode(0));
		PdfStream back = (PdfStream) ((PdfDictionary) d.get("AP")).get("N");
		// The content bytes, the BBox top of 20 and the stamp name all come back through the node.
		assertEquals("0 0 1 rg 0 0 10 20 re f", new String(back.getBytes()));
		assertEquals(20, ((PdfArray) back.get("BBox")).get(3).numberValue(), 0);
		assertEquals(new PdfName("SBNotApproved"), d.get("Name"));
	}

	@Test
	public void kindsKeepTheirOwnEntries() throws Exception {
		PolygonAnnotation area = new PolygonAnnotation(792, "PolygonDimension");
		// A polygon made as PolygonDimension gets the subject Area.
		assertEquals("Area", area.getSubject());
		for (float[] v : new float[][] {{0, 0}, {2, 0}, {2, 2}, {0, 2}})
			area.getVertices().addVertex(v[0], v[1]);
		// The vertices form a 2 × 2 square, so the enclosed area is 4.
		assertEquals(4, area.computeArea(), 0);

		FreeTextBox box = new FreeTextBox(792);
		box.setFont("Courier");
		// Setting the border colour after the font must leave the font part at the end of DA, with
		// the default size written as 12.0.
		box.setBorderColor(0xFFFF0000);
		assertTrue(((PdfString) box.getDict().get("DA")).getText().endsWith("/Cour 12.0 Tf"));
		box.setRectangle(new RectF(0, 0, 100, 50));
		// CRLF counts as one break, so a, an empty line and b make three lines.
		assertEquals(3, box.wrapText("a\r\n\r\nb").size()); // the blank line stays
		box.setFontSize(20);
		FreeTextBox copy = new FreeTextBox(792);
		// copyTo carries over the font size that was set after creation.
		box.copyTo(copy);
		assertEquals(20, copy.getFontSize(), 0);
		// The DS string sets the alignment, font and text colour, read back as 1 for center,
		// times-roman and opaque green.
		List<Annotation> a = read("/Subtype/FreeText/Rect[0 0 100 50]/DS(font: Times New Roman 10pt; text-align: center; color:#00FF00)");
		FreeTextBox read = (FreeTextBox) a.get(0);
		assertEquals(1, read.getAlignHorizontal());
		assertEquals("times-roman", read.getFontName());
		assertEquals(0xFF00FF00, read.getTextColor());

		// a butt ending stands across a diagonal line
		com.solvalio.android.pdfProcess.PDFPath tick = new com.solvalio.android.pdfProcess.PDFPath(0);
		new LineAnnotation("", 0, 0, 100, 100, null, 792).addEndingPath(6, 0, 100, 0, 100, tick);
		String[] m = new String(tick.getBytes()).trim().split("\\s+");
		// Only the signs are checked: the first two numbers of the written path must share a sign,
		// and the message gives the whole path if not.
		assertTrue(new String(tick.getBytes()), Float.parseFloat(m[0]) * Float.parseFloat(m[1]) > 0);

		// the circle's four curves are symmetric about its middle, whatever the border width
		CircleAnnotation circle = new CircleAnnotation(792);
		circle.setRectangle(new RectF(0, 0, 100, 50));
		circle.setBorderWidth(4);
		// The normal appearance is split at each c operator, so c[0] ends with the first curve's
		// operands and c[3] with the fourth curve's.
		String[] c = new String(((PdfStream) circle.buildAppearance(new PDFDocument(), true).get("N")).getBytes()).split(" c\\s*");
		String[] first = c[0].trim().split("\\s+"), last = c[3].trim().split("\\s+");
		// Each piece ends with a curve's six operands, so length - 5 is the first curve's first
		// control y and length - 3 is the fourth curve's second control y. Mirrored about y = 25
		// in a rectangle 50 high, they sum to 50.
		assertEquals(50, Float.parseFloat(first[first.length - 5]) + Float.parseFloat(last[last.length - 3]), 0.01);

		InkAnnotation ink = new InkAnnotation(792);
		ink.addGesture().addVertex(10, 10);
		ink.getGestures().getGesture(0).addVertex(30, 50);
		// The rectangle is recomputed from the vertices before it is resized, and the vertices are
		// then scaled along with it.
		ink.revalidateRectangle();
		ink.setRectangle(new RectF(9, 9, 53, 93));
		// The numbers fit a revalidated rectangle made of the bounds grown by 1, 9..31 by 9..51:
		// the new 44 × 84 rectangle doubles both sides, so 30 goes to 9 + 21 × 2 = 51 and 50 goes
		// to 9 + 41 × 2 = 91.
		assertEquals(51, ink.getGestures().getGesture(0).getVertex(1).x, 0.01);
		assertEquals(91, ink.getGestures().getGesture(0).getVertex(1).y, 0.01);
	}

	@Test
	public void copiesUnitsLeadersAndStampNodesKeepTheirEntries() throws Exception {
		// the copy of a shape without an interior colour has none either
		ShapeAnnotationBase copy = (ShapeAnnotationBase) new CircleAnnotation(792).copyCircle();
		assertFalse(copy.hasInternalColor());
		assertNull(copy.getDict().get("IC"));
		// a new unit reaches the Measure dictionary that is already there
		LineAnnotation dim = new LineAnnotation("", 0, 0, 100, 0, "LineDimension", 792);
		// A LineDimension line already has a Measure dictionary, and the new unit lands in its R
		// entry.
		dim.setMeasureUnit("cm");
		assertEquals("cm", ((PdfString) ((PdfDictionary) dim.getDict().get("Measure")).get("R")).getText());
		// the leader extension is read
		LineAnnotation read = (LineAnnotation) read("/Subtype/Line/Rect[0 0 100 100]/L[10 10 90 10]/LL 20/LLE 8").get(0);
		// LLE is read as the leader extension, separately from LL.
		assertEquals(8, read.getLeaderExtension(), 0);
		// a stamp node gives a fresh dictionary its name
		AnnotationStyle stamp = new AnnotationStyle("stamp");
		stamp.setAttribute("icon", "Approved");
		PdfDictionary fresh = new PdfDictionary();
		// fillDict takes the node's icon attribute as the Name of a dictionary that had none.
		RubberStampAnnotation.fillDict(stamp, fresh);
		assertEquals(new PdfName("Approved"), fresh.get("Name"));
	}
}
