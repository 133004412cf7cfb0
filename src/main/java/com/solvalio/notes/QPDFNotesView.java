package com.solvalio.notes;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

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
		View tool = controller.getDrawingTool();
		controller.getTouchHandler().clearDrawingTool();
		if (tool != null && tool.getParent() != null)
		{
			((ViewGroup) tool.getParent()).removeView(tool);
		}
	}
}
