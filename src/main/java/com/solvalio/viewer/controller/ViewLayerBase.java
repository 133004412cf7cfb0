/*
 * Holds the page layout for one view mode: a ScrollLayout it creates and refreshes as documents
 * open and the zoom changes. Subclasses supply the pager, the listener and the colours.
 */
package com.solvalio.viewer.controller;

import android.graphics.Color;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.listeners.DocumentListener;

/**
 * A way of laying out the pages in the viewer. It owns the ScrollLayout of page views, which it
 * fills when a document opens and resizes when the zoom changes.
 */
public abstract class ViewLayerBase implements DocumentListener
{
	static final int FULL_SCREEN_BACKGROUND = Color.BLACK;
	/**
	 * Background colours for full screen and normal display.
	 */
	static final int DEFAULT_BACKGROUND = Color.GRAY;

	protected PdfViewerController controller;
	protected PagerListener pagerListener;
	protected ScrollLayout layer;
	private final QPDFViewerView.VIEW_MODE viewMode;

	public ViewLayerBase(PdfViewerController controller, QPDFViewerView.VIEW_MODE viewMode)
	{
		this.controller = controller;
		this.viewMode = viewMode;
		// The ScrollLayout constructor reads getViewMode(), so viewMode has to be assigned before
		// this line.
		layer = new ScrollLayout(this);
		// Registers with the controller, which is what makes zoomChanged and documentOpened arrive
		// here.
		controller.addDocumentListener(this);
	}

	protected abstract void createPager();

	protected abstract void createListener();

	public abstract void refreshColors();

	public int getCurrentPageNumber()
	{
		return layer.getCurrentPageNumber();
	}

	public ScrollLayout getScrollLayout()
	{
		return layer;
	}

	public QPDFViewerView.VIEW_MODE getViewMode()
	{
		return viewMode;
	}

	public void refreshLayout()
	{
		// Colours are applied before the pages are laid out again.
		refreshColors();
		layer.validate();
	}

	@Override
	public void zoomChanged(float newZoom)
	{
		layer.validate();
	}

	@Override
	public void documentOpened()
	{
		layer.loadDocument();
	}

	@Override
	public void documentSaved(String path)
	{
	}
}
