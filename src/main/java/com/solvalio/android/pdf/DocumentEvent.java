package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A change made to a document: its type, the index of the page it was made on and the object
 * (annotation, field) it was made to.
 */
public class DocumentEvent {
	public static final int PAGE_DELETED = 4;
	public static final int ANNOTATION_ADDED = 8;
	public static final int ANNOTATION_DELETED = 10;
	public static final int FIELD_CHANGED = 17;

	private PDFDocument document;
	private int eventType;
	private int pageIndex;
	private Object object;

	public DocumentEvent(PDFDocument document, int eventType, int pageIndex, Object object) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
