/*
 * Callback that AnnotComponent.showNote uses instead of its default info display.
 */
package com.solvalio.viewer.views.annotcomps;

/**
 * Lets the app show a note's text its own way; the controller keeps it for the note components.
 */
public interface ShowNoteHook
{
	void showNote(AnnotComponent component);
}
