/*
 * Runs editing jobs end to end through the example ViewerActivity. pdf writes a two-page file
 * holding the given annotation dictionaries, and start opens it and waits for the document. touch,
 * tap and longPress send motion events to the controller's touch handler. Results are checked on
 * the annotations in memory. save also writes a copy, waits until the viewer shows it and reopens
 * it with pdfbox to check the file itself. Annotation Rects are in PDF units from the bottom left,
 * so on the 300-high page a Rect's top y becomes 300 - y in touch units.
 */
package com.solvalio.notes;

import static com.solvalio.viewer.example.ViewerActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.InkAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LineAnnotation;
import com.solvalio.android.pdf.annotations.freetext.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.freetext.TextFieldWidget;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.ValueField;
import com.solvalio.android.pdfProcess.PdfBuilder;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.views.annotcomps.LineComponent;
import com.solvalio.notes.views.annotcomps.NoteComponent;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.fields.PolyComponent;
import com.solvalio.notes.views.annotcomps.fields.SignedSignatureComponent;
import com.solvalio.notes.views.annotcomps.fields.WidgetComponent;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.example.ViewerActivity;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Editing jobs, each run from the example Activity on a two-page PDF (200 x 300 points) the test
 * writes. Points are given in page units from the page's top left corner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class NotesEditingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The square covers x 20 to 80 and y 300 - 280 = 20 to 80 from the top, so a tap at 50, 50
	 * hits it.
	 */
	static final String SQUARE = "/Subtype/Square/Rect[20 220 80 280]/C[1 0 0]/BS<</W 2>>";
	/**
	 * The line runs from x 20 to 120 at y 300 - 150 = 150 from the top.
	 */
	static final String LINE = "/Subtype/Line/Rect[15 145 125 155]/L[20 150 120 150]/C[0 0 1]";
	/**
	 * Its touch area is x 20 to 120, y 230 to 260 from the top, which a tap at 70, 245 hits.
	 */
	static final String FREETEXT = "/Subtype/FreeText/Rect[20 40 120 70]/Contents(Hi)/DA(/Helv 12 Tf 0 g)";
	/**
	 * Its touch area is x 130 to 190, y 40 to 100 from the top.
	 */
	static final String INK = "/Subtype/Ink/Rect[130 200 190 260]/InkList[[140 210 180 250]]/C[0 1 0]/BS<</W 2>>";
	/**
	 * This prefix makes widgets use Helv, the Helvetica font in the AcroForm's DR.
	 */
	static final String W = "/Subtype/Widget/DA(/Helv 12 Tf 0 g)";

	private ViewerActivity activity;
	private PdfViewerController c;
	/**
	 * Numbers the saved copies so that each save gets a new file.
	 */
	private int saves;
	/**
	 * Appended to both page dictionaries, for example /Rotate 90.
	 */
	private String rotate = ""; //$NON-NLS-1$

	private File pdf(String... annots) throws Exception
	{
		PdfBuilder b = new PdfBuilder();
		StringBuilder refs = new StringBuilder(), fields = new StringBuilder();
		for (int i = 0; i < annots.length; i++)
		{
			// Annotations take object numbers from 10 up and point back to object 3, the first
			// page. F 4 is the print flag.
			b.obj(10 + i, "<</Type/Annot/P 3 0 R/F 4" + annots[i] + ">>"); //$NON-NLS-1$ //$NON-NLS-2$
			refs.append(10 + i).append(" 0 R "); //$NON-NLS-1$
			// Only dictionaries with a field type FT are listed as AcroForm fields.
			if (annots[i].contains("/FT")) //$NON-NLS-1$
			{
				fields.append(10 + i).append(" 0 R "); //$NON-NLS-1$
			}
		}
		String page = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]/Contents 5 0 R" + rotate; //$NON-NLS-1$
		String form = "/Type/XObject/Subtype/Form/BBox[0 0 10 10]"; //$NON-NLS-1$
		// Objects 1 to 9 are the catalog, the page tree, the two pages (only the first has
		// Annots), an empty content stream, Helvetica, the AcroForm, and two 10 x 10 form
		// XObjects, one filled and one empty, for use as check box appearances.
		b.obj(1, "<</Type/Catalog/Pages 2 0 R/AcroForm 7 0 R>>").obj(2, "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>") //$NON-NLS-1$ //$NON-NLS-2$
				.obj(3, page + "/Annots[" + refs + "]>>").obj(4, page + ">>").obj(5, PdfBuilder.stream("", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.obj(6, "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>") //$NON-NLS-1$
				.obj(7, "<</Fields[" + fields + "]/DR<</Font<</Helv 6 0 R>>>>>>") //$NON-NLS-1$ //$NON-NLS-2$
				.obj(8, PdfBuilder.stream(form, "0 0 10 10 re f")).obj(9, PdfBuilder.stream(form, "")); //$NON-NLS-1$ //$NON-NLS-2$
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.finish("")); //$NON-NLS-1$
		}
		return f;
	}

	private void start(File pdf)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).setData(Uri.fromFile(pdf));
		activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		// The controller comes from the QPDFNotesView that the activity sets as its content.
		c = ((QPDFNotesView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getController();
		// The document is not there at once, so waitFor runs the main looper until it is.
		waitFor(() -> c.getDocument() != null);
	}

	private static void waitFor(BooleanSupplier done)
	{
		// Each of up to 300 rounds runs the main looper's tasks due within 10 ms of looper time
		// and sleeps 10 ms of real time, so other threads can progress. The final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			SystemClock.sleep(0);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the waiting early, and the assertion below still decides the
				// outcome.
				break;
			}
		}
		assertTrue(done.getAsBoolean());
	}

	private void touch(int page, int action, float x, float y)
	{
		PDFPageView v = c.getScrollLayout().getPageView(page);
		long now = SystemClock.uptimeMillis();
		// Page units are scaled by the zoom into view pixels, and the event goes straight to the
		// touch handler with the page's view.
		c.getTouchHandler().onTouch(v, MotionEvent.obtain(now, now, action, x * c.getZoom(), y * c.getZoom(), 0));
	}

	private void idle(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private AnnotComponent tap(int page, float x, float y)
	{
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_UP, x, y);
		// Idling 500 ms lets delayed tap handling run before the selection is read.
		idle(500);
		return selected();
	}

	private void longPress(int page, float x, float y)
	{
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		// Holding for 1500 ms of looper time is what makes this a long press rather than a tap.
		idle(1500);
		touch(page, MotionEvent.ACTION_UP, x, y);
		idle(10);
	}

	private AnnotComponent selected()
	{
		// Returns the first selected annotation, or null when none is selected.
		return c.getViewer().getSelectedAnnotation().isEmpty() ? null : (AnnotComponent) c.getViewer().getSelectedAnnotation().get(0);
	}

	private static TextView item(Dialog menu, String text)
	{
		return item(menu.getWindow().getDecorView(), text);
	}

	private static TextView item(View root, String text)
	{
		// Every TextView under the root is searched for the exact text, buttons included. A
		// missing item fails with that text as the message.
		for (TextView tv : find(root, TextView.class, new ArrayList<TextView>()))
		{
			if (tv.getText().toString().equals(text))
			{
				return tv;
			}
		}
		throw new AssertionError(text);
	}

	private static List<EditText> fields(Dialog d)
	{
		// The EditTexts come in the order find returns them, and the tests address them by index.
		return find(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
	}

	/** Saves a copy, which the viewer then shows, and reads it back. */
	private PDDocument save() throws Exception
	{
		// Each save writes saved0.pdf, saved1.pdf and so on in the temporary folder.
		File out = new File(tmp.getRoot(), "saved" + saves++ + ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
		c.saveDocument(out.getPath());
		// The viewer reloads from the copy. Waiting for the new source path keeps the next steps
		// from acting on the old document.
		waitFor(() -> c.getDocument() != null && out.getPath().equals(c.getDocument().getPDFSource().getPath()));
		return Loader.loadPDF(out);
	}

	private static float[] color(PDAnnotation a)
	{
		return ((COSArray) a.getCOSObject().getDictionaryObject(COSName.C)).toFloatArray();
	}

	@Test
	public void tapSelectsDragMovesLongPressDeletes() throws Exception
	{
		start(pdf(SQUARE));
		AnnotComponent comp = tap(0, 50, 50);
		assertTrue(comp instanceof ShapeComponent);
		// Dragging from inside the square moves it 10 across and 30 down, to a top-left corner at
		// 30, 50.
		touch(0, MotionEvent.ACTION_DOWN, 50, 50);
		touch(0, MotionEvent.ACTION_MOVE, 60, 80);
		touch(0, MotionEvent.ACTION_UP, 60, 80);
		assertEquals(30, comp.getAnnot().getRectangle().left, 0.5);
		assertEquals(50, comp.getAnnot().getRectangle().top, 0.5);
		try (PDDocument doc = save()) {
			PDRectangle r = doc.getPage(0).getAnnotations().get(0).getRectangle();
			assertEquals(30, r.getLowerLeftX(), 0.5);
			// In the file, the bottom edge is 300 - 50 - 60 = 190.
			assertEquals(190, r.getLowerLeftY(), 0.5);
			assertEquals(60, r.getWidth(), 0.5);
		}

		// the corner resizes
		comp = tap(0, 60, 80);
		// The point 89, 109 is just inside the corner at 30 + 60, 50 + 60. Dragging it 10 each way
		// widens the square to 70 and leaves its left edge in place.
		touch(0, MotionEvent.ACTION_DOWN, 89, 109);
		touch(0, MotionEvent.ACTION_MOVE, 99, 119);
		touch(0, MotionEvent.ACTION_UP, 99, 119);
		assertEquals(70, comp.getAnnot().getRectangle().width(), 0.5);
		assertEquals(30, comp.getAnnot().getRectangle().left, 0.5);

		// A long press on the selected annotation opens its context menu.
		longPress(0, 60, 80);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof AnnotContextMenuDialog);
		item(menu, "Delete").performClick(); //$NON-NLS-1$
		assertTrue(c.getDocument().getPage(0).getAnnotations().isEmpty());
		assertTrue(c.getViewer().getSelectedAnnotation().isEmpty());
		try (PDDocument doc = save()) {
			assertTrue(doc.getPage(0).getAnnotations().isEmpty());
		}
	}

	@Test
	public void aDragOnATurnedPageMovesTheAnnotationAsShown() throws Exception
	{
		rotate = "/Rotate 90"; //$NON-NLS-1$
		// The page is turned a quarter clockwise, so it shows 300 wide and 200 high.
		start(pdf(SQUARE));
		// turned a quarter clockwise, the square shows at 220..280 across, 20..80 down
		assertTrue(tap(0, 250, 50) instanceof ShapeComponent);
		touch(0, MotionEvent.ACTION_DOWN, 250, 50);
		touch(0, MotionEvent.ACTION_MOVE, 260, 70);
		touch(0, MotionEvent.ACTION_UP, 260, 70);
		// A shown move of 10 across and 20 down is 20 right and 10 up on the page: left becomes 20
		// + 20 = 40 and top becomes 20 - 10 = 10.
		assertEquals(40, selected().getAnnot().getRectangle().left, 0.5);
		assertEquals(10, selected().getAnnot().getRectangle().top, 0.5);
		// its corner shown at 290, 100 resizes it as shown: the page's top edge moves up
		touch(0, MotionEvent.ACTION_DOWN, 289, 99);
		touch(0, MotionEvent.ACTION_MOVE, 299, 109);
		touch(0, MotionEvent.ACTION_UP, 299, 109);
		// The shown corner moved 10 right and 10 down. On the page this raises the top from 10 to
		// 0 and makes both sides 70.
		assertEquals(0, selected().getAnnot().getRectangle().top, 0.5);
		assertEquals(70, selected().getAnnot().getRectangle().width(), 0.5);
		assertEquals(70, selected().getAnnot().getRectangle().height(), 0.5);
	}

	@Test
	public void pageMenuPastesOnlyACopiedAnnotationOnAnotherPage() throws Exception
	{
		start(pdf(LINE));
		// The second page is long-pressed before anything is copied, so Paste shows disabled and a
		// click on it adds nothing.
		longPress(1, 100, 100);
		PageContextMenuDialog menu = (PageContextMenuDialog) ShadowDialog.getLatestDialog();
		assertFalse(menu.getTvPaste().isEnabled());
		// Its colour is kept to check later that Paste looks different once it is enabled.
		int grey = menu.getTvPaste().getCurrentTextColor();
		menu.getTvPaste().performClick();
		assertTrue(c.getDocument().getPage(1).getAnnotations().isEmpty());
		menu.dismiss();

		assertTrue(tap(0, 70, 150) instanceof LineComponent);
		longPress(0, 70, 150);
		item(ShadowDialog.getLatestDialog(), "Copy").performClick(); //$NON-NLS-1$
		// After Copy from the line's menu, a long press at 40, 60 on the second page offers Paste.
		// The copy's top-left corner goes to that point.
		longPress(1, 40, 60);
		menu = (PageContextMenuDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.getTvPaste().isEnabled());
		assertTrue(grey != menu.getTvPaste().getCurrentTextColor());
		menu.getTvPaste().performClick();
		List<Annotation> pasted = c.getDocument().getPage(1).getAnnotations();
		assertEquals(1, pasted.size());
		assertEquals(40, pasted.get(0).getRectangle().left, 0.5);
		assertEquals(60, pasted.get(0).getRectangle().top, 0.5);
		// drawn at once: the page shows appearances, which the copy had none of
		assertNotNull(((com.solvalio.android.pdf.annotations.freetext.BaseAnnotation) pasted.get(0)).getDict().get("AP")); //$NON-NLS-1$
		assertEquals(1, c.getDocument().getPage(0).getAnnotations().size());
		// the page pasted onto is still redrawn with the others
		idle(10);
		// The invalidated flag is cleared first, so only the refreshOverlay call can set it again.
		shadowOf(c.getScrollLayout().getPageView(1)).clearWasInvalidated();
		c.refreshOverlay();
		idle(10);
		assertTrue(shadowOf(c.getScrollLayout().getPageView(1)).wasInvalidated());
		try (PDDocument doc = save()) {
			PDAnnotation a = doc.getPage(1).getAnnotations().get(0);
			assertEquals("Line", a.getSubtype()); //$NON-NLS-1$
			// A top 60 below the page's top edge is y 300 - 60 = 240 in the file.
			assertEquals(240, a.getRectangle().getUpperRightY(), 0.5);
		}
	}

	@Test
	public void aTappedNoteIsSelectedAndOpensOnADoubleTap() throws Exception
	{
		// The note covers y 300 - 274 = 26 to 50 from the top.
		start(pdf("/Subtype/Text/Rect[20 250 44 274]/Contents(Hello)")); //$NON-NLS-1$
		assertTrue(tap(0, 30, 40) instanceof NoteComponent);
		// A single tap only selects, so no dialog is open yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		touch(0, MotionEvent.ACTION_DOWN, 30, 40);
		touch(0, MotionEvent.ACTION_UP, 30, 40);
		// Two taps 50 ms apart count as a double tap, which opens the note's Contents in an alert.
		idle(50);
		touch(0, MotionEvent.ACTION_DOWN, 30, 40);
		touch(0, MotionEvent.ACTION_UP, 30, 40);
		idle(10);
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); //$NON-NLS-1$
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void propertiesChangeColourAndWidthOnScreenAndInTheFile() throws Exception
	{
		start(pdf(SQUARE, LINE, FREETEXT, INK));
		// Tap points inside the square, line, free text and ink annotations, in the order of the
		// constants.
		float[][] at = { { 50, 50 }, { 70, 150 }, { 70, 245 }, { 160, 70 } };
		for (float[] p : at)
		{
			AnnotComponent comp = tap(0, p[0], p[1]);
			assertNotNull(comp);
			Dialog props = c.createPropsDialog(comp, false);
			props.show();
			// The first field takes the colour as #RRGGBB and the second the border width. The
			// first Button found applies them and closes the dialog.
			fields(props).get(0).setText("#00FF00"); //$NON-NLS-1$
			fields(props).get(1).setText("5"); //$NON-NLS-1$
			find(props.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
			assertFalse(props.isShowing());
			assertEquals(5, comp.getAnnot().getBorderWidth(), 0);
		}
		// the square's left edge, now green, on screen
		PDFPageView v = c.getScrollLayout().getPageView(0);
		idle(100);
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		// 20 * zoom is the square's left edge in view pixels. Two pixels further in falls inside
		// its 5-wide border, halfway down the square at y 50.
		assertEquals(Color.GREEN, bm.getPixel((int) (20 * c.getZoom()) + 2, (int) (50 * c.getZoom())));
		try (PDDocument doc = save()) {
			for (PDAnnotation a : doc.getPage(0).getAnnotations())
			{
				// The subtype is used as the message, so a failure names the annotation. C[1] is
				// the green component.
				assertEquals(a.getSubtype(), 1, color(a)[1], 0);
				assertEquals(a.getSubtype(), 5, a.getCOSObject().getCOSDictionary(COSName.BS).getFloat(COSName.W), 0);
			}
		}
	}

	@Test
	public void inkToolDrawsAnInkAnnotation() throws Exception
	{
		start(pdf());
		// The toolbar's Ink button switches the ink tool on, and a second click switches it off.
		TextView button = item(c.getToolSelectionController().getToolbar(), "Ink"); //$NON-NLS-1$
		button.performClick();
		assertTrue(c.getDrawingTool() instanceof InkDrawingTool);
		// One stroke through three points on the second page.
		touch(1, MotionEvent.ACTION_DOWN, 20, 20);
		touch(1, MotionEvent.ACTION_MOVE, 60, 40);
		touch(1, MotionEvent.ACTION_MOVE, 100, 20);
		touch(1, MotionEvent.ACTION_UP, 100, 20);
		button.performClick();
		assertEquals(null, c.getDrawingTool());
		InkAnnotation ink = (InkAnnotation) c.getDocument().getPage(1).getAnnotations().get(0);
		// Vertices are read back in page units from the top left.
		PointF p = ink.getPolylines().getGesture(0).getVertex(1);
		assertEquals(60, p.x, 0.5);
		assertEquals(40, p.y, 0.5);
		try (PDDocument doc = save()) {
			COSArray list = (COSArray) ((COSArray) doc.getPage(1).getAnnotations().get(0).getCOSObject().getDictionaryObject(COSName.getPDFName("InkList"))).getObject(0); //$NON-NLS-1$
			// Three points make six numbers. Index 3 is the second point's y, 300 - 40 = 260 in
			// PDF units.
			assertEquals(6, list.size());
			assertEquals(260, list.toFloatArray()[3], 0.5);
		}
	}

	private static String appearance(WidgetComponent comp)
	{
		try
		{
			// Returns the appearance text, or the exception's text if building it fails. That way
			// waitFor keeps polling instead of failing while no appearance is built yet.
			return new String(comp.getWidget().getNormalAppearanceStream().getData());
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	@Test
	public void typeChooseAndTickFormFields() throws Exception
	{
		// A text field at y 30 to 50 from the top. A combo box (Ff 131072) at y 80 to 100,
		// offering Red and Green for the values r and g. A check box at y 140 to 150, whose Yes
		// and Off appearances are form objects 8 and 9.
		start(pdf(W + "/FT/Tx/T(name)/Rect[20 250 120 270]", //$NON-NLS-1$
				W + "/FT/Ch/Ff 131072/T(color)/Opt[[(r)(Red)][(g)(Green)]]/V(r)/Rect[20 200 120 220]", //$NON-NLS-1$
				"/Subtype/Widget/FT/Btn/T(agree)/V/Off/AS/Off/Rect[20 150 30 160]/AP<</N<</Yes 8 0 R/Off 9 0 R>>>>")); //$NON-NLS-1$
		// Tapping the text field opens an alert whose first EditText takes the value.
		tap(0, 70, 40);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		fields(dialog).get(0).setText("Bob"); //$NON-NLS-1$
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WidgetComponent text = (WidgetComponent) selected();
		// The appearance is not rebuilt at once, so waitFor polls until the new value shows in it.
		waitFor(() -> appearance(text).contains("(Bob)")); //$NON-NLS-1$

		tap(0, 70, 90);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Item 1 is Green, and the field stores its export value g.
		shadowOf(list).performItemClick(1);
		WidgetComponent combo = (WidgetComponent) selected();
		waitFor(() -> appearance(combo).contains("(Green)")); //$NON-NLS-1$

		// A tap on the check box turns its appearance state from Off to Yes.
		WidgetComponent box = (WidgetComponent) tap(0, 25, 145);
		assertEquals("Yes", box.getWidget().getAppearanceState()); //$NON-NLS-1$
		try (PDDocument doc = save()) {
			assertEquals("Bob", doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("g", doc.getDocumentCatalog().getAcroForm().getField("color").getCOSObject().getString(COSName.V)); //$NON-NLS-1$ //$NON-NLS-2$
			COSDictionary agree = doc.getDocumentCatalog().getAcroForm().getField("agree").getCOSObject(); //$NON-NLS-1$
			assertEquals(COSName.getPDFName("Yes"), agree.getDictionaryObject(COSName.V)); //$NON-NLS-1$
			assertEquals(COSName.getPDFName("Yes"), agree.getDictionaryObject(COSName.AS)); //$NON-NLS-1$
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature appearance fits its text by real font metrics
	public void signsAnUnsignedFieldWithAKeyStore() throws Exception
	{
		// Builds a self-signed RSA key and certificate in a PKCS12 file protected by pw, for the
		// signing dialog to open.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		X500Name me = new X500Name("CN=Tester"); //$NON-NLS-1$
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(me, BigInteger.ONE, new Date(0), new Date(4102444800000L), me, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))); //$NON-NLS-1$
		KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		ks.load(null, null);
		ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert }); //$NON-NLS-1$ //$NON-NLS-2$
		File p12 = tmp.newFile("me.p12"); //$NON-NLS-1$
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "pw".toCharArray()); //$NON-NLS-1$
		}

		// The unsigned signature field covers y 300 - 100 = 200 to 250 from the top, so a tap at
		// 70, 225 opens the signing dialog.
		File f = pdf("/Subtype/Widget/FT/Sig/T(sig)/Rect[20 50 120 100]"); //$NON-NLS-1$
		start(f);
		tap(0, 70, 225);
		Dialog sign = ShadowDialog.getLatestDialog();
		List<EditText> in = fields(sign);
		// By index, the fields are the key store path, its password, the reason and the output
		// file name. The others keep what the dialog puts there.
		in.get(0).setText(p12.getPath());
		in.get(1).setText("pw"); //$NON-NLS-1$
		in.get(2).setText("Approved"); //$NON-NLS-1$
		in.get(5).setText("signed.pdf"); //$NON-NLS-1$
		find(sign.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
		// The signed copy is written beside the source file, and the viewer switches to it.
		File signed = new File(f.getParentFile(), "signed.pdf"); //$NON-NLS-1$
		waitFor(() -> c.getDocument() != null && signed.getPath().equals(c.getDocument().getPDFSource().getPath()));
		// Tapped again, the now signed field has a SignedSignatureComponent whose signature checks
		// as valid.
		WidgetComponent comp = (WidgetComponent) tap(0, 70, 225);
		assertTrue(comp instanceof SignedSignatureComponent);
		assertTrue(((SignatureField) comp.getWidget().getField()).getSignatureValidity().isAllValid());
		try (PDDocument doc = Loader.loadPDF(signed)) {
			assertEquals("Approved", doc.getSignatureDictionaries().get(0).getReason()); //$NON-NLS-1$
		}
	}

	@Test
	public void polygonsGetTheirComponentAndLineEndsMoveAlone() throws Exception
	{
		start(pdf("/Subtype/Polygon/Rect[100 100 160 160]/Vertices[110 110 150 110 130 150]/C[1 0 0]", LINE)); //$NON-NLS-1$
		// The polygon covers y 300 - 160 = 140 to 200 from the top.
		AnnotComponent poly = tap(0, 130, 180);
		assertTrue(poly instanceof PolyComponent);
		// the corner only moves it: its shape is its vertices
		touch(0, MotionEvent.ACTION_DOWN, 159, 199);
		// Dragging the corner moves the whole polygon 10 each way instead of resizing it.
		touch(0, MotionEvent.ACTION_MOVE, 169, 209);
		touch(0, MotionEvent.ACTION_UP, 169, 209);
		assertEquals(60, poly.getAnnot().getRectangle().width(), 0.5);
		assertEquals(110, poly.getAnnot().getRectangle().left, 0.5);
		// a pasted copy takes its vertices along to where its rectangle goes
		c.copyAnnotation(poly.getAnnot());
		// The paste point is in view pixels, so the page units are scaled by the zoom.
		c.pasteAnnotation(c.getScrollLayout().getPageView(1), new PointF(40 * c.getZoom(), 60 * c.getZoom()));
		PolygonAnnotation copy = (PolygonAnnotation) c.getDocument().getPage(1).getAnnotations().get(0);
		// The rectangle moves from 110, 150 to 40, 60, a shift of -70 and -90. The first vertex,
		// at 120, 200 after the earlier move, follows it to 50, 110.
		assertEquals(50, copy.getVertices().getVertex(0).x, 0.5);
		assertEquals(110, copy.getVertices().getVertex(0).y, 0.5);

		// Dragging the line's end point at 120, 150 down by 30 moves that end alone.
		LineAnnotation line = (LineAnnotation) tap(0, 70, 150).getAnnot();
		touch(0, MotionEvent.ACTION_DOWN, 120, 150);
		touch(0, MotionEvent.ACTION_MOVE, 120, 180);
		touch(0, MotionEvent.ACTION_UP, 120, 180);
		assertEquals(180, line.getY2(), 0.5);
		assertEquals(150, line.getY1(), 0.5);
		assertEquals(20, line.getX1(), 0.5);
		try (PDDocument doc = save()) {
			// The polygon's first vertex started at PDF y 110 and moved down 10. The line's end y
			// in the file is 300 - 180 = 120.
			assertEquals(100, ((COSArray) doc.getPage(0).getAnnotations().get(0).getCOSObject().getDictionaryObject(COSName.getPDFName("Vertices"))).toFloatArray()[1], 0.5); //$NON-NLS-1$
			assertEquals(120, ((COSArray) doc.getPage(0).getAnnotations().get(1).getCOSObject().getDictionaryObject(COSName.L)).toFloatArray()[3], 0.5);
		}
	}

	@Test
	public void aColourThatDoesNotParseKeepsThePropertiesOpenAndTheAnnotationAsItWas() throws Exception
	{
		start(pdf(SQUARE));
		AnnotComponent comp = tap(0, 50, 50);
		Dialog props = c.createPropsDialog(comp, false);
		props.show();
		// This colour does not parse, so pressing the first button leaves the dialog open and
		// changes neither colour nor width.
		fields(props).get(0).setText("#zz0000"); //$NON-NLS-1$
		find(props.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
		assertTrue(props.isShowing());
		// getColor is compared with its alpha bits set, so only red, green and blue count.
		assertEquals(Color.RED, comp.getAnnot().getColor() | 0xFF000000);
		assertEquals(2, comp.getAnnot().getBorderWidth(), 0);
	}

	@Test
	public void touchingTheSameFieldAgainRunsNoBlurScriptAndTouchingAnotherDoes() throws Exception
	{
		// Field a has a blur (Bl) script that appends b to field n, which starts empty.
		start(pdf(W + "/FT/Tx/T(a)/Rect[20 250 120 270]/AA<</Bl<</S/JavaScript/JS(getField\\(\"n\"\\).value += \"b\";)>>>>", //$NON-NLS-1$
				W + "/FT/Tx/T(n)/V()/Rect[20 200 120 220]")); //$NON-NLS-1$
		ValueField n = (ValueField) c.getDocument().getAcroForm().getField("n"); //$NON-NLS-1$
		for (int i = 0; i < 3; i++)
		{
			tap(0, 70, 40);
		}
		// Real time passes so that any script running on another thread would have finished before
		// n is checked.
		Thread.sleep(300);
		assertEquals("", n.getValue()); //$NON-NLS-1$
		// Touching field n blurs field a, which runs a's script.
		tap(0, 70, 90);
		waitFor(() -> "b".equals(n.getValue())); //$NON-NLS-1$
	}

	@Test
	public void typingGoesThroughTheKeystrokeScriptAndTheValueThroughTheFormatScript() throws Exception
	{
		// The keystroke (K) script rejects any change containing a digit, and the format (F)
		// script upper-cases the shown value.
		start(pdf(W + "/FT/Tx/T(code)/Rect[20 250 120 270]/AA<</K<</S/JavaScript/JS(if \\(/[0-9]/.test\\(event.change\\)\\) event.rc = false;)>>" //$NON-NLS-1$
				+ "/F<</S/JavaScript/JS(event.value = event.value.toUpperCase\\(\\);)>>>>")); //$NON-NLS-1$
		WidgetComponent comp = (WidgetComponent) tap(0, 70, 40);
		EditText et = fields(ShadowAlertDialog.getLatestAlertDialog()).get(0);
		et.setText("ab1"); //$NON-NLS-1$
		// setText replaces the whole text, so the rejected change leaves the box empty.
		assertEquals("", et.getText().toString()); //$NON-NLS-1$
		et.setText("abc"); //$NON-NLS-1$
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// The stored value keeps the typed case, and only the appearance shows the formatted ABC.
		assertEquals("abc", ((TextFieldWidget) comp.getWidget()).getTextField().getValue()); //$NON-NLS-1$
		waitFor(() -> appearance(comp).contains("(ABC)")); //$NON-NLS-1$
	}
}
