/*
 * Keeps one activity for the whole process in a static field; each setActivity call replaces it,
 * and getActivity returns null before the first call.
 */
package com.solvalio.notes.javascript.host;

import android.app.Activity;

/**
 * The activity that form scripts report to: work that a script starts off the UI thread is posted
 * back through it. The viewer registers its activity when it opens a document.
 */
public class ScriptHost {
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity a) {
		activity = a;
	}
}
