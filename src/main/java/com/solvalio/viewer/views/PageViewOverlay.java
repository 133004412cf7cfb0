/*
 * Extra drawing applied to each page view from PDFPageView.onDraw.
 */
package com.solvalio.viewer.views;

import android.graphics.Canvas;

/**
 * Draws over every page view after its page, when set on the controller.
 */
public interface PageViewOverlay
{
	void draw(Canvas canvas, PDFPageView pageView);
}
