/*
 * Resolves named resources for a content stream by looking in its own Resources dictionary first
 * and then walking up a chain of parent links, ending at the page. Each drawn form or tiling
 * pattern creates a new link whose parent is the link of whatever draws it, so a name is found in
 * the innermost dictionary that defines it. The typed getters only narrow the result to
 * dictionaries. getName works the other way and adds an XObject to a Resources dictionary under a
 * free name.
 */
package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * The resources a content stream names (fonts, XObjects, patterns, shadings, ExtGStates,
 * properties, colour spaces): its own Resources dictionary, then those of its parent (the page
 * or form it is drawn from).
 */
public class AppearanceResources {

	/**
	 * Null at the root of the chain, which ends the search.
	 */
	private final AppearanceResources parent;
	private final PdfDictionary resources;

	/**
	 * @param parent    Resources to look in after these, or null.
	 * @param resources A Resources dictionary, or null.
	 */
	public AppearanceResources(AppearanceResources parent, PdfDictionary resources) {
		this.parent = parent;
		this.resources = resources;
	}

	/** The Resources dictionary itself. */
	public PdfDictionary resolveResources(Object key, boolean create) {
		return resources;
	}

	/** The named resource of a category (such as "Font"), or null. */
	public PdfObject getResource(String category, String name) throws PDFException {
		PdfObject found = null;
		// A category that exists but lacks the name leaves found null, so the parent is still
		// searched.
		if (resources != null && resources.getValue(category) instanceof PdfDictionary) {
			found = ((PdfDictionary) resources.getValue(category)).getValue(name);
		}
		// A parent entry is reached only when no link nearer the stream defines the name, so inner
		// resources shadow outer ones.
		if (found == null && parent != null) {
			found = parent.getResource(category, name);
		}
		return found;
	}

	private PdfDictionary getDictionary(String category, String name) throws PDFException {
		PdfObject o = getResource(category, name);
		// Anything that is not a PdfDictionary comes back as null, the same as a missing name.
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	public PdfDictionary getFont(String name) throws PDFException {
		return getDictionary("Font", name); //$NON-NLS-1$
	}

	public PdfDictionary getXObject(String name) throws PDFException {
		return getDictionary("XObject", name); //$NON-NLS-1$
	}

	public PdfDictionary getPattern(String name) throws PDFException {
		return getDictionary("Pattern", name); //$NON-NLS-1$
	}

	public PdfDictionary getShading(String name) throws PDFException {
		return getDictionary("Shading", name); //$NON-NLS-1$
	}

	public PdfDictionary getExtGState(String name) throws PDFException {
		return getDictionary("ExtGState", name); //$NON-NLS-1$
	}

	public PdfDictionary getProperties(String name) throws PDFException {
		return getDictionary("Properties", name); //$NON-NLS-1$
	}

	/**
	 * Registers the XObject in the XObject dictionary of the given Resources dictionary (unless it
	 * is there already) and returns the name it has there.
	 */
	public String getName(PdfDictionary resourceDict, PdfObject xobject) throws PDFException {
		PdfObject x = resourceDict.getValue("XObject"); //$NON-NLS-1$
		PdfDictionary xobjects;
		// A missing XObject entry, or one that is not a dictionary, is replaced by a new empty
		// dictionary stored in resourceDict.
		if (x instanceof PdfDictionary) {
			xobjects = (PdfDictionary) x;
		} else {
			xobjects = new PdfDictionary();
			resourceDict.put("XObject", xobjects); //$NON-NLS-1$
		}
		int i = 0;
		// Names are tried as Fm0, Fm1 and so on up to the first unused one, and the object is
		// matched by identity. Worked: with Fm0 and Fm1 holding other objects, the loop stops at i
		// = 2 and the XObject is stored as Fm2. An object placed after a gap in the numbering is
		// not found and is stored under the gap's name instead.
		while (xobjects.getValue("Fm" + i) != null) { //$NON-NLS-1$
			if (xobjects.getValue("Fm" + i) == xobject) { //$NON-NLS-1$
				return "Fm" + i; //$NON-NLS-1$
			}
			i++;
		}
		xobjects.putIndirect("Fm" + i, xobject); //$NON-NLS-1$
		return "Fm" + i; //$NON-NLS-1$
	}
}
