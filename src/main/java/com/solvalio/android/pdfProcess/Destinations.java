/*
 * Resolves the ways a document can name a link target to one explicit destination array, and that
 * array to one of the document's pages. getDestination tries the catalog's /Dests dictionary, then
 * the /Names name tree through lookup, and unwraps a dictionary's /D; getPage matches the array's
 * first element against the page dictionaries of the document.
 */
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * The destinations of a document: named ones (the catalog's /Dests dictionary and the /Dests name
 * tree of /Names) are looked up to the explicit form [page /XYZ left top zoom].
 */
public class Destinations {
	private PDFDocument document;

	public Destinations(PDFDocument document) {
		this.document = document;
	}

	/**
	 * The explicit destination that dest gives: an array as it is, a name or string looked up, a
	 * dictionary through its /D entry. null when there is none.
	 */
	public PdfArray getDestination(PdfObject dest) throws PDFException {
		// resolve turns a reference into its object first, so a name held by reference is handled
		// like a direct one.
		dest = dest == null ? null : dest.resolve();
		if (dest instanceof PdfName || dest instanceof PdfString) {
			String name = dest.stringValue();
			PdfDictionary catalog = document.getCatalog();
			PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
			// The /Dests dictionary is consulted first; the name tree only when it gives nothing
			// for the name.
			PdfObject found = dests instanceof PdfDictionary ? ((PdfDictionary) dests).get(name) : null;
			PdfObject names = catalog.get("Names"); //$NON-NLS-1$
			if (found == null && names instanceof PdfDictionary) {
				found = lookup(((PdfDictionary) names).get("Dests"), name); //$NON-NLS-1$
			}
			// A name found in neither place leaves dest null, and null is returned.
			dest = found;
		}
		if (dest instanceof PdfDictionary) {
			// An entry found may be a dictionary such as << /D [...] >>; its /D is taken, and
			// anything that is not then an array gives null.
			dest = ((PdfDictionary) dest).get("D"); //$NON-NLS-1$
		}
		return dest instanceof PdfArray ? (PdfArray) dest : null;
	}

	/** The value for key in a name tree. */
	private static PdfObject lookup(PdfObject node, String key) throws PDFException {
		if (!(node instanceof PdfDictionary)) {
			return null;
		}
		PdfDictionary dict = (PdfDictionary) node;
		PdfObject names = dict.get("Names"); //$NON-NLS-1$
		// /Names holds keys and values in turn; i + 1 < size skips a last key with no value.
		// /Limits is not used, so every kid is searched, depth first, until a match.
		for (int i = 0; names instanceof PdfArray && i + 1 < ((PdfArray) names).size(); i += 2) {
			if (key.equals(((PdfArray) names).get(i).stringValue())) {
				return ((PdfArray) names).get(i + 1);
			}
		}
		PdfObject kids = dict.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			PdfObject found = lookup(((PdfArray) kids).get(i), key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The page that an explicit destination points to, null when it is not one of this document. */
	public PDFPage getPage(PdfArray dest) throws PDFException {
		// A null or empty array gives no page.
		PdfObject target = dest == null || dest.size() == 0 ? null : dest.getItem(0);
		if (target instanceof PdfReference) {
			PdfObject pageDict = ((PdfReference) target).getObject();
			for (int i = 0; i < document.getPageCount(); i++) {
				// Compared by identity: the reader parses each object once and keeps it, so a
				// page's dictionary is the very object the reference resolves to. A first element
				// that is not a reference, such as a page number, gives null.
				if (document.getPage(i).getPageDict() == pageDict) {
					return document.getPage(i);
				}
			}
		}
		return null;
	}
}
