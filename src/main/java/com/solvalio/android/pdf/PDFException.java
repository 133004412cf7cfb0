/*
 * Checked base exception of the PDF code, built from a message alone or from a message and the
 * underlying cause.
 */
package com.solvalio.android.pdf;

/**
 * Thrown when a PDF document or one of its objects cannot be read, written or processed.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
