/*
 * Static-only holder of one debug switch and two logging helpers that share one tag; logError
 * always writes a warning, while log writes only when the switch is on.
 */
package com.solvalio.android.debug;

import android.util.Log;

/**
 * Debug switches and the log that errors the code recovers from are reported to.
 */
public final class DebugFlags {

	private static final String TAG = "solvalio"; //$NON-NLS-1$

	/** Set to report recovered errors and to fail on unsupported content. */
	private static boolean debug = false;

	private DebugFlags() {
	}

	public static boolean isEnabled() {
		return debug;
	}

	/** Logs an error that the caller recovers from. */
	public static void logError(Throwable t) {
		// Written at warning level whatever the debug switch says.
		Log.w(TAG, t);
	}

	public static void log(String message) {
		if (debug) {
			Log.d(TAG, message);
		}
	}
}
