package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * An editable annotation that is moved by dragging it: the component follows the finger and on
 * release the annotation's rectangle is shifted by the distance, in page units.
 */
public class ShapeComponent extends AnnotComponent implements AnnotComponentMovable, AnnotComponentHideable
{
	private float startX, startY, dx, dy;
	private boolean moving;

	public ShapeComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void pressed(MotionEvent e)
	{
		startX = e.getX();
		startY = e.getY();
		dx = dy = 0;
		moving = true;
	}

	@Override
	public void dragged(MotionEvent e)
	{
		if (!moving)
		{
			return;
		}
		dx = e.getX() - startX;
		dy = e.getY() - startY;
		updateLayout();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.leftMargin += Math.round(dx);
		lp.topMargin += Math.round(dy);
		setLayoutParams(lp);
	}

	@Override
	public void released(MotionEvent e)
	{
		if (moving && (dx != 0 || dy != 0))
		{
			float inv = getController().getInverseZoom();
			annot.shiftRectangle(dx * inv, dy * inv);
			pageView.getPage().getDocument().setIsDocumentModified(true);
			updateLayout();
			getController().getPageOverlayManager().updateRect(null, pageView);
		}
		moving = false;
	}
}
