package com.solvalio.android.pdf.errors;

/**
 * How rendering copes with faults in a document: a font that cannot be loaded is drawn with a
 * substitute font when useSubstituteFont is on, and fails the page otherwise.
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
