/*
 * Reads the default optional-content configuration once, at construction, and answers whether a
 * group or membership dictionary is visible. A plain group is visible by BaseState unless listed
 * in OFF, or hidden unless listed in ON. A membership dictionary combines the answers for its
 * groups under its P policy. Groups are matched by object identity, so the dictionaries passed in
 * must be the same instances stored in the ON and OFF arrays.
 */
package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * The optional-content configuration of a document (OCProperties /D): which optional-content
 * groups are shown, and so whether content marked with a group or membership dictionary is drawn.
 */
public class LayerManager {

	private PdfArray on;
	private PdfArray off;
	/**
	 * Stays true when there is no D configuration, so every group is shown.
	 */
	private boolean baseOn = true;

	/**
	 * @param ocProperties The OCProperties dictionary of the document catalog, or null.
	 */
	public LayerManager(PdfDictionary ocProperties) throws PDFException {
		PdfObject d = ocProperties != null ? ocProperties.getValue("D") : null; //$NON-NLS-1$
		if (d instanceof PdfDictionary) {
			PdfDictionary config = (PdfDictionary) d;
			PdfObject base = config.getValue("BaseState"); //$NON-NLS-1$
			// Only an explicit BaseState /OFF turns the default off; Unchanged or anything else
			// counts as on.
			baseOn = base == null || !base.isName("OFF"); //$NON-NLS-1$
			on = asArray(config.getValue("ON")); //$NON-NLS-1$
			off = asArray(config.getValue("OFF")); //$NON-NLS-1$
		}
	}

	private static PdfArray asArray(PdfObject obj) {
		return obj instanceof PdfArray ? (PdfArray) obj : null;
	}

	private static boolean contains(PdfArray array, PdfObject item) throws PDFException {
		for (int i = 0; array != null && i < array.size(); i++) {
			// Identity comparison: an equal but separate dictionary does not match.
			if (array.get(i) == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether content marked with this optional-content group (OCG) or membership dictionary
	 * (OCMD, by its OCGs and visibility policy P) is shown.
	 */
	public boolean isVisible(PdfDictionary oc) throws PDFException {
		PdfObject type = oc.getValue("Type"); //$NON-NLS-1$
		if (type == null || !type.isName("OCMD")) { //$NON-NLS-1$
			// Anything without Type /OCMD, including an OCG with no Type, is treated as a single
			// group.
			return baseOn ? !contains(off, oc) : contains(on, oc);
		}
		PdfObject ocgs = oc.getValue("OCGs"); //$NON-NLS-1$
		PdfArray groups = new PdfArray();
		if (ocgs instanceof PdfDictionary) {
			groups.add(ocgs);
		} else if (ocgs instanceof PdfArray) {
			groups = (PdfArray) ocgs;
		}
		PdfObject policy = oc.getValue("P"); //$NON-NLS-1$
		boolean all = policy != null && (policy.isName("AllOn") || policy.isName("AllOff")); //$NON-NLS-1$ //$NON-NLS-2$
		// Worked: P /AllOff over two groups with one visible gives wantOn false and all true, with
		// matching 1 of count 2, so the content is hidden. A missing P acts as AnyOn.
		boolean wantOn = policy == null || policy.isName("AllOn") || policy.isName("AnyOn"); //$NON-NLS-1$ //$NON-NLS-2$
		int matching = 0;
		int count = 0;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i) instanceof PdfDictionary) {
				count++;
				// Each group is checked recursively, so a nested OCMD in the list is evaluated by
				// its own policy.
				if (isVisible((PdfDictionary) groups.get(i)) == wantOn) {
					matching++;
				}
			}
		}
		// An OCMD with no dictionary groups does not hide anything.
		if (count == 0) {
			return true;
		}
		return all ? matching == count : matching > 0;
	}
}
