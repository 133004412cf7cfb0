/*
 * Shows document pages in a horizontally paging ViewPager. The constructor first builds the pager
 * and adds it to the viewer, then creates a PagerListener and registers it on the pager, so the
 * pager must exist before the listener is attached. The background colour depends on whether the
 * controller is in full screen, and it is applied to both the pager and the viewer; refreshColors
 * applies it again after that state changes. The inner InterceptingPager stops the pager from
 * taking a gesture while a document is open and an annotation is selected, a zoom is running or a
 * drawing tool is set.
 */
package com.solvalio.viewer.controller;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class PagedViewLayer extends ViewLayerBase
{	
	private ViewPager pager;

	public PagedViewLayer(PdfViewerController viewController, QPDFViewerView.VIEW_MODE viewMode)
	{
		super(viewController, viewMode);
		// Both calls must come before the next line: createPager assigns pager and createListener
		// assigns pagerListener, and both are read there.
		createPager();
		createListener();
		pager.setOnPageChangeListener(pagerListener);
	}	
	
	@Override
	protected void createPager()
	{		
		int color = controller.isFullScreen() ? FULL_SCREEN_BACKGROUND : DEFAULT_BACKGROUND;
		
		pager = new InterceptingPager(controller.viewer.getContext());
		pager.setBackgroundColor(color);
		pager.setAlwaysDrawnWithCacheEnabled(false);
		pager.setAnimationCacheEnabled(false);
		pager.setPageMargin(ViewUtils.dpToPx(3, controller.viewer.getContext()));
		
		controller.viewer.setBackgroundColor(color);
		
		controller.viewer.addView(pager);
	}
	
	@Override
	public void refreshColors()
	{
		int color = controller.isFullScreen() ? FULL_SCREEN_BACKGROUND : DEFAULT_BACKGROUND;
	
		pager.setBackgroundColor(color);
		controller.viewer.setBackgroundColor(color);
	}

	
	public ViewPager getPager()
	{
		return pager;
	}
	
	@Override
	protected void createListener() 
	{
		pagerListener = new PagerListener(this);
	}


	/**
	 * Returning false from onInterceptTouchEvent leaves the gesture with the child views, so the
	 * page does not flip while they use it.
	 */
	class InterceptingPager extends ViewPager
	{

		public InterceptingPager(Context context)
		{
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			boolean intercept = false;
			// While a document is open, keep touches from the pager when an annotation is selected, zooming or drawing
			if (controller.getDocument() != null)
			{
				Vector selectedAnnots = controller.viewer.getSelectedAnnotation();
				// While an annotation is selected, a touch inside its screen rectangle is kept
				// from the pager. Any move is kept from it too, so dragging outside the rectangle
				// does not change the page.
				if (selectedAnnots.size() > 0)
				{
					RectF rect = ((AnnotComponent)selectedAnnots.get(0)).getScreenLocation();
					if(rect.contains((int) ev.getX(), (int) ev.getY()))
					{// Don't scroll page when selecting a annotation component.
						intercept = true;
					}
					else if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
						intercept = true;
				}
				
				if ( controller.isZooming())
					intercept = true;
				
				// so touch events are not intercepted during drawing
				if (controller.getDrawingTool() != null)
					intercept = true;
			}
			
			if ( intercept )
				return false;
			else
				try {
					return super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
					return false;
				}
		}
	}

	
}
