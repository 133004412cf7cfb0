/*
 * Builds the embeddable viewer. The constructor creates the controller, whose layout must already
 * sit at child 0, and then pins the toolbar above it. selectAnnotation keeps at most one component
 * selected: it is held in the toolbar manager's vector and shown over the page in the page view's
 * parent. selectAnnotation and clearAnnotationSelection keep that vector and the view tree in
 * step. Actions and swipes are passed on to the controller.
 */
package com.solvalio.viewer;

import java.util.List;
import java.util.Vector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The viewer an app embeds: it creates its PdfViewerController, shows the pages in the layout of
 * its view mode, holds the toolbar and the annotation selection, and hands annotation actions to
 * the controller.
 */
public class QPDFViewerView extends RelativeLayout
{
	public enum VIEW_MODE
	{
		VERTICAL_CONTINUOUS, HORIZONTAL_SINGLE, HORIZONTAL_CONTINUOUS
	}

	private final Activity activity;
	protected PdfViewerController controller;
	private View toolbar;

	public QPDFViewerView(Activity activity, boolean editMode, VIEW_MODE viewMode)
	{
		super(activity);
		this.activity = activity;
		controller = new PdfViewerController(this, editMode, viewMode);
		toolbar = controller.getToolSelectionController().getToolbar();
		// The generated id lets the pages be placed BELOW the toolbar within this RelativeLayout.
		toolbar.setId(generateViewId());
		// The pages (the layout's view, the only child so far) lie below the toolbar.
		RelativeLayout.LayoutParams pages = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pages.addRule(BELOW, toolbar.getId());
		getChildAt(0).setLayoutParams(pages);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		// The toolbar is added after the pages, so getChildAt(0) above still refers to the pages.
		addView(toolbar, lp);
	}

	public PdfViewerController getController()
	{
		return controller;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public View getToolbar()
	{
		return toolbar;
	}

	public Location getToolbarLocation()
	{
		return Location.TOP;
	}

	public void showHideToolbar()
	{
		// GONE rather than INVISIBLE releases the toolbar's space in the layout.
		toolbar.setVisibility(toolbar.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public PDFDocument getDocument()
	{
		return controller.getDocument();
	}

	public PDFPageView getPageView(PDFPage page)
	{
		return controller.getScrollLayout().getPageView(page.getPageIndex());
	}

	/**
	 * The selected annotation components (AnnotComponent).
	 */
	public Vector getSelectedAnnotation()
	{
		return controller.getToolbarManager().getSelectedComponents();
	}

	/**
	 * @return true when there was a selection to clear.
	 */
	public boolean clearAnnotationSelection()
	{
		// Each component is detached from whatever parent holds it before the vector is emptied;
		// components without a parent are skipped.
		Vector selected = getSelectedAnnotation();
		boolean had = selected.size() > 0;
		for (Object comp : selected)
		{
			ViewGroup parent = (ViewGroup) ((View) comp).getParent();
			if (parent != null)
			{
				parent.removeView((View) comp);
			}
		}
		selected.clear();
		return had;
	}

	/**
	 * Selects the annotation: its component is placed over it, in the wrapper of its page view.
	 *
	 * @return the component, or null when the annotation gets none.
	 */
	public View selectAnnotation(BaseAnnotation annot, int pageIndex)
	{
		// Clearing first removes any earlier component, so this method leaves at most one
		// selected.
		clearAnnotationSelection();
		PDFPageView pageView = controller.getScrollLayout().getPageView(pageIndex);
		AnnotComponent comp = controller.createAnnotComponent(annot, pageView);
		if (comp != null)
		{
			// updateLayout runs before the component joins the page view's parent, the container
			// that also holds the page.
			comp.updateLayout();
			((ViewGroup) pageView.getParent()).addView(comp);
			getSelectedAnnotation().add(comp);
		}
		// A null return means no component was created and nothing is selected, although any
		// earlier selection has already been cleared.
		return comp;
	}

	/**
	 * Runs the actions of the list in order; entries that are not actions are skipped.
	 */
	public void handleActions(List actions)
	{
		for (Object action : actions)
		{
			if (action instanceof Action)
			{
				controller.handleAction((Action) action);
			}
		}
	}

	/**
	 * A swipe to the right shows the previous page.
	 */
	public void onLeftToRightSwipe()
	{
		// Page numbers start at 1 here, so on page 1 the swipe is ignored; from page 3, for
		// example, the viewer goes to page 2.
		if (controller.getCurrentPageNumber() > 1)
		{
			controller.goToPage(controller.getCurrentPageNumber() - 1);
		}
	}

	/**
	 * A swipe to the left shows the next page.
	 */
	public void onRightToLeftSwipe()
	{
		// Without a document nothing happens, and on the last page, for example page 10 of 10, the
		// swipe is ignored.
		if (getDocument() != null && controller.getCurrentPageNumber() < getDocument().getPageCount())
		{
			controller.goToPage(controller.getCurrentPageNumber() + 1);
		}
	}
}
