/*
 * Builds and lays out the page views of the open document in one of two ways. loadDocument creates
 * a view per page, validate sizes and positions them from the zoom and the visible area and
 * records each page's offset, and goToPage scrolls to those offsets. In the continuous modes a
 * scroll listener maps the centre of the visible area back onto the offsets to track the current
 * page. In paged mode each page gets its own scroll view, and the pager shows these through a
 * lazily created adapter.
 */
package com.solvalio.viewer.controller;

import java.util.Vector;

import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.scroll.ZoomableScrollView;

/**
 * The page views of the open document and the scroll views that hold them: one scroll view for
 * the continuous layouts, one per page (a pager item each) for HORIZONTAL_SINGLE. Page views are
 * sized to the zoom and placed at computed offsets inside a wrapper layout, with GAP pixels
 * between them. Page numbers are one-based, page view indexes zero-based.
 */
public class ScrollLayout
{
	/**
	 * Pixel gap placed before the first page, between pages and after the last page.
	 */
	static final int GAP = 8;

	private final ViewLayerBase owner;
	private final PdfViewerController controller;
	private final Vector<PDFPageView> pageViews = new Vector<PDFPageView>();
	private final Vector<ZoomableScrollView> scrollViews = new Vector<ZoomableScrollView>();
	/**
	 * Per-page position of each page view inside its wrapper, filled by validate.
	 * updateCurrentPage and goToPage read it, so it must be rebuilt whenever pages change.
	 */
	private int[] offsetX = new int[0];
	private int[] offsetY = new int[0];
	/**
	 * One-based; it is 0 until a page has been set.
	 */
	private int currentPage;
	/**
	 * While true the scroll listener ignores scroll changes, so scrolls made by the code do not
	 * overwrite the page the caller chose.
	 */
	private boolean navigating;
	private float minimumScale = 0.25f;
	private float maximumScale = 8f;
	/**
	 * Created on first use, and only in paged mode.
	 */
	private PagerAdapter adapter;

	public ScrollLayout(ViewLayerBase owner)
	{
		this.owner = owner;
		this.controller = owner.controller;
		// In paged mode the list starts empty, and loadPageView adds one scroll view per page.
		if (!isPaged())
		{
			final ZoomableScrollView zsv = createScrollView();
			zsv.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				@Override
				public void onScrollChange(View v, int x, int y, int oldX, int oldY)
				{
					if (!navigating)
					{
						// Tracks the centre of the visible area along the scrolling direction, not
						// its top or left edge.
						updateCurrentPage(vertical() ? y + zsv.getHeight() / 2 : x + zsv.getWidth() / 2);
					}
				}
			});
			scrollViews.add(zsv);
		}
	}

	private boolean isPaged()
	{
		return owner.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE;
	}

	private boolean vertical()
	{
		// True for every mode except HORIZONTAL_CONTINUOUS, including HORIZONTAL_SINGLE.
		return owner.getViewMode() != QPDFViewerView.VIEW_MODE.HORIZONTAL_CONTINUOUS;
	}

	private ZoomableScrollView createScrollView()
	{
		ZoomableScrollView zsv = new ZoomableScrollView(controller.viewer.getContext(), controller);
		// This FrameLayout is the scroll view's only child; getCurrScrollWrapper and validate rely
		// on it being child 0.
		zsv.addView(new FrameLayout(controller.viewer.getContext()));
		return zsv;
	}

	/**
	 * The pager's items: the scroll view of each page.
	 */
	private PagerAdapter getAdapter()
	{
		// Casting owner to PagedViewLayer means this may run only in paged mode. Attaching the
		// adapter to the pager happens once, here.
		if (adapter == null)
		{
			adapter = new PagerAdapter()
			{
				@Override
				public int getCount()
				{
					return scrollViews.size();
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position)
				{
					container.addView(scrollViews.get(position));
					return scrollViews.get(position);
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object)
				{
					container.removeView((View) object);
				}

				@Override
				public int getItemPosition(Object object)
				{
					// Returning POSITION_NONE for a scroll view that was removed makes the pager
					// drop it; views still present report their current index.
					return scrollViews.indexOf(object) < 0 ? POSITION_NONE : scrollViews.indexOf(object);
				}

				@Override
				public boolean isViewFromObject(View view, Object object)
				{
					return view == object;
				}
			};
			((PagedViewLayer) owner).getPager().setAdapter(adapter);
		}
		return adapter;
	}

	public ZoomableScrollView getCurrScrollView()
	{
		if (isPaged())
		{
			// Page number 0 (nothing set yet) maps to the first item.
			int i = Math.max(0, currentPage - 1);
			// Null when there are no pages yet.
			return i < scrollViews.size() ? scrollViews.get(i) : null;
		}
		// Continuous modes always have exactly one scroll view.
		return scrollViews.get(0);
	}

	public ViewGroup getCurrScrollWrapper()
	{
		return (ViewGroup) getCurrScrollView().getChildAt(0);
	}

	public float getMinimumScale()
	{
		return minimumScale;
	}

	public float getMaximumScale()
	{
		return maximumScale;
	}

	public void setMinimumScale(float scale)
	{
		minimumScale = scale;
	}

	public void setMaximumScale(float scale)
	{
		maximumScale = scale;
	}

	public int getPageCount()
	{
		return pageViews.size();
	}

	public PDFPageView getPageView(int index)
	{
		return pageViews.get(index);
	}

	public int getCurrentPageNumber()
	{
		return currentPage;
	}

	/**
	 * Page change listeners are told when the number changes.
	 */
	public void setCurrentPageNumber(int pageNumber)
	{
		int old = currentPage;
		currentPage = pageNumber;
		if (old != pageNumber)
		{
			// Only the old number is passed; the new one is already stored when listeners are
			// told.
			controller.notifyPageChanged(old);
		}
	}

	/**
	 * The page at pos (along the scrolling direction) becomes the current page.
	 */
	private void updateCurrentPage(int pos)
	{
		// Counts the pages whose offset is at or before pos, which gives the one-based page
		// number. For example, with offsets {8, 816, 1624} and pos 1000 the loop stops at 2, so
		// page 2 becomes current.
		int[] offsets = vertical() ? offsetY : offsetX;
		int page = 0;
		while (page < offsets.length && offsets[page] <= pos)
		{
			page++;
		}
		// A result of 0 means pos is in the gap before the first page (or there are no pages), and
		// the current page is then kept.
		if (page > 0)
		{
			setCurrentPageNumber(page);
		}
	}

	/**
	 * A page view for every page of the controller's document, laid out at the top of page 1.
	 */
	void loadDocument()
	{
		// Existing views are removed first, so a reload never adds to stale pages.
		clearDoc();
		PDFDocument doc = controller.getDocument();
		// A null document leaves the layout empty.
		for (int i = 0; doc != null && i < doc.getPageCount(); i++)
		{
			loadPageView(i);
		}
		// validate must come before goToPage, because goToPage scrolls to the offsets that
		// validate computes.
		validate();
		goToPage(1);
	}

	public void loadPageView(int index)
	{
		PDFPageView pv = new PDFPageView(controller.viewer.getContext(), controller, controller.getDocument().getPage(index));
		pv.setOnTouchListener(controller.getTouchHandler());
		// Inserting at index moves the views of later pages up by one, which keeps pageViews in
		// page order.
		pageViews.add(index, pv);
		if (isPaged())
		{
			ZoomableScrollView zsv = createScrollView();
			((ViewGroup) zsv.getChildAt(0)).addView(pv);
			scrollViews.add(index, zsv);
			// Tells the pager its item count changed, so it picks up the new item.
			getAdapter().notifyDataSetChanged();
		}
		else
		{
			// All pages share the single wrapper, and validate's margins position them inside it.
			getCurrScrollWrapper().addView(pv);
		}
		controller.onPageViewCreated(pv);
	}

	public void pageViewDeleted(int index)
	{
		PDFPageView pv = pageViews.remove(index);
		((ViewGroup) pv.getParent()).removeView(pv);
		if (isPaged())
		{
			scrollViews.remove(index);
			getAdapter().notifyDataSetChanged();
		}
		controller.onPageViewDestroyed(pv);
		// Lays out the remaining pages again and rebuilds the offsets so later pages close the
		// gap.
		validate();
	}

	public void clearDoc()
	{
		for (PDFPageView pv : pageViews)
		{
			((ViewGroup) pv.getParent()).removeView(pv);
			controller.onPageViewDestroyed(pv);
		}
		pageViews.clear();
		if (isPaged())
		{
			scrollViews.clear();
			getAdapter().notifyDataSetChanged();
		}
		else
		{
			getCurrScrollWrapper().removeAllViews();
			// Resets the scroll, so the next document starts at its top left.
			getCurrScrollView().scrollTo(0, 0);
		}
		// Empty offsets make updateCurrentPage find no page until validate runs again.
		offsetX = offsetY = new int[0];
	}

	/**
	 * Sizes every page view to its page at the current zoom and places it: centred across the
	 * scrolling direction, one after another along it (in the pager each page sits alone, centred
	 * in its item). Selected components are placed again over their annotations.
	 */
	public void validate()
	{
		float zoom = controller.getZoom();
		int n = pageViews.size();
		int[] w = new int[n];
		int[] h = new int[n];
		// The sums start with GAP and each page adds its own size plus GAP. For example, three
		// pages 800 high give 8 + 3 × 808 = 2432.
		int maxW = 0, maxH = 0, sumW = GAP, sumH = GAP;
		for (int i = 0; i < n; i++)
		{
			PDFPage page = pageViews.get(i).getPage();
			// Display size in page units times the zoom, rounded to whole pixels.
			w[i] = Math.round(page.getDisplayWidth() * zoom);
			h[i] = Math.round(page.getDisplayHeight() * zoom);
			maxW = Math.max(maxW, w[i]);
			maxH = Math.max(maxH, h[i]);
			sumW += w[i] + GAP;
			sumH += h[i] + GAP;
		}
		// the area the pages are shown in: the viewer below its toolbar
		View area = isPaged() ? ((PagedViewLayer) owner).getPager() : scrollViews.get(0);
		// A view that has not been laid out yet reports 0 here, and the pages are then placed
		// without centring.
		int viewW = area.getWidth();
		int viewH = area.getHeight();
		offsetX = new int[n];
		offsetY = new int[n];
		int along = GAP;
		for (int i = 0; i < n; i++)
		{
			if (isPaged())
			{
				// Centres the page in its own item; a page larger than the view gets a margin of 0
				// and scrolls instead.
				offsetX[i] = Math.max(0, (viewW - w[i]) / 2);
				offsetY[i] = Math.max(0, (viewH - h[i]) / 2);
				// The wrapper is at least as large as the view, so the margins centre a small
				// page, and it grows to fit a large one.
				setSize(scrollViews.get(i).getChildAt(0), Math.max(w[i], viewW), Math.max(h[i], viewH), 0, 0);
			}
			else if (vertical())
			{
				// Centres across the wider of the widest page and the view. For example, with zoom
				// 1, a 600 wide page and a 1000 wide view, the margin is (1000 − 600) / 2 = 200,
				// and the next top is 8 + 800 + 8 = 816 for an 800 high page.
				offsetX[i] = Math.max(0, (Math.max(maxW, viewW) - w[i]) / 2);
				offsetY[i] = along;
				along += h[i] + GAP;
			}
			else
			{
				offsetX[i] = along;
				offsetY[i] = Math.max(0, (Math.max(maxH, viewH) - h[i]) / 2);
				along += w[i] + GAP;
			}
			setSize(pageViews.get(i), w[i], h[i], offsetX[i], offsetY[i]);
			// Drops tiles rendered at the old size.
			pageViews.get(i).clearTiles();
		}
		if (!isPaged())
		{
			// Sets the wrapper's extent: the summed page sizes along the scrolling direction, and
			// the widest page or the view across it.
			setSize(getCurrScrollWrapper(), vertical() ? Math.max(maxW, viewW) : sumW, vertical() ? sumH : Math.max(maxH, viewH), 0, 0);
		}
		if (controller.getToolbarManager() != null)
		{
			// Selected components are placed again because the pages under them may have moved or
			// changed size.
			for (Object comp : controller.getToolbarManager().getSelectedComponents())
			{
				((AnnotComponent) comp).updateLayout();
			}
		}
	}

	private static void setSize(View v, int w, int h, int left, int top)
	{
		// Margins position the view inside its FrameLayout wrapper.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		lp.leftMargin = left;
		lp.topMargin = top;
		v.setLayoutParams(lp);
	}

	public void goToPage(int pageNumber)
	{
		// Numbers outside 1..page count, which covers every number when there are no pages, do
		// nothing.
		if (pageNumber < 1 || pageNumber > pageViews.size())
		{
			return;
		}
		int i = pageNumber - 1;
		if (isPaged())
		{
			((PagedViewLayer) owner).getPager().setCurrentItem(i, false);
		}
		else
		{
			// Only the coordinate along the scrolling direction changes. Subtracting GAP keeps the
			// gap before the page visible.
			scrollTo(vertical() ? getCurrScrollView().getScrollX() : offsetX[i] - GAP, vertical() ? offsetY[i] - GAP : getCurrScrollView().getScrollY());
		}
		// The page is set after scrolling, because scrollTo keeps the listener from setting it.
		setCurrentPageNumber(pageNumber);
	}

	/**
	 * Shows the page with the point x, y (page space) at the top left; 0 or less keeps the page's
	 * edge on that axis.
	 */
	public void goToPage(int pageNumber, int x, int y)
	{
		// Switches the pager item and sets the current page first; the scroll below then refines
		// the position.
		goToPage(pageNumber);
		// Checked again because the call above returns silently for an invalid number.
		if (pageNumber < 1 || pageNumber > pageViews.size())
		{
			return;
		}
		int i = pageNumber - 1;
		// A rectangle with zero size maps a single point.
		RectF r = new RectF(x, y, x, y);
		ViewUtils.mapRect(r, pageViews.get(i).getPage(), controller.viewer);
		// r is relative to its page view, so the page's offset is added to get a position in the
		// wrapper.
		scrollTo(offsetX[i] + (x > 0 ? (int) r.left : 0), offsetY[i] + (y > 0 ? (int) r.top : 0));
	}

	/**
	 * Scrolls without changing the current page (the caller sets it).
	 */
	private void scrollTo(int x, int y)
	{
		navigating = true;
		getCurrScrollView().scrollTo(x, y);
		navigating = false;
	}
}
