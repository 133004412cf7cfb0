/*
 * Robolectric tests that launch ViewerActivity with an intent naming a PDF (usually one written by
 * TestPdfs) and a view mode. They drive the viewer's controller directly, through its dialogs, or
 * with synthesized touches, then check pages, zoom, scroll positions and the opened documents.
 * start sets the shared activity field, which viewer, c, touch and drag all read, so it must run
 * first. Work that finishes after a call returns is awaited with waitFor, which idles the main
 * looper while it polls.
 */
package com.solvalio.viewer.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalio.android.common.DocumentPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The viewer's jobs, each run from the example Activity on PDFs the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest
{
	/**
	 * Gives each test a fresh folder for the PDFs it writes, which is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ViewerActivity activity;

	/**
	 * With a null pdf the intent carries no data, and the activity starts a new document, as the
	 * new-document test relies on. A null viewMode leaves the mode to the activity.
	 */
	private PdfViewerController start(File pdf, String viewMode)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class);
		if (pdf != null)
		{
			intent.setData(Uri.fromFile(pdf));
		}
		intent.putExtra(ViewerActivity.EXTRA_VIEW_MODE, viewMode);
		activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		// setup can return before the document is set, so this blocks until the controller reports
		// one.
		waitFor(() -> c().getDocument() != null);
		return c();
	}

	private QPDFViewerView viewer()
	{
		// Relies on the viewer being the first child of the content frame.
		return (QPDFViewerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private PdfViewerController c()
	{
		return viewer().getController();
	}

	/**
	 * Polls up to 500 times, 10 ms apart, idling the main looper each time so results posted there
	 * are delivered. The final idle and assert make the test fail if the condition never held. An
	 * interrupt ends the wait early, but the assert still runs.
	 */
	private static void waitFor(BooleanSupplier done)
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** The views of the type in the tree below root (root included), added to found. */
	public static <T extends View> List<T> find(View root, Class<T> type, List<T> found)
	{
		// Walks the tree depth-first with the parent before its children, so found keeps on-screen
		// tree order; the index passed to field relies on this.
		if (type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			find(((ViewGroup) root).getChildAt(i), type, found);
		}
		return found;
	}

	private static EditText field(Dialog dialog, int index)
	{
		return find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(index);
	}

	/** Types the text into the latest alert dialog and presses one of its buttons. */
	private static void answer(String text, int button)
	{
		// Fails with a NullPointerException if no alert dialog has been shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
		{
			field(dialog, 0).setText(text);
		}
		dialog.getButton(button).performClick();
		// Runs the work the click posted so the caller's asserts see its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void touch(View view, int action, float... xy)
	{
		// xy holds x, y pairs, one pointer per pair with ids 0 to n - 1; a trailing odd value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Goes straight to the controller's touch handler rather than through view dispatch. Down
		// and event time are the same, and meta state, buttons, device, edge flags, source and
		// flags are all zero.
		c().getTouchHandler().onTouch(view, MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * The start: the example shows the first page of the PDF named by -Dpdf (one the test writes
	 * when none is given) and writes its window to the PNG named by -Dpng.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w400dp-h600dp")
	public void startShowsTheFirstPageInAPng() throws Exception
	{
		// -Dpdf names a PDF to show, and -Dpng names the output file, which defaults to
		// target/example.png.
		String pdf = System.getProperty("pdf"); //$NON-NLS-1$
		start(pdf != null ? new File(pdf) : TestPdfs.write(tmp.getRoot(), "start.pdf", 2), null); //$NON-NLS-1$
		View root = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File(System.getProperty("png", "target/example.png")); //$NON-NLS-1$ //$NON-NLS-2$
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Pixel checks only run on the test's own PDF, whose layout is known.
		if (pdf == null)
		{
			// the page's black box and the white page around it
			int[] at = new int[2];
			c().getScrollLayout().getPageView(0).getLocationInWindow(at);
			// the page starts below the toolbar
			int[] bar = new int[2];
			viewer().getToolbar().getLocationInWindow(bar);
			assertTrue(at[1] >= bar[1] + viewer().getToolbar().getHeight());
			float z = c().getZoom();
			// The box fills x 40 to 160 and y 60 to 240 of the 200 x 300 page. Its centre (100,
			// 150) is black whether or not y is flipped, since 300 - 150 = 150. x = 20 is left of
			// the box, so it is white.
			assertEquals(Color.BLACK, bm.getPixel(at[0] + (int) (100 * z), at[1] + (int) (150 * z)));
			assertEquals(Color.WHITE, bm.getPixel(at[0] + (int) (20 * z), at[1] + (int) (150 * z)));
		}
	}

	@Test
	public void opensByPathAtPageAtPositionFromStreamAndCloses() throws Exception
	{
		File f = TestPdfs.write(tmp.getRoot(), "three.pdf", 3);
		PdfViewerController c = start(f, null);
		assertEquals(3, c.getScrollLayout().getPageCount());
		assertEquals(1, c.getCurrentPageNumber());
		// The opening zoom fits the 200-point page width to the viewer.
		assertEquals(viewer().getWidth() / 200f, c.getZoom(), 0.001);

		// The page argument counts from 0, so 2 lands on page number 3.
		c.openFileAtPage(f.getPath(), 2);
		waitFor(() -> c.getDocument() != null && c.getCurrentPageNumber() == 3);

		// Page index 1 at zoom 2: the 100 offset scales to 200 pixels below page 2's top margin,
		// which is what the scroll check expects.
		c.openFileWithPosition(f.getPath(), new DocumentPosition(1, 0, 100, 2f));
		waitFor(() -> c.getDocument() != null && c.getCurrentPageNumber() == 2);
		assertEquals(2f, c.getZoom(), 0);
		PDFPageView page2 = c.getScrollLayout().getPageView(1);
		assertEquals(((ViewGroup.MarginLayoutParams) page2.getLayoutParams()).topMargin + 200, c.getScrollView().getScrollY());

		c.openStream(new FileInputStream(f));
		waitFor(() -> c.getDocument() != null);
		assertEquals(3, c.getDocument().getPageCount());

		// Closing resets the page count and the current page number to 0.
		c.closeDocument();
		assertNull(c.getDocument());
		assertEquals(0, c.getScrollLayout().getPageCount());
		assertEquals(0, c.getCurrentPageNumber());
	}

	@Test
	public void opensThroughTheFileChooser() throws Exception
	{
		PdfViewerController c = start(null, null);
		// Written after start, into the folder the chooser lists; the test expects it as the
		// list's last entry.
		TestPdfs.write(Environment.getExternalStorageDirectory(), "chosen.pdf", 2);
		c.showOpenFileDialog();
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		// Makes the list create its item views so performItemClick can reach the adapter item.
		shadowOf(list).populateItems();
		int last = list.getAdapter().getCount() - 1;
		assertEquals("chosen.pdf", list.getAdapter().getItem(last)); //$NON-NLS-1$
		list.performItemClick(null, last, 0);
		waitFor(() -> c.getDocument() != null && c.getDocument().getPageCount() == 2);
	}

	@Test
	public void encryptedFileAsksForThePassword() throws Exception
	{
		File f = TestPdfs.writeEncrypted(tmp.getRoot(), "secret.pdf");
		// A plain document is opened first, so the encrypted one replaces it.
		PdfViewerController c = start(TestPdfs.write(tmp.getRoot(), "plain.pdf", 1), null);
		c.openFile(f.getPath());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answer("user", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		waitFor(() -> c.getDocument() != null && c.getDocument().getPageCount() == 2);

		c.openFile(f.getPath());
		// On the second open nothing is loaded until the prompt is answered. Cancelling leaves no
		// document and shows a message mentioning the password.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && c.getDocument() == null);
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> latestMessage().contains("password")); //$NON-NLS-1$
		assertNull(c.getDocument());
	}

	@Test
	public void zoomsInOutToggledTypedPinchedAndAfterRotation() throws Exception
	{
		PdfViewerController c = start(TestPdfs.write(tmp.getRoot(), "z.pdf", 2), null);
		// Zoom in multiplies by 1.5 and zoom out by 0.75, so fit becomes fit * 1.5, then fit *
		// 1.125. The toggle from any other zoom returns to fit.
		float fit = c.getFitZoom();
		c.zoomInAt(null);
		assertEquals(fit * 1.5f, c.getZoom(), 0.001);
		c.zoomOutAt(null);
		assertEquals(fit * 1.125f, c.getZoom(), 0.001);
		c.zoomToggleAt(null);
		assertEquals(fit, c.getZoom(), 0);
		// a double tap on the page toggles to 2
		PDFPageView page = c.getScrollLayout().getPageView(0);
		// Two taps separated by 50 ms of looper time form a double tap. It toggles the zoom to 2,
		// so the 200-point page is laid out 400 pixels wide.
		for (int i = 0; i < 2; i++)
		{
			touch(page, MotionEvent.ACTION_DOWN, 50, 50);
			touch(page, MotionEvent.ACTION_UP, 50, 50);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertEquals(2f, c.getZoom(), 0.001);
		assertEquals(400, c.getScrollLayout().getPageView(0).getLayoutParams().width);

		c.showZoomDialog();
		// The dialog takes a percentage: 150 means 1.5, and 5000 is clamped to the maximum.
		answer("150", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		assertEquals(1.5f, c.getZoom(), 0);
		c.showZoomDialog();
		answer("5000", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		assertEquals(c.getMaxZoom(), c.getZoom(), 0);
		// (max / 1.2) * 1.5 exceeds the maximum, so zooming in stops at it, and only the zoom-in
		// button is disabled.
		c.setZoom(c.getMaxZoom() / 1.2f);
		c.zoomInAt(null);
		assertEquals(c.getMaxZoom(), c.getZoom(), 0);
		assertFalse(c.getToolSelectionController().getToolbar().getIbZoomIn().isEnabled());
		assertTrue(c.getToolSelectionController().getToolbar().getIbZoomOut().isEnabled());
		// a maximum of -1 is no limit: zooming in and typing pass the old one, a pinch (below) keeps its zoom
		float max = c.getMaxZoom();
		c.setMaxZoom(-1);
		c.zoomInAt(null);
		assertEquals(max * 1.5f, c.getZoom(), 0.001);
		assertTrue(c.getToolSelectionController().getToolbar().getIbZoomIn().isEnabled());
		c.showZoomDialog();
		answer("1500", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		assertEquals(15f, c.getZoom(), 0);

		// two fingers 100 px apart, spread to 200 px: twice the zoom
		c.setZoom(1f);
		touch(page, MotionEvent.ACTION_DOWN, 50, 50);
		touch(page, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 50);
		touch(page, MotionEvent.ACTION_MOVE, 0, 50, 200, 50);
		assertEquals(2f, c.getScrollLayout().getCurrScrollView().getZoomingScale(), 0.001);
		touch(page, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 50, 200, 50);
		assertEquals(2f, c.getZoom(), 0.001);

		// pinching in at the minimum zoom changes neither the zoom nor the scroll position
		c.setMinZoom(1f);
		c.setZoom(1f);
		c.scrollToPosition(0, 100);
		touch(page, MotionEvent.ACTION_DOWN, 0, 50);
		touch(page, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 50, 200, 50);
		touch(page, MotionEvent.ACTION_MOVE, 50, 50, 150, 50);
		touch(page, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 50);
		assertEquals(c.getMinZoom(), c.getZoom(), 0);
		assertEquals(100, c.getScrollView().getScrollY());

		// Turns the screen to 640 x 360 and relays out the window before the activity hears of the
		// change. The fit zoom then becomes 640 / 200 = 3.2.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp"); //$NON-NLS-1$
		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		waitFor(() -> viewer().getWidth() == 640 && c.getZoom() == 640 / 200f);
	}

	@Test
	public void goesToTypedSwipedAndScrolledPages() throws Exception
	{
		PdfViewerController c = start(TestPdfs.write(tmp.getRoot(), "five.pdf", 5), null);
		// A page number past the end, 99, is clamped to the last page, 5.
		c.promptPageNumber();
		answer("3", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		assertEquals(3, c.getCurrentPageNumber());
		c.promptPageNumber();
		answer("99", DialogInterface.BUTTON_POSITIVE); //$NON-NLS-1$
		assertEquals(5, c.getCurrentPageNumber());
		// the keyboard's Go clamps as OK does
		c.goToPage(1);
		c.promptPageNumber();
		EditText input = field(ShadowAlertDialog.getLatestAlertDialog(), 0);
		input.setText("42"); //$NON-NLS-1$
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(5, c.getCurrentPageNumber());

		PDFPageView page = c.getScrollLayout().getPageView(4);
		// On a page view, a rightward swipe from x 50 to 180 goes to the previous page and a
		// leftward one to the next.
		touch(page, MotionEvent.ACTION_DOWN, 50, 100);
		touch(page, MotionEvent.ACTION_UP, 180, 100);
		assertEquals(4, c.getCurrentPageNumber());
		touch(page, MotionEvent.ACTION_DOWN, 180, 100);
		touch(page, MotionEvent.ACTION_UP, 50, 100);
		assertEquals(5, c.getCurrentPageNumber());

		// Scrolling to page 2's top margin makes page 2 current.
		c.scrollToPosition(0, ((ViewGroup.MarginLayoutParams) c.getScrollLayout().getPageView(1).getLayoutParams()).topMargin);
		assertEquals(2, c.getCurrentPageNumber());
	}

	/** A one-finger drag dispatched on the window, as a user's finger gives it. */
	private void drag(float x0, float y0, float x1, float y1)
	{
		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void sidewaysSwipeOnTheWindowTurnsPagesAndVerticalDragScrolls() throws Exception
	{
		PdfViewerController c = start(TestPdfs.write(tmp.getRoot(), "swipe.pdf", 4), null); //$NON-NLS-1$
		c.goToPage(2);
		// At fit zoom a 250 px leftward swipe turns to the next page and a rightward one turns
		// back.
		drag(300, 300, 50, 300);
		assertEquals(3, c.getCurrentPageNumber());
		drag(50, 300, 300, 300);
		assertEquals(2, c.getCurrentPageNumber());
		int y = c.getScrollView().getScrollY();
		// A 300 px upward drag scrolls down exactly 300 px with no sideways scroll.
		drag(200, 400, 200, 100);
		assertEquals(y + 300, c.getScrollView().getScrollY());
		assertEquals(0, c.getScrollView().getScrollX());
		// a page wider than the view pans sideways
		c.setZoom(c.getZoom() * 2);
		shadowOf(Looper.getMainLooper()).idle();
		c.goToPage(2);
		drag(300, 300, 50, 300);
		assertEquals(250, c.getScrollView().getScrollX());
		assertEquals(2, c.getCurrentPageNumber());
	}

	@Test
	public void pagedModeShowsOnePagePerItemAndReportsPageChanges() throws Exception
	{
		// In HORIZONTAL_SINGLE mode a ViewPager shows one item per page.
		PdfViewerController c = start(TestPdfs.write(tmp.getRoot(), "paged.pdf", 3), QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE.name());
		List<int[]> changes = new ArrayList<int[]>();
		// The listener gets old and new page numbers counted from 1: item 1 gives (1, 2) and
		// goToPage(3) gives (2, 3).
		c.addPageChangedListener((oldPage, newPage) -> changes.add(new int[] { oldPage, newPage }));
		ViewPager pager = find(viewer(), ViewPager.class, new ArrayList<ViewPager>()).get(0);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		c.goToPage(3);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, changes.size());
		assertArrayEquals(new int[] { 1, 2 }, changes.get(0));
		assertArrayEquals(new int[] { 2, 3 }, changes.get(1));
		// The scroll view holds only the current page's view.
		assertEquals(c.getScrollLayout().getPageView(2), find(c.getScrollView(), PDFPageView.class, new ArrayList<PDFPageView>()).get(0));
	}

	/** A link annotation on the upper left of page 1 with the given action. */
	private static String link(int row, String action)
	{
		// Rows step down 30 points from the top: row r spans y 270 - 30r to 290 - 30r and x 0 to
		// 30, so row 0 is [0 270 30 290].
		int top = 290 - 30 * row;
		return "<< /Type /Annot /Subtype /Link /Rect [0 " + (top - 20) + " 30 " + top + "] /Border [0 0 0] /A " + action + " >>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private void tapLink(int row)
	{
		PdfViewerController c = c();
		// Taps each link's centre in view pixels, with y measured from the page top. For row 2,
		// the rect spans y 210 to 230 with centre 220, and 300 - 220 = 80 = 20 + 30 * 2; both
		// coordinates are scaled by the zoom.
		float x = 15 * c.getZoom(), y = (20 + 30 * row) * c.getZoom();
		PDFPageView page = c.getScrollLayout().getPageView(0);
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_UP, x, y);
		// Advances the looper by a second so delayed callbacks from the tap run before the test
		// checks them.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void tappedLinksOpenTheirTargets() throws Exception
	{
		File docs = tmp.newFolder("docs"); //$NON-NLS-1$
		TestPdfs.write(docs, "other.pdf", 4); //$NON-NLS-1$
		TestPdfs.write(tmp.getRoot(), "outside.pdf", 1); //$NON-NLS-1$
		// With 2 pages, objects 3 and 5 are the page objects, so "5 0 R" is page 2. GoToR's page
		// index 2 is page number 3 of the four-page other.pdf.
		PdfViewerController c = start(TestPdfs.write(docs, "links.pdf", 2, //$NON-NLS-1$
				link(0, "<< /S /URI /URI (example.com/a) >>"), //$NON-NLS-1$
				link(1, "<< /S /URI /URI (mailto:someone@example.com) >>"), //$NON-NLS-1$
				link(2, "<< /S /GoTo /D [5 0 R /Fit] >>"), //$NON-NLS-1$
				link(3, "<< /S /GoToR /F (other.pdf) /D [2 /Fit] >>"), //$NON-NLS-1$
				link(4, "<< /S /Launch /F (missing.pdf) >>"), //$NON-NLS-1$
				link(5, "<< /S /GoToR /F (../outside.pdf) /D [0 /Fit] >>")), null); //$NON-NLS-1$

		tapLink(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString()); //$NON-NLS-1$
		tapLink(1);
		// The mail link starts a chooser whose wrapped intent is a send with the address.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "someone@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL)); //$NON-NLS-1$
		tapLink(2);
		assertEquals(2, c.getCurrentPageNumber());
		// Returns to page 1, where the links are.
		c.goToPage(1);
		tapLink(4);
		assertEquals("Cannot locate the file: missing.pdf", latestMessage()); //$NON-NLS-1$
		// a remote file outside the document's folder is not opened
		tapLink(5);
		assertEquals("Cannot locate the file: ../outside.pdf", latestMessage()); //$NON-NLS-1$
		// Tapped last because it replaces the open document.
		tapLink(3);
		waitFor(() -> c.getDocument() != null && c.getDocument().getPageCount() == 4 && c.getCurrentPageNumber() == 3);
	}

	@Test
	public void newDocumentAppendsPagesSavesAndSavesAs() throws Exception
	{
		PdfViewerController c = start(null, null);
		// A new document's first page is 612 points wide.
		assertEquals(612f, c.getDocument().getPage(0).getDisplayWidth(), 0);
		c.appendPage();
		assertEquals(2, c.getScrollLayout().getPageCount());
		assertEquals(2, c.getCurrentPageNumber());

		// a new document has no file: Save goes to Save as
		c.showSaveDialog();
		Dialog saveAs = ShadowDialog.getLatestDialog();
		field(saveAs, 0).setText(tmp.getRoot().getPath());
		field(saveAs, 1).setText("saved"); //$NON-NLS-1$
		find(saveAs.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
		File saved = new File(tmp.getRoot(), "saved.pdf"); //$NON-NLS-1$
		// Waits until the document's source is the saved file.
		waitFor(() -> c.getDocument() != null && saved.getPath().equals(c.getDocument().getPDFSource().getPath()));
		assertEquals(2, new PDFDocument(saved.getPath(), null).getPageCount());

		c.appendPage();
		c.showSaveDialog();
		// The document now has a file, so Save shows an alert instead, and its positive button
		// writes to saved.pdf.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// Reading a file that is still being written may throw, which counts as not yet saved.
		waitFor(() -> {
			try
			{
				return new PDFDocument(saved.getPath(), null).getPageCount() == 3;
			}
			catch (Exception e)
			{
				return false;
			}
		});

		// Full screen turns the background black; leaving it restores the grey.
		c.setFullScreen(true);
		assertEquals(0xFF000000, ((ColorDrawable) viewer().getBackground()).getColor());
		c.setFullScreen(false);
		assertEquals(0xFF888888, ((ColorDrawable) viewer().getBackground()).getColor());
	}
}
