/*
 * Draws one page into an Android view through a cached bitmap. The first onDraw renders the page
 * and its annotations with PageRenderer at the controller's zoom and keeps the result in tile.
 * Later draws only stretch that bitmap over the view. setPage, annotAdded and annotDeleted drop
 * the tile and request a redraw. After the page, the controller's overlay, if one is set, draws on
 * the same canvas.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.PageRenderer;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Shows one page: the page with its annotations, rendered at the controller's zoom into a bitmap
 * tile that is kept until the zoom or the page changes (clearTiles). Zooms beyond MAX_TILE pixels
 * render at that size and are scaled up.
 */
public class PDFPageView extends View
{
	/**
	 * Upper bound in pixels on the longer side of the tile bitmap; renderTile lowers its render
	 * scale to stay within it.
	 */
	static final int MAX_TILE = 4096;

	private final PdfViewerController controller;
	private PDFPage page;
	/**
	 * Null means the next onDraw renders a fresh tile.
	 */
	private Bitmap tile;

	public PDFPageView(Context context, PdfViewerController controller, PDFPage page)
	{
		super(context);
		this.controller = controller;
		this.page = page;
	}

	public PdfViewerController getController()
	{
		return controller;
	}

	public PDFPage getPage()
	{
		return page;
	}

	public void setPage(PDFPage page)
	{
		this.page = page;
		clearTiles();
		postInvalidate();
	}

	public void clearTiles()
	{
		// Only setPage, the annotation callbacks and outside callers clear the tile, because the
		// annotations are baked into it.
		tile = null;
	}

	public void annotAdded(BaseAnnotation annot)
	{
		clearTiles();
		postInvalidate();
	}

	/**
	 * A deleted annotation loses its selection too.
	 */
	public void annotDeleted(Annotation annot)
	{
		// Selected components are compared by identity, and each is cast to AnnotComponent. One
		// match is enough, because the whole selection is then cleared.
		for (Object comp : controller.getToolbarManager().getSelectedComponents())
		{
			if (((AnnotComponent) comp).getAnnot() == annot)
			{
				controller.getViewer().clearAnnotationSelection();
				break;
			}
		}
		clearTiles();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Before layout the size is zero, so nothing is drawn and no tile is cached yet.
		if (page == null || getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		Bitmap bm = tile;
		if (bm == null)
		{
			bm = renderTile();
			tile = bm;
		}
		// A null source rectangle draws the whole bitmap, stretched to the current bounds, which
		// scales a capped tile back up.
		canvas.drawBitmap(bm, null, new Rect(0, 0, getWidth(), getHeight()), null);
		if (controller.getPageViewOverlay() != null)
		{
			controller.getPageViewOverlay().draw(canvas, this);
		}
	}

	private Bitmap renderTile()
	{
		// Example: an 8192 x 3000 view gives scale 4096 / 8192 = 0.5, so the bitmap is 4096 x 1500
		// and the render runs at half the zoom. Views up to 4096 keep scale 1.
		float scale = Math.min(1f, (float) MAX_TILE / Math.max(getWidth(), getHeight()));
		Bitmap bm = Bitmap.createBitmap(Math.max(1, Math.round(getWidth() * scale)), Math.max(1, Math.round(getHeight() * scale)), Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		try
		{
			PageRenderer.draw(new Canvas(bm), page, new RenderContext(page.getDocument().getLayerManager()), controller.getZoom() * scale, true);
		}
		catch (Exception e)
		{
			// A failed render is only logged, and the white or partly drawn bitmap is still
			// returned and cached.
			DebugFlags.logError(e);
		}
		return bm;
	}
}
