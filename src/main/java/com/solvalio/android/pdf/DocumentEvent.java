/*
 * Value object built once per change and handed to each DocumentChangeListener. Its fields are
 * assigned only in the constructor and are read through getters.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A change made to a document: its type (4 page deleted, 8 annotation added, 10 annotation
 * deleted, 17 field changed), the index of the page it was made on and the object (annotation,
 * field) it was made to. The document is the one whose listeners are told; the event does not keep it.
 */
public class DocumentEvent {
	private int eventType;
	private int pageIndex;
	private Object object;

	public DocumentEvent(PDFDocument document, int eventType, int pageIndex, Object object) {
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Typed only as Object, so the class of the value depends on the event type.
	 */
	public Object getObject() {
		return object;
	}
}
