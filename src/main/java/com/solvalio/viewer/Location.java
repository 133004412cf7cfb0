/*
 * The two toolbar positions; QPDFViewerView.getToolbarLocation always returns TOP.
 */
package com.solvalio.viewer;

/**
 * Where the viewer's toolbar sits inside the view.
 */
public enum Location
{
	TOP, LEFT
}
