/*
 * Routes raw touches on page views and layouts into down, move, pointer-down and up handlers, then
 * hands every event to a GestureDetector whose callbacks handle taps, double taps and long
 * presses. Each gesture callback first forwards to an optional OnGestureListenerExt.
 * m_LastTouchedView is set on a down and read by the later gesture callbacks, and a set drawing
 * tool takes priority over annotations and zoom. A pinch runs in a fixed order: startZoom on the
 * second finger records the midpoint, moveZoom sets the scale from the ratio of finger distances,
 * and finishZoom on lift clamps the zoom and scrolls so the midpoint stays in place. Widget
 * scripts run off the UI thread, and the resulting actions run afterwards.
 */
package com.solvalio.viewer.controller;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.NoteAnnotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.controller.NotesController;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.fields.WidgetComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.TouchPoints;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.listeners.OnGestureListenerExt;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.scroll.ZoomableScrollView;

import java.util.List;
import java.util.Vector;

public class PdfTouchHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener
{
	protected GestureDetector m_GestureScanner;
	protected PdfViewerController m_Handler;
	/**
	 * Target of the current gesture. actionDown sets it, and selectAnnot and onLongPress replace
	 * it with the component returned by selectAnnotation.
	 */
	protected View m_LastTouchedView = null;
	/**
	 * When true, onSingleTapConfirmed does not toggle the toolbar. Only a down on a page view
	 * outside the drawing tool paths resets it to false.
	 */
	protected boolean m_DontShowHideToolbar = false;
	/**
	 * Set when a down lands on an annotation other than the selected one. The next move then
	 * clears the selection, and an up resets it.
	 */
	private boolean selectionChanged = false;
	private AnnotDrawingTool drawingTool = null;

	// zoom variables
	protected static final int NORMAL = 0;
	protected static final int ZOOM = 1;
	protected static final int IGNORE = 2;
	/**
	 * Only NORMAL forwards events to the scroll view. finishZoom sets IGNORE, which lasts until a
	 * down on a layout or page view sets NORMAL again, so the leftover finger neither scrolls nor
	 * zooms.
	 */
	protected int m_Mode = NORMAL;

	protected float m_StartDistance;
	/**
	 * m_MidP holds the pinch midpoint in the zoomed view's coordinates, and m_ScreenP holds the
	 * same point in scroll-view screen coordinates. finishZoom reads both.
	 */
	protected PointF m_MidP = new PointF();
	protected PointF m_ScreenP = new PointF();
	protected View m_ZoomView = null;

	/**
	 * Minimum horizontal travel in pixels between down and up for the gesture to count as a swipe.
	 */
	static final int MIN_DISTANCE = 100;
	private float swipeStartX = 0f;
	private boolean swiping = false;
	private boolean touchEnabled = true;
	protected boolean m_IsTwoFingerTap;
	private OnGestureListenerExt gestureListener;

	public PdfTouchHandler(PdfViewerController handler)
	{
		m_Handler = handler;

		m_GestureScanner = new GestureDetector(this);
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	public boolean onTouch(View view, MotionEvent e)
	{
		// While disabled, every event is consumed and nothing is processed, not even by the
		// GestureDetector.
		if (!touchEnabled)
			return true;

		switch (e.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		{
			actionDown(view, e);
			m_IsTwoFingerTap = e.getPointerCount() > 1;
			break;
		}

		case MotionEvent.ACTION_UP:
		// Lifting one finger of a pinch also goes to actionUp, so the zoom finishes as soon as
		// either finger lifts.
		case MotionEvent.ACTION_POINTER_UP:
		{
			actionUp(view, e);
			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			actionMove(view, e);
			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN:
		{
			actionPointerDown(view, e);
			m_IsTwoFingerTap = e.getPointerCount() > 1;
			break;
		}

		}

		// pass event to ZoomableScrollView
		if (view == m_Handler.getView())
		{
			// Only NORMAL mode lets the scroll view scroll. During a pinch (ZOOM) and after it
			// (IGNORE), the scroll view gets nothing.
			if (m_Mode == NORMAL)
			{
				ZoomableScrollView zsv = m_Handler.getScrollLayout().getCurrScrollView();
				if (zsv != null)
					zsv.handleOnTouchEvent(e);
			}
		}

		// The detector receives every event whatever the mode, and its result becomes the result
		// of onTouch.
		return m_GestureScanner.onTouchEvent(e);
	}

	protected void actionUp(View view, MotionEvent e)
	{
		selectionChanged = false;
		
		if (drawingTool != null && drawingTool.getPageView() != null)
			drawingTool.released(e);
		if (m_LastTouchedView instanceof AnnotComponentMovable)
			((AnnotComponentMovable)m_LastTouchedView).released(e);
		if (m_Mode == ZOOM)
		{
			finishZoom();
		}
		
		if (swiping)
		{
			// dx is the start x minus the end x. For example, down at 400 and up at 250 gives dx
			// 150, which is over 100, so it is a right-to-left swipe. A dx of exactly ±100
			// triggers nothing.
			float dx = swipeStartX - e.getX();
			if (Math.abs(dx) > MIN_DISTANCE)
			{
				if (dx < 0)
				{
					m_Handler.getViewer().onLeftToRightSwipe();
				}
				if (dx > 0)
				{
					m_Handler.getViewer().onRightToLeftSwipe();
				}
			}
		}
		swiping = false;
		
		// run the actions of a widget annotation under the touch point
		if (view instanceof PDFPageView)
		{
			// A lift on a page view runs the mouse-up handling of any annotation under the finger.
			final BaseAnnotation annot = (BaseAnnotation)annotAtLocation(((PDFPageView)view).getPage(), e.getX(), e.getY());
			if (annot != null)
				runAnnotPreparation(annot);
		}
	}

	private void runAnnotPreparation(final BaseAnnotation annot)
	{
		// The mouse-up and mouse-exit scripts run on a background thread, and onPostExecute then
		// runs the actions on the UI thread, so handleActions always runs after the scripts.
		AsyncTask<Object, Object, Object> t = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params)
			{
				WidgetAnnotation widget = (WidgetAnnotation)annot;
				widget.runMouseUpScripts(false, false);
				widget.runMouseExitedScripts(false, false);
				
				return null;
			}
			
			protected void onPostExecute(Object result) 
			{
				runAnnotActions(annot);
			}
			
		};
		
		// Only a WidgetAnnotation starts the task, so other annotations get no action here. An
		// exception from execute is dropped.
		if (annot instanceof WidgetAnnotation)
			try
			{
				t.execute();
			}
			catch (Exception e) { }
	}

	private void runAnnotActions(BaseAnnotation annot)
	{
		try
		{
			// Only one source runs: the annotation's own action list, otherwise its mouse-up
			// trigger actions, otherwise its mouse-down trigger actions.
			List actions = annot.getActions(annot.getPage());
			if (actions != null)
				m_Handler.getViewer().handleActions(actions);
			else if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseUpActions() != null)
				m_Handler.getViewer().handleActions(annot.getTriggerActions().getMouseUpActions());
			else if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseDownActions() != null)
				m_Handler.getViewer().handleActions(annot.getTriggerActions().getMouseDownActions());
		}
		catch (PDFException e)
		{
    		ViewUtils.handleException(m_Handler.getActivity(), e);
		}
	}

	private void refreshWidget(final WidgetAnnotation widget)
	{
		// Each press starts a new thread that runs the entered, down and focus scripts in that
		// order. Nothing waits for it to finish.
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				widget.runMouseEnteredScripts(false, false);
				widget.runMouseDownScripts(false, false);
				widget.runFocusScripts();
			}
		}).start();
	}

	View mView;
	protected void actionDown(View view, MotionEvent e)
	{
		//Also check if the onblur event should be called
		WidgetAnnotation widget = m_LastTouchedView instanceof WidgetComponent ? ((WidgetComponent)m_LastTouchedView).getWidget() : null;

		mView = view;
		// The first branch handles a drawing tool already bound to a page. The next handles a tool
		// not yet started, then plain layouts, then hit-testing on a page view, and last a widget
		// component touched directly.
		if (drawingTool != null && drawingTool.getPageView() != null)
		{
			if (view instanceof PDFPageView)
			{
				// An ink tool started on a different page is stopped instead of receiving this
				// press.
				if (drawingTool instanceof InkDrawingTool && drawingTool.getPageView() != view)
					((InkDrawingTool)drawingTool).stopTool();
				else
				{
					drawingTool.pressed(e);
					m_LastTouchedView = drawingTool;
				}
			}
			else if (drawingTool instanceof InkDrawingTool)
				((InkDrawingTool)drawingTool).stopTool();
		}
		else if (drawingTool != null && view instanceof PDFPageView)
		{
			m_Handler.getViewer().clearAnnotationSelection();
			drawingTool.startDrawing(new PointF(e.getX(), e.getY()), (PDFPageView)view);
			// The tool view joins the current scroll wrapper. m_LastTouchedView is cleared so that
			// tap callbacks do not act on an annotation.
			m_Handler.getScrollLayout().getCurrScrollWrapper().addView(drawingTool);
			m_DontShowHideToolbar = true;
			m_LastTouchedView = null;
		}
		else if (view instanceof FrameLayout || view instanceof LinearLayout || view instanceof RelativeLayout)
		{
			m_LastTouchedView = view;
			m_Mode = NORMAL;
		}
		else if (view instanceof PDFPageView)
		{
			// clear flag
			m_DontShowHideToolbar = false;

			m_Mode = NORMAL;

			m_LastTouchedView = null;

			// check the selected annotation component first
			AnnotComponent compt = annotCompAtLocation((PDFPageView)view, e.getX(), e.getY());
			if (compt != null)
			{
				m_LastTouchedView = compt;

				if (compt instanceof WidgetComponent)
					refreshWidget(((WidgetComponent)compt).getWidget());
			}

			// otherwise look for an annotation on the page
			if (m_LastTouchedView == null)
			{
				m_LastTouchedView = view;
				Annotation annot = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), e.getX(), e.getY());
				if (annot == null)
					m_DontShowHideToolbar = m_Handler.getViewer().clearAnnotationSelection();
				else 
				{
					Vector selAnnots = m_Handler.getViewer().getSelectedAnnotation();
					if (selAnnots.size() > 0 && ((AnnotComponent) selAnnots.get(0)).getAnnot() != annot)
						selectionChanged = true;
					
					if (annot instanceof WidgetAnnotation)
						refreshWidget((WidgetAnnotation)annot);
				}
			}

			// tell view that we have been touched
			if (m_LastTouchedView instanceof AnnotComponentMovable)
				((AnnotComponentMovable)m_LastTouchedView).pressed(e);
			else
			{
				swiping = true;
				swipeStartX = e.getX();
			}
		}
		else if (view instanceof WidgetComponent)
		{
			refreshWidget(((WidgetComponent)view).getWidget());
		}

		// Blur runs when a widget was previously touched and this down did not land on that same
		// widget's component.
		if (widget != null && !(m_LastTouchedView instanceof WidgetComponent && ((WidgetComponent) m_LastTouchedView).getWidget() == widget))
			widget.runBlurScripts();
	}

	protected boolean actionMove(View view, MotionEvent e)
	{
		if (selectionChanged)
		{
			m_Handler.getViewer().clearAnnotationSelection();
			selectionChanged = false;
		}
		
		// Moves go first to an active drawing tool, then to the first selected component if it is
		// movable, then to a running pinch. False means none of them took the move, but onTouch
		// ignores that value.
		if (drawingTool != null && drawingTool.getPageView() != null)
			drawingTool.dragged(e);
		else if (m_Handler.getToolbarManager().getSelectedComponents().size() > 0)
		{
			AnnotComponent compt = (AnnotComponent)m_Handler.getToolbarManager().getSelectedComponents().get(0);
			if (compt instanceof AnnotComponentMovable)
				((AnnotComponentMovable)compt).dragged(e);
		}
		else if (m_Mode == ZOOM)
			moveZoom(e);
		else
			return false;
		
		return true;
	}

	protected void finishZoom()
	{
		// leave zoom mode; zoom moves are ignored until a new zoom starts
		m_Mode = IGNORE;

		// finish zoom
		m_Handler.getScrollLayout().getCurrScrollView().stopZooming();

		// get scale
		float scale = m_Handler.getScrollLayout().getCurrScrollView().getZoomingScale();
		// The new zoom is the current zoom times the pinch scale. For example, zoom 1, pinch 0.5
		// and minimum 0.75 clamp to 0.75, and the scale becomes 0.75.
		float totalZoom = m_Handler.getZoom() * scale;
		if (totalZoom < m_Handler.getScrollLayout().getMinimumScale())
		{
			// you can't zoom beyond minimum limit
			totalZoom = m_Handler.getScrollLayout().getMinimumScale();
			scale = totalZoom / m_Handler.getZoom();
		}
		// After either clamp, scale is recomputed so the scroll math matches. For example,
		// zoom 2, pinch 3 and maximum 4 give scale 2.
		if (m_Handler.getScrollLayout().getMaximumScale() != -1 && totalZoom > m_Handler.getScrollLayout().getMaximumScale())
		{
			// you can't zoom beyond maximum limit
			totalZoom = m_Handler.getScrollLayout().getMaximumScale();
			scale = totalZoom / m_Handler.getZoom();
		}

		// A scale of exactly 1 leaves the zoom and scroll as they are.
		if (scale != 1)
		{
			// zoom the PDF to the new scale
			m_Handler.zoomTo(totalZoom, null);

			// layout the scrolling layer
			m_Handler.getScrollLayout().validate();

			int scrollX, scrollY;

			// keep the zoom center at the same screen position
			if (m_Handler.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE)
			{
				// Scaling the page-local midpoint and subtracting its screen position keeps it
				// under the fingers. For example, midpoint x 100, scale 2 and screen x 150 give
				// scrollX 50.
				scrollX = Math.round(m_MidP.x * scale - m_ScreenP.x);
				scrollY = Math.round(m_MidP.y * scale - m_ScreenP.y);
			}
			else
			{
				// In other modes, the zoomed view's offset inside the scroll wrapper is added, and
				// the wrapper's own offset is removed.
				scrollX = Math.round(-m_Handler.getScrollLayout().getCurrScrollWrapper().getLeft() + m_ZoomView.getLeft() + m_MidP.x * scale - m_ScreenP.x);
				scrollY = Math.round(-m_Handler.getScrollLayout().getCurrScrollWrapper().getTop() + m_ZoomView.getTop() + m_MidP.y * scale - m_ScreenP.y);
			}

			m_Handler.getScrollLayout().getCurrScrollView().scrollTo(scrollX, scrollY);
		}

		// clear m_ZoomView
		m_ZoomView = null;
	}

	protected void actionPointerDown(View view, MotionEvent e)
	{
		if (drawingTool == null) // disable zooming while creating an annotation
			if (view instanceof PDFPageView || view instanceof LinearLayout || view instanceof FrameLayout)
				startZoom(view, e);
	}

	protected void startZoom(View view, MotionEvent e)
	{
		//clear annotation selection before zoom
		m_Handler.getViewer().clearAnnotationSelection();
		
		TouchPoints touchPoints = TouchPoints.fromEvent(e);

		// check that these two points are at least 10px apart
		m_StartDistance = distance(touchPoints);
		// A pinch starting with fingers 10px or less apart leaves the mode unchanged, so its moves
		// are not treated as zoom.
		if (m_StartDistance > 10)
		{
			m_Mode = ZOOM;

			// coordinates of the two touch points
			float x1 = touchPoints.getX(1);
			// Pointer 1 goes into x1/y1 and pointer 0 into x2/y2; the midpoint is the same either
			// way.
			float x2 = touchPoints.getX(0);
			float y1 = touchPoints.getY(1);
			float y2 = touchPoints.getY(0);

			// store touched view assuming that it is the correct view
			m_ZoomView = view;

			// current zoomable scroll view
			ZoomableScrollView zsv = m_Handler.getScrollLayout().getCurrScrollView();

			// if current zoom is less than fit zoom then center the zoom point in the scroll layout
			if (m_Handler.getZoom() < m_Handler.getFitZoom())
			{
				// center x
				x1 = x2 = m_Handler.getScrollLayout().getCurrScrollWrapper().getWidth() / 2;

				// center y is a little bit more elaborate...
				if (m_LastTouchedView == m_Handler.getView())
				{
					// Picks the first page whose bottom lies below the touch offset by scrollY. If
					// none does, m_ZoomView stays the touched view.
					for (int i = 0; i < m_Handler.getScrollLayout().getPageCount(); i++)
					{
						// offset touch points by zsv.getScrollY
						float offsetY = y2 + zsv.getScrollY();

						// iterate through views
						PDFPageView pv = m_Handler.getScrollLayout().getPageView(i);
						if (pv.getBottom() > offsetY)
						{
							// set m_ZoomView to the first pv to get to 'bottom'
							m_ZoomView = pv;

							// stop
							break;
						}
					}

					// set touch-y to be relative to (0,0) of m_ZoomView (instead of horizontal layout)
					y2 = y2 + zsv.getScrollY() - m_ZoomView.getTop();
					y1 = y1 + zsv.getScrollY() - m_ZoomView.getTop();
				}
			}

			// calculate midpoint of pair
			m_MidP.x = (x1 + x2) / 2;
			m_MidP.y = (y1 + y2) / 2;

			// store starting distance
			m_StartDistance = distance(touchPoints);

			// store screen coordinates so that we can
			// refer to it in finishZoom method
			m_ScreenP.x = m_MidP.x + view.getLeft() - zsv.getScrollX();
			m_ScreenP.y = m_MidP.y + m_ZoomView.getTop() - zsv.getScrollY();

			// start zooming around the midpoint
			zsv.startZooming(m_ScreenP.x, m_ScreenP.y);

			// begin at scale 1
			zsv.setZoomingScale(1);
		}
	}

	protected void moveZoom(MotionEvent e)
	{
		// calculate the new zooming scale
		TouchPoints touchPoints = TouchPoints.fromEvent(e);
		float distance = distance(touchPoints);
		// A current distance of 10px or less is ignored, which also keeps the scale from
		// collapsing towards zero.
		if (distance > 10)
		{
			zoomTo(distance / m_StartDistance);
		}
	}

	protected void zoomTo(float scale)
	{
		m_Handler.getScrollLayout().getCurrScrollView().setZoomingScale(scale);
	}

	protected float distance(TouchPoints touchPoints)
	{
		// Straight-line distance between the first two pointers.
		float x = touchPoints.getX(0) - touchPoints.getX(1);
		float y = touchPoints.getY(0) - touchPoints.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onDown(e);
		
		// allow scrolling
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (gestureListener != null)
			gestureListener.onFling(e1, e2, velocityX, velocityY);
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onLongPress(e);
		
		// While a drawing tool is set, a long press does nothing beyond the listener call.
		if (drawingTool != null)
			return;
		
		if (m_LastTouchedView instanceof AnnotComponentHideable)
		{
			// The cast assumes the viewer is a NotesController, and the dialog is shown only if
			// one was created.
			Dialog dialog = ((NotesController)m_Handler.getViewer()).initAnnotContextDialog((AnnotComponent)m_LastTouchedView);
			if (dialog != null)
				dialog.show();
		}
		else if (m_LastTouchedView instanceof PDFPageView)
		{
			Annotation annot = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null)
			{
				// m_LastTouchedView becomes the component returned by selectAnnotation. Widgets
				// and links get a single tap, and other components get a press.
				m_LastTouchedView = m_Handler.getViewer().selectAnnotation((BaseAnnotation)annot, ((PDFPageView)m_LastTouchedView).getPage().getPageIndex());

				if ((m_LastTouchedView instanceof WidgetComponent || m_LastTouchedView instanceof LinkComponent))
					((AnnotComponent)m_LastTouchedView).singleTap(e);
				else if (m_LastTouchedView instanceof AnnotComponent)
					((AnnotComponent)m_LastTouchedView).pressed(e);
			}
			else if (m_Handler.getViewer() instanceof NotesController)
			{
				// A long press on an empty page spot opens the page context menu, with paste
				// disabled when nothing can be pasted.
				PageContextMenuDialog cmDialog = (PageContextMenuDialog)((NotesController)m_Handler.getViewer()).initPageContextDialog((PDFPageView)m_LastTouchedView, new PointF(e.getX(), e.getY()));
				if (!m_Handler.canPasteAnnotation())
					cmDialog.getTvPaste().setEnabled(false);
		
				cmDialog.show();
			}
		}
	}

	public void clearDrawingTool()
	{
		// An ink tool is stopped before it is dropped. setDrawingTool does not do this for the
		// tool it replaces.
		if (drawingTool instanceof InkDrawingTool)
			((InkDrawingTool)drawingTool).stopTool();
		
		drawingTool = null;
	}

	public View getLastTouchedView()
	{
		return m_LastTouchedView;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (gestureListener != null)
			gestureListener.onScroll(e1, e2, distanceX, distanceY);
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onSingleTapUp(e);
	
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onDoubleTap(e);
		
		// A drawing tool comes first, then an annotation component. On a layout or page, the
		// double tap toggles zoom at the touch point.
		if (drawingTool != null)
		{
			drawingTool.doubleTap(e);
		}
		else if (m_LastTouchedView instanceof AnnotComponent)
		{
			((AnnotComponent)m_LastTouchedView).doubleTap(e);
		}
		else
		{
			if (m_LastTouchedView instanceof LinearLayout || m_LastTouchedView instanceof PDFPageView)
			{
				// zoom to the touch point
				ZoomableScrollView zsv = m_Handler.getScrollLayout().getCurrScrollView();
				// Adds the view's offset and subtracts the scroll to turn the view-local point
				// into scroll-view coordinates.
				zoom(new PointF(e.getX() + m_LastTouchedView.getLeft() - zsv.getScrollX(), e.getY() + m_LastTouchedView.getTop() - zsv.getScrollY()));
			}
		}
		
		return true;
	}

	protected void zoom(PointF touchPoint)
	{
		m_Handler.zoomToggleAt(touchPoint);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onDoubleTapEvent(e);
		
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (gestureListener != null)
			gestureListener.onSingleTapConfirmed(e);
		
		if (m_LastTouchedView instanceof AnnotComponent)
		{
			((AnnotComponent)m_LastTouchedView).singleTap(e);
			m_DontShowHideToolbar = true;
		}
		else if (m_LastTouchedView instanceof PDFPageView)
		{
			// A tap on a page view selects the annotation under the finger, which also suppresses
			// the toolbar toggle.
			final Annotation annot = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null)
				selectAnnot(annot, e);
		}
		
		if (!m_DontShowHideToolbar)
		{
			showHide();
		}
		
		return true;
	}

	protected void selectAnnot(Annotation annot, MotionEvent e)
	{
		// selectAnnotation may return null, in which case nothing runs, but the toolbar toggle is
		// still suppressed. Non-widgets run their actions here, and widgets get a single tap.
		m_LastTouchedView = m_Handler.getViewer().selectAnnotation((BaseAnnotation)annot, ((PDFPageView)m_LastTouchedView).getPage().getPageIndex());
		if (m_LastTouchedView != null)
		{
			if (!(annot instanceof WidgetAnnotation))
				runAnnotActions((BaseAnnotation)annot);
			else
				((AnnotComponent)m_LastTouchedView).singleTap(e);
		}
		
		m_DontShowHideToolbar = true;
	}

	protected void showHide()
	{
		m_Handler.getViewer().showHideToolbar();
	}

	/**
	 * Tests only the first selected component, and only on this page. The location is made
	 * page-local, and the point is truncated to int.
	 */
	protected AnnotComponent annotCompAtLocation(PDFPageView pdfPageView, float x, float y)
	{
		AnnotComponent compRet = null;
		
		if (m_Handler.getToolbarManager().getSelectedComponents().size() > 0)
		{
			AnnotComponent compt = (AnnotComponent)m_Handler.getToolbarManager().getSelectedComponents().get(0);
			if (compt.getPageView() == pdfPageView)
			{
				RectF rect = compt.getScreenLocation();
				// The screen rectangle is shifted into the page view's coordinates, because x and
				// y are relative to the page view.
				rect.offset(-pdfPageView.getLeft(), -pdfPageView.getTop());
				if (rect.contains((int)x, (int)y))
					compRet = compt;
			}
		}
		
		return compRet;
	}

	protected Annotation annotAtLocation(PDFPage page, float x, float y)
	{
		Annotation annotRet = null;
		
		// x and y are divided out of the zoom by multiplying by the inverse zoom, then converted
		// to PDF space for intersectsAnnot. The note fallback instead compares the raw screen x
		// and y with each note's rectangle converted to screen space.
		float inverseZoom = m_Handler.getInverseZoom();
		PointF screenP = new PointF(inverseZoom * x, inverseZoom * y);
		PointF pdfP = page.convPoint(screenP.x, screenP.y);
		try
		{
			annotRet = page.intersectsAnnot(pdfP.x, pdfP.y);
			if (annotRet == null)
			{
				for (Annotation annot : page.getAnnotations())
				{
					if (annot instanceof NoteAnnotation)
					{
						RectF rect = new RectF(annot.getRectangle());
						ViewUtils.pdfToScreenRect(rect, page, m_Handler.getViewer(), 5);
						if (rect.contains(x, y))
							return annot;
					}
				}
			}
		}
		catch(PDFException pdfExcp)
		{
			// A PDFException is reported through handleException, and the result found so far,
			// usually null, is returned.
			ViewUtils.handleException(m_Handler.getActivity(), pdfExcp);
		}
		
		return annotRet;
	}

	public boolean dontIntercept(MotionEvent e, View view)
	{
		// True means the caller should not take the event: any event while a drawing tool is set,
		// or a move while a movable component is selected or while the mode is ZOOM or IGNORE.
		boolean retVal = false;

		if (drawingTool != null)
		{
			retVal = true;
		}
		else if ((e.getAction() == MotionEvent.ACTION_MOVE))
		{
			if (m_Handler.getToolbarManager().getSelectedComponents().size() > 0 && m_Handler.getToolbarManager().getSelectedComponents().get(0) instanceof AnnotComponentMovable)
				retVal = true;
			else if (m_Mode == ZOOM || m_Mode == IGNORE) 
				retVal = true;
		}

		return retVal;
	}

	public void setDrawingTool(AnnotDrawingTool drawingTool)
	{
		this.drawingTool = drawingTool;
	}

	/**
	 * @return the drawingTool
	 */
	public AnnotDrawingTool getCurrentDrawingTool()
	{
		return drawingTool;
	}

	/**
	 * Enables or disables this TouchHandler
	 * @param active
	 */
	public void setActive(boolean active)
	{
		this.touchEnabled = active;
	}

	/**
	 * @return true if this TouchHandler is enabled
	 */
	public boolean isActive()
	{
		return this.touchEnabled;
	}

	/**
	 * Registers the OnGestureListenerExt to this PdfTouchHandler
	 * @param listener
	 */
	public void setOnGestureListener(OnGestureListenerExt listener)
	{
		gestureListener = listener;
	}
}
