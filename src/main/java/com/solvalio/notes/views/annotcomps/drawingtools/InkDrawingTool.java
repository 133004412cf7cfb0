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
 * Draws freehand strokes on a page. Each press starts a stroke; when the tool is stopped the
 * strokes become one ink annotation of the page (points in page space) and the tool goes away.
 */
public class InkDrawingTool extends AnnotDrawingTool
{
	private final PdfViewerController controller;
	private final Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();
	private final Paint paint = new Paint();

	public InkDrawingTool(Context context, PdfViewerController controller)
	{
		super(context);
		this.controller = controller;
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);
	}

	@Override
	public void startDrawing(PointF point, PDFPageView pageView)
	{
		super.startDrawing(point, pageView);
		strokes.add(new Vector<PointF>());
		strokes.lastElement().add(point);
	}

	@Override
	public void pressed(MotionEvent e)
	{
		strokes.add(new Vector<PointF>());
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

	public void stopTool()
	{
		if (pageView != null && strokes.size() > 0)
		{
			PDFPage page = pageView.getPage();
			float inv = controller.getInverseZoom();
			Vector<Vector<PointF>> pagePoints = new Vector<Vector<PointF>>();
			for (Vector<PointF> stroke : strokes)
			{
				Vector<PointF> pts = new Vector<PointF>();
				for (PointF p : stroke)
				{
					pts.add(page.convPoint(p.x * inv, p.y * inv));
				}
				pagePoints.add(pts);
			}
			try
			{
				page.addAnnotation(new InkAnnotation("", pagePoints)); //$NON-NLS-1$
			}
			catch (Exception ex)
			{
				DebugFlags.logError(ex);
			}
		}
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
			for (int i = 1; i < stroke.size(); i++)
			{
				canvas.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y, paint);
			}
		}
	}
}
