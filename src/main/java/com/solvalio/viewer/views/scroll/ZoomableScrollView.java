/*
 * Pans a single oversized child by changing this view's scroll offset. It previews pinch zoom by
 * scaling the drawn children around a pivot. Touches reach the children first, and
 * onInterceptTouchEvent decides once per gesture whether to take over; after that, onTouchEvent
 * feeds handleOnTouchEvent. Children are measured to their layout params' exact size, and scrollTo
 * clamps against that size. startZooming fixes the pivot and resets the scale, setZoomingScale
 * updates the preview, and stopZooming returns to plain drawing.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.controller.PdfViewerController;

/**
 * Scrolls its one child (the wrapper of the page views) both ways, kept inside the child's size
 * while clamping is on, and draws a scaled preview of it while a pinch zoom is in progress.
 */
public class ZoomableScrollView extends FrameLayout
{
	private final PdfViewerController controller;
	/**
	 * Distance in pixels a finger must move from the down point before the drag is taken from the
	 * children.
	 */
	private final int touchSlop;
	private boolean shouldClamp = true;
	private boolean canScroll = true;
	/**
	 * Set only between startZooming and stopZooming; dispatchDraw scales while it is set.
	 */
	private boolean zooming;
	/**
	 * Once set, it stays true for the rest of the gesture, and it is reset on each ACTION_DOWN.
	 */
	private boolean dragging;
	private float zoomingScale = 1f;
	private float pivotX, pivotY;
	/**
	 * Last finger position, from which scroll deltas and the slop test are measured.
	 */
	private float lastX, lastY;

	public ZoomableScrollView(Context context, PdfViewerController controller)
	{
		super(context);
		this.controller = controller;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * One finger drags the content.
	 */
	public void handleOnTouchEvent(MotionEvent e)
	{
		if (canScroll && e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1)
		{
			// The content follows the finger: a move 10 pixels right gives scrollBy(-10, 0). The
			// stored position below is updated on every event, including moves that do not scroll.
			scrollBy(Math.round(lastX - e.getX()), Math.round(lastY - e.getY()));
		}
		lastX = e.getX();
		lastY = e.getY();
	}

	/**
	 * A drag that starts on a page is taken from the page once it passes the touch slop, unless the
	 * touch handler needs the moves (drawing, moving a component, pinching) or, outside the pager, it
	 * is mostly sideways with nothing to scroll sideways, so the page gets the whole swipe.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The down point is stored here because onTouchEvent only sees the gesture after it has
		// been intercepted.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			dragging = false;
			lastX = ev.getX();
			lastY = ev.getY();
		}
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canScroll && ev.getPointerCount() == 1 && !controller.getTouchHandler().dontIntercept(ev, this)
				&& (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
				&& (Math.abs(ev.getX() - lastX) <= Math.abs(ev.getY() - lastY) || getChildAt(0).getWidth() > getWidth() || controller.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE))
		{
			// From now on the children receive a cancel and this view's onTouchEvent gets the
			// moves. The first scroll is measured from the down point, so the slop distance is
			// scrolled too.
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dragging)
		{
			handleOnTouchEvent(ev);
		}
		return dragging;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// This view takes whatever size its parent offers.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Each child gets exactly its layout params' width and height. MATCH_PARENT and
			// WRAP_CONTENT are negative, so they become 0.
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(lp.width, 0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(lp.height, 0), MeasureSpec.EXACTLY));
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		if (shouldClamp && getChildCount() > 0)
		{
			LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
			// Example: a 1000-wide child in a 400-wide view allows x from 0 to 600. A narrower
			// child gives a negative upper bound, which the max turns into 0. scrollBy also ends
			// up here.
			x = Math.max(0, Math.min(x, lp.width - getWidth()));
			y = Math.max(0, Math.min(y, lp.height - getHeight()));
		}
		super.scrollTo(x, y);
	}

	public void scrollToOnZoom(int x, int y)
	{
		// Uses the same clamping as any other scroll while shouldClamp is set.
		scrollTo(x, y);
	}

	public void setShouldClamp(boolean shouldClamp)
	{
		this.shouldClamp = shouldClamp;
	}

	public void setCanScroll(boolean canScroll)
	{
		this.canScroll = canScroll;
	}

	public void startZooming(float x, float y)
	{
		zooming = true;
		pivotX = x;
		pivotY = y;
		// Every preview starts unscaled, whatever scale the last one ended at.
		zoomingScale = 1f;
	}

	public void setZoomingScale(float scale)
	{
		zoomingScale = scale;
		invalidate();
	}

	public float getZoomingScale()
	{
		return zoomingScale;
	}

	public void stopZooming()
	{
		zooming = false;
		invalidate();
	}

	public boolean isZooming()
	{
		return zooming;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (zooming)
		{
			canvas.save();
			// The canvas is already shifted by the scroll offset, so the on-screen pivot lies at
			// scroll plus pivot in content coordinates. Only the drawing is scaled, not the layout
			// or touch coordinates.
			canvas.scale(zoomingScale, zoomingScale, getScrollX() + pivotX, getScrollY() + pivotY);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
		else
		{
			super.dispatchDraw(canvas);
		}
	}
}
