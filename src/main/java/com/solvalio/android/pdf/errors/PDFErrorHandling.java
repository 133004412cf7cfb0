/*
 * One static switch is shared by all rendering in the process, so a change applies to every later
 * check of isUseSubstituteFont, whatever document it is for.
 */
package com.solvalio.android.pdf.errors;

/**
 * How rendering copes with faults in a document: whether a font that cannot be loaded is replaced
 * by a substitute (the default) or fails.
 */
public final class PDFErrorHandling {
	private static boolean useSubstituteFont = true;

	private PDFErrorHandling() {
	}

	public static boolean isUseSubstituteFont() {
		return useSubstituteFont;
	}

	public static void setUseSubstituteFont(boolean use) {
		useSubstituteFont = use;
	}
}
