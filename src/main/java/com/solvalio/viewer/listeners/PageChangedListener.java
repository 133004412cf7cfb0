/*
 * Receives page changes as an old and a new one-based number.
 */
package com.solvalio.viewer.listeners;

/**
 * Told when the current (one-based) page number of the viewer changes.
 */
public interface PageChangedListener
{
	void pageChanged(int oldPage, int newPage);
}
