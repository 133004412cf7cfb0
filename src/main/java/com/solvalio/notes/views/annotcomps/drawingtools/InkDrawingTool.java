/*
 * Collects strokes as lists of page-view pixel points and draws them as red segments. stopTool
 * converts the points to page space, drops strokes of fewer than two points, and adds one
 * InkAnnotation holding the rest to the page. It then marks the document modified, clears its
 * state and removes itself from its parent. dragged needs an existing stroke, which startDrawing
 * or pressed creates.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import java.util.Vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.annotations.freetext.InkAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Draws freehand strokes on a page: the first touch and each press after it start a stroke. A
 * double tap, a touch outside the page, or clearing the tool stops it: the strokes of two points
 * or more become one ink annotation of the page (points in page space), and the tool leaves the
 * screen, ready to start again on the next page pressed.
 */
public class InkDrawingTool extends AnnotDrawingTool
{
	private final PdfViewerController controller;
	/**
	 * Each inner Vector is one stroke; dragged always extends the last one.
	 */
	private final Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();
	private final Paint paint = new Paint();

	public InkDrawingTool(Context context, PdfViewerController controller)
	{
		super(context);
		this.controller = controller;
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void startDrawing(PointF point, PDFPageView pageView)
	{
		super.startDrawing(point, pageView);
		strokes.add(new Vector<PointF>());
		// The given point opens a new stroke. Strokes from an earlier start that were not yet
		// stopped stay, and are saved together with it.
		strokes.lastElement().add(point);
	}

	@Override
	public void pressed(MotionEvent e)
	{
		strokes.add(new Vector<PointF>());
		// The press point becomes the new stroke's first point, so a tap without movement leaves a
		// one-point stroke that stopTool drops.
		dragged(e);
	}

	@Override
	public void dragged(MotionEvent e)
	{
		strokes.lastElement().add(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	@Override
	public void released(MotionEvent e)
	{
	}

	@Override
	public void doubleTap(MotionEvent e)
	{
		stopTool();
	}

	public void stopTool()
	{
		if (pageView != null)
		{
			PDFPage page = pageView.getPage();
			float inv = controller.getInverseZoom();
			Vector<Vector<PointF>> pagePoints = new Vector<Vector<PointF>>();
			for (Vector<PointF> stroke : strokes)
			{
				Vector<PointF> pts = new Vector<PointF>();
				for (PointF p : stroke)
				{
					// The inverse zoom is applied before convPoint; for example, with an inverse
					// zoom of 0.5, a point at (100, 40) is passed as (50, 20).
					pts.add(page.convPoint(p.x * inv, p.y * inv));
				}
				if (pts.size() > 1)
				{
					pagePoints.add(pts);
				}
			}
			if (pagePoints.size() > 0)
			{
				try
				{
					InkAnnotation ink = new InkAnnotation("", pagePoints); //$NON-NLS-1$
					ink.setInkPageHeight(page.getMediaBox().height() + page.getMediaBox().top);
					ink.setColor(paint.getColor());
					ink.setBorderWidth(paint.getStrokeWidth());
					ink.loadExtra(null);
					page.addAnnotation(ink);
					page.getDocument().setIsDocumentModified(true);
				}
				catch (Exception ex)
				{
					// A failure while building or adding the annotation is only logged; the
					// strokes are still discarded below.
					DebugFlags.logError(ex);
				}
			}
		}
		// State is cleared in every case, so a later stopTool without new drawing saves nothing.
		strokes.clear();
		pageView = null;
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (Vector<PointF> stroke : strokes)
		{
			// Starting at index 1 draws one segment per consecutive pair, so a one-point stroke
			// draws nothing.
			for (int i = 1; i < stroke.size(); i++)
			{
				canvas.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y, paint);
			}
		}
	}
}
