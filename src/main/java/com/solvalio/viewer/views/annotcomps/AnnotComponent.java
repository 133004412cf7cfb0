/*
 * Binds one annotation to the page view it lies on and keeps a child view sized and placed over
 * the annotation's rectangle in the page view's parent. getScreenLocation converts the rectangle,
 * and updateLayout turns the result into FrameLayout size and margins. The gesture methods are
 * empty defaults that subclasses override, and notes go through showNote, which prefers the
 * controller's hook.
 */
package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The on-screen form of a selected annotation: a view over the annotation, placed in the scroll
 * wrapper that holds its page view and drawn as a selection frame. The touch handler passes it the
 * taps and presses made on it.
 */
public class AnnotComponent extends View
{
	protected final BaseAnnotation annot;
	protected final PDFPageView pageView;
	/**
	 * The selection frame is a 2-pixel blue outline, set up once in the constructor.
	 */
	protected final Paint framePaint = new Paint();

	public AnnotComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(pageView.getContext());
		this.annot = annot;
		this.pageView = pageView;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.BLUE);
		framePaint.setStrokeWidth(2);
	}

	public Annotation getAnnot()
	{
		return annot;
	}

	public PDFPageView getPageView()
	{
		return pageView;
	}

	protected PdfViewerController getController()
	{
		return pageView.getController();
	}

	/**
	 * The annotation's rectangle in pixels of the scroll wrapper (a new RectF each call).
	 */
	public RectF getScreenLocation()
	{
		// The annotation's rectangle is copied into a new RectF, so mapping it in place never
		// touches the annotation's own RectF.
		RectF r = new RectF(annot.getRectangle());
		ViewUtils.mapRect(r, pageView.getPage(), getController().getViewer());
		// The page view must sit in a FrameLayout. Adding its margins puts the rectangle in the
		// same coordinates as this component's own margins.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pageView.getLayoutParams();
		r.offset(lp.leftMargin, lp.topMargin);
		return r;
	}

	/**
	 * Places the component over its annotation again (after a zoom or a move).
	 */
	public void updateLayout()
	{
		RectF r = getScreenLocation();
		// Size is rounded and kept at least 1 pixel each way, so a 0.3-pixel-wide annotation still
		// gets a 1-pixel-wide view. This component must also sit in a FrameLayout.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())));
		lp.leftMargin = Math.round(r.left);
		lp.topMargin = Math.round(r.top);
		setLayoutParams(lp);
	}

	/**
	 * The base component ignores taps, presses and double taps.
	 */
	public void singleTap(MotionEvent e)
	{
	}

	public void pressed(MotionEvent e)
	{
	}

	public void doubleTap(MotionEvent e)
	{
	}

	/**
	 * Shows the annotation's text, through the controller's note hook when one is set.
	 */
	protected void showNote()
	{
		// A set hook always takes over, even for blank contents. Without a hook, blank contents
		// show nothing.
		if (getController().getNoteHook() != null)
		{
			getController().getNoteHook().showNote(this);
		}
		else if (!ViewUtils.isBlank(annot.getContents()))
		{
			ViewUtils.showInfo(getController().getActivity(), annot.getContents());
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The frame is inset by 1 pixel because the 2-pixel stroke is centred on its path. It then
		// covers pixels 0 to 2 from each edge and is not clipped.
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framePaint);
	}
}
