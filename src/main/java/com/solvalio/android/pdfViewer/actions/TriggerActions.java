/*
 * Maps the trigger keys of an additional-actions dictionary to the list of actions for that
 * trigger. Lists are stored as given by put and returned unchanged. Each named getter looks up its
 * fixed key, so a trigger with no entry yields null.
 */
package com.solvalio.android.pdfViewer.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The actions of an additional-actions (/AA) dictionary, by trigger: U mouse up, D mouse down,
 * E entered, X exited, Fo focus, Bl blur, K keystroke, F format, V validate, C calculate.
 */
public class TriggerActions
{
	/**
	 * One list per trigger key; it is a Hashtable, so neither a key nor a list may be null.
	 */
	private Hashtable<String, Vector> actions = new Hashtable<String, Vector>();

	public void put(String key, Vector actionList)
	{
		// A second put for the same key replaces the earlier list rather than merging the two.
		actions.put(key, actionList);
	}

	/**
	 * @return The actions of the trigger, or null when it has none
	 */
	public Vector<Object> get(String key)
	{
		return actions.get(key);
	}

	public Vector<Object> getMouseUpActions()
	{
		return get("U"); //$NON-NLS-1$
	}

	public Vector<Object> getMouseDownActions()
	{
		return get("D"); //$NON-NLS-1$
	}

	public Vector<Object> getMouseEnteredActions()
	{
		return get("E"); //$NON-NLS-1$
	}

	public Vector<Object> getMouseExitedActions()
	{
		return get("X"); //$NON-NLS-1$
	}

	public Vector<Object> getFocusActions()
	{
		return get("Fo"); //$NON-NLS-1$
	}

	public Vector<Object> getBlurActions()
	{
		return get("Bl"); //$NON-NLS-1$
	}

	public Vector<Object> getKeystrokeActions()
	{
		return get("K"); //$NON-NLS-1$
	}

	public Vector<Object> getFormatActions()
	{
		return get("F"); //$NON-NLS-1$
	}

	public Vector<Object> getValidateActions()
	{
		return get("V"); //$NON-NLS-1$
	}

	public Vector<Object> getCalculateActions()
	{
		return get("C"); //$NON-NLS-1$
	}
}
