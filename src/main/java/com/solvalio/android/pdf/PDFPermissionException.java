/*
 * Subtype of PDFException, so handlers of PDFException also catch refused changes; it carries only
 * a message.
 */
package com.solvalio.android.pdf;

/**
 * Thrown when the permissions of an encrypted document do not allow a change.
 */
public class PDFPermissionException extends PDFException {
	private static final long serialVersionUID = 1L;

	public PDFPermissionException(String message) {
		super(message);
	}
}
