/*
 * Tracks the page views currently shown and redraws them. Each redraw drops a view's tiles and
 * posts an invalidate, either for all views or for one. Opening a document and finishing a save
 * both trigger a full redraw.
 */
package com.solvalio.viewer.util;

import java.util.Vector;

import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Keeps the page views that are on screen and has them drawn again when their page changes: all
 * of them, or the one that holds a changed rectangle. Safe to call from any thread.
 */
public class PageOverlayManager implements DocumentListener
{
	/**
	 * A Vector, so individual adds and removes are synchronized.
	 */
	private final Vector<PDFPageView> pageViews = new Vector<PDFPageView>();

	public PageOverlayManager(PdfViewerController controller)
	{
	}

	public void addPageView(PDFPageView view)
	{
		pageViews.add(view);
	}

	public void removePageView(PDFPageView view)
	{
		pageViews.remove(view);
	}

	/**
	 * Drops the rendered tiles of every page view and draws them again.
	 */
	public void clearAll()
	{
		// Iterates a copy, so views added or removed during the loop do not break the iteration.
		for (PDFPageView view : new Vector<PDFPageView>(pageViews))
		{
			updateRect(null, view);
		}
	}

	public void redrawAll()
	{
		clearAll();
	}

	/**
	 * rect is not used; the whole page view is redrawn.
	 */
	public void updateRect(Rect rect, PDFPageView view)
	{
		view.clearTiles();
		// postInvalidate may be called from threads other than the UI thread.
		view.postInvalidate();
	}

	/**
	 * The page views are drawn again for the document now shown.
	 */
	public void setDocument(PDFDocument document)
	{
		clearAll();
	}

	/**
	 * Nothing is pending on the overlays when a save starts.
	 */
	public void beforeSave()
	{
	}

	@Override
	public void zoomChanged(float newZoom)
	{
	}

	@Override
	public void documentOpened()
	{
	}

	@Override
	public void documentSaved(String path)
	{
		// Redraws after a save so the pages show the saved content.
		clearAll();
	}
}
