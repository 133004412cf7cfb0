/*
 * Receives document opens, saves and zoom changes from the controller.
 */
package com.solvalio.viewer.listeners;

/**
 * Told when the controller opens or saves a document or changes the zoom.
 */
public interface DocumentListener
{
	void zoomChanged(float newZoom);

	void documentOpened();

	void documentSaved(String path);
}
