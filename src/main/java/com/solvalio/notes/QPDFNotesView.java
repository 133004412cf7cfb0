/*
 * Adds annotation editing to the viewer by handing the context menus and the drawing tool to the
 * controller. annotChanged is the shared last step of every annotation edit: write the annotation
 * back, rebuild its appearance, mark the document modified, redraw the page and lay out the
 * component again.
 */
package com.solvalio.notes;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.notes.controller.NotesController;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The viewer with annotation editing: context menus for annotations and pages, and drawing tools.
 */
public class QPDFNotesView extends QPDFViewerView implements NotesController
{
	public QPDFNotesView(Activity activity, boolean editMode, VIEW_MODE viewMode)
	{
		super(activity, editMode, viewMode);
	}

	@Override
	public Dialog initAnnotContextDialog(AnnotComponent component)
	{
		return controller.createAnnotContextMenu(component);
	}

	@Override
	public Dialog initPageContextDialog(PDFPageView pageView, PointF point)
	{
		return controller.createPageContextMenu(pageView, point);
	}

	/**
	 * The tool's view leaves the screen and the touch handler forgets the tool.
	 */
	@Override
	public void clearDrawingTool()
	{
		// The tool view is read before the touch handler is told to drop it. The view is removed
		// only when it has a parent, so a tool that was never attached is skipped.
		View tool = controller.getDrawingTool();
		controller.getTouchHandler().clearDrawingTool();
		if (tool != null && tool.getParent() != null)
		{
			((ViewGroup) tool.getParent()).removeView(tool);
		}
	}

	/**
	 * The annotation of the component was edited: its points are written back to its dictionary
	 * and its appearance built again where its look changed, the document is marked modified, the
	 * page is drawn again and the component is placed over the annotation's new rectangle.
	 */
	public static void annotChanged(AnnotComponent component)
	{
		PDFPageView pageView = component.getPageView();
		BaseAnnotation annot = (BaseAnnotation) component.getAnnot();
		try
		{
			// A failure here is only logged; the appearance is still rebuilt and the page is still
			// redrawn.
			annot.loadExtra(null);
		}
		catch (PDFException e)
		{
			DebugFlags.logError(e);
		}
		annot.buildAppearance(pageView.getPage().getDocument(), false);
		pageView.getPage().getDocument().setIsDocumentModified(true);
		pageView.getController().updateDirtyRect(null, pageView);
		// The layout is updated only while the component is attached to a parent; the component is
		// invalidated either way.
		if (component.getParent() != null)
		{
			component.updateLayout();
		}
		component.invalidate();
	}
}
