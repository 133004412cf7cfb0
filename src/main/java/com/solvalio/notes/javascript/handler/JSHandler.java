/*
 * Each public method maps one trigger's arguments onto a fresh Event and passes it to run. run
 * enters a Rhino context and builds the shared scope on first use. It then attaches the event and
 * its Fields to that scope through host, binds the event as "event" and evaluates the script. The
 * scope holds the standard objects, the two host classes and getField, and lasts as long as the
 * handler, so globals that one script defines stay visible to later runs.
 */
package com.solvalio.notes.javascript.handler;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the JavaScript of a document's form on Rhino: one scope per document, with Event and Field
 * as host objects, and getField(name) (also this.getField) giving the Field of the form's field
 * with that full name, or null. Each run builds the "event" of its trigger (format, keystroke,
 * validate, calculate, focus, blur, mouse), runs the action's script and returns the event as the
 * script left it. Scripts come from any thread; runs are serialised on the handler.
 */
public class JSHandler {
	private final PDFDocument doc;
	private ScriptableObject scope;

	public JSHandler(PDFDocument doc) {
		this.doc = doc;
	}

	/**
	 * Builds a new wrapper on each call, so two lookups of the same field give two distinct
	 * objects; null gives null.
	 */
	public Field toJSField(FormField field) {
		if (field == null)
			return null;
		Field f = new Field();
		f.setField(field);
		return f;
	}

	public Field toJSFieldForWidget(WidgetAnnotation widget) {
		return toJSField(widget.getField());
	}

	public Event runFormat(JSAction action, Field field, int commitKey, String targetName, Boolean willCommit, String value) {
		// Format uses the same field as source and target and has an empty change. willCommit must
		// not be null, since it is unboxed.
		Event evt = event("Format", field, field, targetName, value); //$NON-NLS-1$
		evt.setKeys(commitKey, "", "", false, false, 0, 0, willCommit.booleanValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return run(action, evt);
	}

	public Event runKeystroke(JSAction action, Field field, int commitKey, String change, String changeEx, Boolean keyDown,
			Boolean modifier, Boolean shift, int selStart, int selEnd, String targetName, String value, Boolean willCommit) {
		Event evt = event("Keystroke", field, field, targetName, value); //$NON-NLS-1$
		evt.setKeys(commitKey, change, changeEx, modifier.booleanValue(), shift.booleanValue(), selStart, selEnd, willCommit.booleanValue());
		return run(action, evt);
	}

	public Event evaluateValidate(JSAction action, Field field, String value, String change, Boolean keyDown, Boolean modifier,
			Boolean shift, String targetName, String changeEx) {
		Event evt = event("Validate", field, field, targetName, value); //$NON-NLS-1$
		// Validate always has willCommit true, commitKey 0 and a selection of 0.
		evt.setKeys(0, change, changeEx, modifier.booleanValue(), shift.booleanValue(), 0, 0, true);
		return run(action, evt);
	}

	public Event evaluateCalculate(JSAction action, Field target, Field source, String targetName) {
		// Calculate is the only trigger whose source and target differ. The value is the target's
		// current value, so target must not be null.
		return run(action, event("Calculate", source, target, targetName, target.jsGet_value())); //$NON-NLS-1$
	}

	public Event runFocus(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Focus", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runBlur(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Blur", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseEnter(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Mouse Enter", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseExit(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Mouse Exit", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseDown(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Mouse Down", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseUp(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName) {
		return runMouse(action, "Mouse Up", field, modifier, shift, targetName); //$NON-NLS-1$
	}

	private Event runMouse(JSAction action, String name, Field field, Boolean modifier, Boolean shift, String targetName) {
		// A null field gives a null value here, unlike evaluateCalculate; modifier and shift must
		// still be non-null.
		Event evt = event(name, field, field, targetName, field == null ? null : field.jsGet_value());
		evt.setKeys(0, "", "", modifier.booleanValue(), shift.booleanValue(), 0, 0, false); //$NON-NLS-1$ //$NON-NLS-2$
		return run(action, evt);
	}

	private Event event(String name, Field source, Field target, String targetName, Object value) {
		Event evt = new Event();
		evt.setTrigger(name, source, target, targetName, value);
		return evt;
	}

	private synchronized Event run(JSAction action, Event evt) {
		// Each run enters and exits its own context, so scripts may come from any thread, and the
		// lock keeps runs from touching the shared scope at the same time.
		Context cx = ContextFactory.getGlobal().enterContext();
		try {
			cx.setInterpretedMode(true);
			if (scope == null) {
				ScriptableObject s = cx.initStandardObjects();
				ScriptableObject.defineClass(s, Event.class);
				ScriptableObject.defineClass(s, Field.class);
				// getField is not enumerable and reads its one argument as text, so getField(3)
				// looks up "3"; a name with no field gives null. Top-level this is the scope, so
				// this.getField finds it too.
				s.defineProperty("getField", new LambdaFunction(s, "getField", 1, //$NON-NLS-1$ //$NON-NLS-2$
						(c, sc, self, args) -> host(toJSField(doc.getAcroForm().getField(Context.toString(args[0]))))), ScriptableObject.DONTENUM);
				scope = s;
			}
			// Objects made in Java have no prototype, and defineClass put the jsGet_ properties on
			// the class prototype, so without host a script could not see those properties.
			host(evt);
			host((ScriptableObject) evt.jsGet_source());
			host((ScriptableObject) evt.jsGet_target());
			// Replaces the previous run's event in the shared scope.
			scope.put("event", scope, evt); //$NON-NLS-1$
			cx.evaluateString(scope, action.getScript(), evt.jsGet_name(), 1, null);
		} catch (RhinoException e) {
			// A failing script or class setup is only logged, and the event comes back with
			// whatever the script had set before the error.
			DebugFlags.logError(e);
		} catch (ReflectiveOperationException e) {
			DebugFlags.logError(e);
		} finally {
			Context.exit();
		}
		return evt;
	}

	private ScriptableObject host(ScriptableObject obj) {
		// Objects that already have a parent scope are left alone, so a Field passed as both
		// source and target is set up only once.
		if (obj != null && obj.getParentScope() == null) {
			obj.setParentScope(scope);
			obj.setPrototype(ScriptableObject.getClassPrototype(scope, obj.getClassName()));
		}
		return obj;
	}
}
