/*
 * Holds the state of one trigger for a script. Java fills it through setTrigger and setKeys before
 * the run and reads it back afterwards. Rhino exposes each jsGet_ method as a property, and the
 * jsSet_ methods make value, rc and change writable.
 */
package com.solvalio.notes.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object "event" that a form script reads and changes: the value, the return code rc
 * (a script sets it false to reject a keystroke or value), the typed change, the selection, the
 * source and target fields and the name of the trigger.
 */
public class Event extends ScriptableObject {
	Object value;
	/**
	 * Starts true, so a script that never sets rc accepts.
	 */
	boolean rc = true;
	/**
	 * Empty rather than null, which matters for triggers that never call setKeys, such as
	 * Calculate.
	 */
	String change = ""; //$NON-NLS-1$
	String changeEx = ""; //$NON-NLS-1$
	int commitKey;
	boolean willCommit;
	int selStart;
	int selEnd;
	boolean modifier;
	boolean shift;
	String targetName;
	String name;
	Field source;
	Field target;

	public Event() {
	}

	/** Sets what every trigger has: the trigger name, the fields, the target's name and the value. */
	public void setTrigger(String name, Field source, Field target, String targetName, Object value) {
		this.name = name;
		this.source = source;
		this.target = target;
		this.targetName = targetName;
		this.value = value;
	}

	/** Sets what a keystroke, validate or mouse event adds. */
	public void setKeys(int commitKey, String change, String changeEx, boolean modifier, boolean shift, int selStart, int selEnd, boolean willCommit) {
		this.commitKey = commitKey;
		this.change = change;
		this.changeEx = changeEx;
		this.modifier = modifier;
		this.shift = shift;
		this.selStart = selStart;
		this.selEnd = selEnd;
		this.willCommit = willCommit;
	}

	@Override
	public String getClassName() {
		return "Event"; //$NON-NLS-1$
	}

	public Object jsGet_value() {
		return value;
	}

	/** Numbers and other script values are kept as their text ("6" for 2 * 3). */
	public void jsSet_value(Object v) {
		// Null and undefined both clear the value to Java null.
		value = v == null || v instanceof Undefined ? null : Context.toString(v);
	}

	public Boolean jsGet_rc() {
		return Boolean.valueOf(rc);
	}

	public void jsSet_rc(boolean rc) {
		this.rc = rc;
	}

	public String jsGet_change() {
		return change;
	}

	public void jsSet_change(String change) {
		this.change = change;
	}

	/**
	 * changeEx, commitKey, willCommit, the selection, modifier, shift, targetName, name and target
	 * have only a getter, so a script can read but not set them.
	 */
	public String jsGet_changeEx() {
		return changeEx;
	}

	public int jsGet_commitKey() {
		return commitKey;
	}

	public boolean jsGet_willCommit() {
		return willCommit;
	}

	public int jsGet_selStart() {
		return selStart;
	}

	public int jsGet_selEnd() {
		return selEnd;
	}

	public boolean jsGet_modifier() {
		return modifier;
	}

	public boolean jsGet_shift() {
		return shift;
	}

	public String jsGet_targetName() {
		return targetName;
	}

	public String jsGet_name() {
		return name;
	}

	/**
	 * Always "Field", whatever the trigger.
	 */
	public String jsGet_type() {
		return "Field"; //$NON-NLS-1$
	}

	/**
	 * The Field objects given to setTrigger, or null when a mouse or focus trigger had no field.
	 */
	public Object jsGet_source() {
		return source;
	}

	public Object jsGet_target() {
		return target;
	}
}
