/*
 * Keeps the selected annotation components as one shared list; ScrollLayout.validate reads it to
 * place them again after layout changes.
 */
package com.solvalio.viewer.controller;

import java.util.Vector;

/**
 * Holds the annotation components that are selected; the viewer's selection is this list.
 */
public class ToolbarManager
{
	/**
	 * An untyped list whose items are cast to AnnotComponent when read.
	 */
	private final Vector selectedComponents = new Vector();

	public ToolbarManager(PdfViewerController controller)
	{
	}

	/**
	 * Returns the list itself, so changes made by callers change the selection.
	 */
	public Vector getSelectedComponents()
	{
		return selectedComponents;
	}
}
