/*
 * Callback that receives one DocumentEvent for each change made to a document.
 */
package com.solvalio.android.pdf;

/**
 * Told of the changes made to a document (pages, annotations, fields).
 */
public interface DocumentChangeListener {

	void documentChanged(DocumentEvent event);
}
