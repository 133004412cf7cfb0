/*
 * Checked exception for node text that cannot be read as a tree; it carries a message and the
 * underlying cause.
 */
package com.solvalio.android.common;

/**
 * Thrown when text given to AnnotationStyle.parse is not a well-formed node tree.
 */
public class AnnotationParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public AnnotationParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
