/*
 * Adds the layer's current scroll view as the viewer's first child, and paints it and the viewer
 * with the full-screen or default background.
 */
package com.solvalio.viewer.controller;

import com.solvalio.viewer.QPDFViewerView;

/**
 * All pages one after another in a single scroll view: under each other, or side by side in
 * HORIZONTAL_CONTINUOUS.
 */
public class ContinuousLayout extends ViewLayerBase
{
	public ContinuousLayout(PdfViewerController controller, QPDFViewerView.VIEW_MODE viewMode)
	{
		super(controller, viewMode);
		createPager();
	}

	@Override
	protected void createPager()
	{
		// Index 0 is the child that QPDFViewerView's constructor reads back with getChildAt(0).
		controller.viewer.addView(layer.getCurrScrollView(), 0);
		refreshColors();
	}

	@Override
	protected void createListener()
	{
	}

	@Override
	public void refreshColors()
	{
		int color = controller.isFullScreen() ? FULL_SCREEN_BACKGROUND : DEFAULT_BACKGROUND;
		layer.getCurrScrollView().setBackgroundColor(color);
		controller.viewer.setBackgroundColor(color);
	}
}
