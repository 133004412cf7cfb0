/*
 * Lets one end of a line be dragged on its own. pressed stores the target in end, and dragged then
 * only records the distance. On release, ShapeComponent converts that distance to page units and
 * calls applyDrag, which moves the chosen point through setPoints. A press away from both ends
 * falls back to ShapeComponent's move of the whole line.
 */
package com.solvalio.notes.views.annotcomps;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LineAnnotation;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An editable line: dragging one of its end points moves that point, dragging elsewhere moves
 * the whole line.
 */
public class LineComponent extends ShapeComponent
{
	/** 0 while the whole line moves, 1 for its start point, 2 for its end point. */
	private int end;

	public LineComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	protected boolean canResize()
	{
		return false;
	}

	@Override
	public void pressed(MotionEvent e)
	{
		super.pressed(e);
		LineAnnotation line = (LineAnnotation) annot;
		// The start point is tested first, so when both ends lie within HANDLE of the press, the
		// start point wins.
		end = isNear(e, line.getX1(), line.getY1()) ? 1 : isNear(e, line.getX2(), line.getY2()) ? 2 : 0;
	}

	@Override
	public void dragged(MotionEvent e)
	{
		if (end == 0)
		{
			super.dragged(e);
		}
		else
		{
			// No translation is applied here, so the line shows no preview while an end moves; the
			// distance is only used on release.
			dx = e.getX() - startX;
			dy = e.getY() - startY;
		}
	}

	@Override
	protected void applyDrag(float pdx, float pdy)
	{
		LineAnnotation line = (LineAnnotation) annot;
		if (end == 1)
		{
			line.setPoints(line.getX1() + pdx, line.getY1() + pdy, line.getX2(), line.getY2());
		}
		else if (end == 2)
		{
			line.setPoints(line.getX1(), line.getY1(), line.getX2() + pdx, line.getY2() + pdy);
		}
		else
		{
			super.applyDrag(pdx, pdy);
		}
	}

	/**
	 * Whether the press lies within the handle size of the page point (x, y).
	 */
	private boolean isNear(MotionEvent e, float x, float y)
	{
		RectF p = new RectF(x, y, x, y);
		ViewUtils.mapRect(p, pageView.getPage(), getController().getViewer());
		return Math.abs(e.getX() - p.left) < HANDLE && Math.abs(e.getY() - p.top) < HANDLE;
	}
}
