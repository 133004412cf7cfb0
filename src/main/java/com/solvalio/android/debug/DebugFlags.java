package com.solvalio.android.debug;

/**
 * Debug switches and the reporting of errors that the code recovers from.
 */
public final class DebugFlags {

	private DebugFlags() {
	}

	public static void report(Throwable t) {
		t.printStackTrace();
	}
}
