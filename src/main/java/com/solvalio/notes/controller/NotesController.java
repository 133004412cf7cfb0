/*
 * The calls a viewer must answer to edit annotations: build the dialog for an annotation or for a
 * point on a page, and drop the current drawing tool.
 */
package com.solvalio.notes.controller;

import android.app.Dialog;
import android.graphics.PointF;

import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A viewer that edits annotations: it makes the context menus and drops the drawing tool.
 */
public interface NotesController
{
	Dialog initAnnotContextDialog(AnnotComponent component);

	Dialog initPageContextDialog(PDFPageView pageView, PointF point);

	void clearDrawingTool();
}
