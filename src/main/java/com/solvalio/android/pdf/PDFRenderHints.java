/*
 * Process-wide static switches read by rendering code, plus the default creator name. Only the
 * field highlight can be changed here; the other three switches keep their initial values.
 */
package com.solvalio.android.pdf;

/**
 * Global switches for what the renderer draws besides the page content: the form field highlight,
 * the drop-down arrow of combo boxes and the marks of signature fields; and the author put on new
 * annotations.
 */
public final class PDFRenderHints {

	/**
	 * Off by default, so fields are drawn without the highlight until setHighlightFields(true) is
	 * called.
	 */
	private static boolean highlightFields = false;
	private static boolean renderDropdown = true;
	private static boolean renderSignatureVerify = true;
	private static boolean renderSignatureTag = true;

	private PDFRenderHints() {
	}

	public static boolean isHighlightFields() {
		return highlightFields;
	}

	public static void setHighlightFields(boolean highlight) {
		highlightFields = highlight;
	}

	public static boolean isRenderDropdown() {
		return renderDropdown;
	}

	public static boolean isRenderSignatureVerify() {
		return renderSignatureVerify;
	}

	public static boolean isRenderSignatureTag() {
		return renderSignatureTag;
	}

	/** The author given to new annotations: the user's name. */
	public static String getDefautlCreator() {
		// Falls back to an empty string when the user.name system property is not set.
		return System.getProperty("user.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
