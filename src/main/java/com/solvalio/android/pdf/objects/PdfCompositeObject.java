/*
 * Base of arrays and dictionaries that gives their copy methods copyEntry, which keeps a reference
 * shared so the copy points at the same indirect object.
 */
package com.solvalio.android.pdf.objects;

/**
 * An object that holds other objects: an array, a dictionary or a stream.
 */
public abstract class PdfCompositeObject extends PdfObject {

	/** A copy of an entry: direct composites are copied, references and simple values shared. */
	protected static PdfObject copyEntry(PdfObject obj) {
		return obj instanceof PdfReference || obj == null ? obj : obj.copy();
	}
}
