/*
 * Static helpers for the viewer. They cover messages and error dialogs, permission checks for
 * annotation edits, the app folder, density conversion, and mapping rectangles from page space
 * into zoomed page view pixels. The mapping builds an affine matrix from three PDFPage.convPoint
 * samples and inverts it.
 */
package com.solvalio.viewer.util;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.Toast;

import com.solvalio.android.common.Strings;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;

/**
 * Small helpers of the viewer: messages to the user, page-to-screen mapping, the app folder, and
 * the text helpers the model code calls.
 */
public class ViewUtils
{
	public static boolean isEmpty(String s)
	{
		// Unlike isBlank, text made only of spaces is not empty here.
		return s == null || s.length() == 0;
	}

	/**
	 * The object's text, null for null.
	 */
	public static String asString(Object obj)
	{
		return obj == null ? null : obj.toString();
	}

	/**
	 * Finds an image file: the path as given, else relative to the folder of source.
	 * @return The path found (null when there is none) and its detail (null)
	 */
	public static String[] resolveImage(String path, File source) throws IOException
	{
		File f = new File(path);
		// A path that is not found as given is looked up again relative to the folder containing
		// source.
		if (!f.exists() && source != null)
			f = new File(source.getParentFile(), path);
		// The found path is made canonical, and the second element is always null.
		return new String[] {f.exists() ? f.getCanonicalPath() : null, null};
	}

	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static int dpToPx(int dp, Context context)
	{
		// The result is rounded to whole pixels, so 8 dp at density 2 gives 16.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * An information dialog with an OK button.
	 */
	public static void showInfo(Activity activity, String message)
	{
		// A null listener means OK just closes the dialog.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A short message that goes away by itself.
	 */
	public static void showMessage(Activity activity, String message)
	{
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	public static void showError(Activity activity, Throwable e)
	{
		DebugFlags.logError(e);
		// Falls back to toString when the Throwable has no message, so the class name still
		// appears.
		showInfo(activity, Strings.get("error") + ": " + (e.getMessage() != null ? e.getMessage() : e.toString())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void handleException(Activity activity, Exception e)
	{
		showError(activity, e);
	}

	public static void showEditWarning(Activity activity)
	{
		showInfo(activity, Strings.get("cannotedit")); //$NON-NLS-1$
	}

	public static void showDrawWarning(Activity activity)
	{
		showInfo(activity, Strings.get("cannotdraw")); //$NON-NLS-1$
	}

	/**
	 * Form fields may be filled unless the document's permissions forbid it.
	 */
	public static boolean canEditAnnotations(PDFDocument doc)
	{
		// A document with no permissions object counts as allowing edits.
		return doc != null && (doc.getPermissions() == null || doc.getPermissions().isFillFormFieldsAllowed());
	}

	/**
	 * Annotations of an open document may be added and changed.
	 */
	public static boolean canDrawAnnotations(PDFDocument doc)
	{
		return doc != null;
	}

	/**
	 * The folder of the app's documents (the device storage, where the file chooser starts); names
	 * starting with "/" in actions are resolved in it.
	 */
	public static File getAppDir()
	{
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Maps a rectangle in page space (the space of annotation rectangles) to zoomed pixels inside
	 * its page view: the inverse of PDFPage.convPoint, scaled by the zoom.
	 */
	public static void mapRect(RectF r, PDFPage page, QPDFViewerView viewer)
	{
		// Samples convPoint at the origin and the two unit points. The matrix then maps (u, v) to
		// o + u(a − o) + v(b − o), which is view-to-page; inverting it gives page-to-view.
		PointF o = page.convPoint(0, 0), a = page.convPoint(1, 0), b = page.convPoint(0, 1);
		Matrix toPage = new Matrix();
		toPage.setValues(new float[] { a.x - o.x, b.x - o.x, o.x, a.y - o.y, b.y - o.y, o.y, 0, 0, 1 });
		Matrix toScreen = new Matrix();
		toPage.invert(toScreen);
		float zoom = viewer.getController().getZoom();
		// Scaling after the inverse turns unzoomed view units into zoomed pixels. For example, if
		// convPoint turned (0, 0) into (0, 792) and flipped y, page point (72, 700) would map to
		// (72, 92), and to (144, 184) at zoom 2.
		toScreen.postScale(zoom, zoom);
		// Matrix.mapRect returns the bounding box of the mapped corners, so a rotated page still
		// gives an axis-aligned rectangle.
		toScreen.mapRect(r);
	}

	/**
	 * mapRect, grown by buff pixels on each side.
	 */
	public static void pdfToScreenRect(RectF r, PDFPage page, QPDFViewerView viewer, int buff)
	{
		mapRect(r, page, viewer);
		// A negative inset grows the rectangle, so buff 2 makes it 4 pixels wider and 4 pixels
		// taller.
		r.inset(-buff, -buff);
	}

	public static Rect toRect(RectF r)
	{
		Rect ret = new Rect();
		// roundOut rounds left and top down and right and bottom up, so (1.2, 1.7, 3.1, 4.0)
		// becomes (1, 1, 4, 4) and covers the whole rectangle.
		r.roundOut(ret);
		return ret;
	}
}
