package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.views.PDFPageView;

/**
 * A tool that draws a new annotation on a page. It is bound to the page it is first pressed on
 * (startDrawing), covers that page and then gets the touches made there.
 */
public abstract class AnnotDrawingTool extends View
{
	protected PDFPageView pageView;

	public AnnotDrawingTool(Context context)
	{
		super(context);
	}

	public PDFPageView getPageView()
	{
		return pageView;
	}

	public void startDrawing(PointF point, PDFPageView pageView)
	{
		this.pageView = pageView;
		setLayoutParams(pageView.getLayoutParams());
	}

	public abstract void pressed(MotionEvent e);

	public abstract void dragged(MotionEvent e);

	public abstract void released(MotionEvent e);

	public void doubleTap(MotionEvent e)
	{
	}
}
