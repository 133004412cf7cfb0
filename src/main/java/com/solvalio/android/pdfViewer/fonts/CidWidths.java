/*
 * Stores explicit widths in a hash by CID and answers any other CID with the default width given
 * at construction.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.util.Hashtable;

/**
 * The widths of a CID font (its W array) by CID, with the default width (DW) for the others.
 */
public class CidWidths {
	private final int defaultWidth;
	private final Hashtable<Integer, Integer> widths = new Hashtable<Integer, Integer>();

	public CidWidths(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public void setWidth(int cid, int width) {
		// Setting a CID twice keeps the last width.
		widths.put(cid, width);
	}

	public int getWidth(int cid) {
		Integer w = widths.get(cid);
		return w == null ? defaultWidth : w;
	}
}
