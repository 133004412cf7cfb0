/*
 * Precomputes every table entry through the base space once, in the constructor, so each later
 * lookup is a single array read.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * Indexed: a component is an index into a table of colours of a base space.
 */
public class IndexedColorSpace extends ColorSpace {

	private final int[] colors;

	/**
	 * @param base   The space of the table's colours.
	 * @param hival  The highest index.
	 * @param lookup The table, one byte a base component.
	 */
	public IndexedColorSpace(ColorSpace base, int hival, byte[] lookup) {
		int n = base.getNumComponents();
		colors = new int[hival + 1];
		// One component buffer is reused for every entry.
		float[] c = new float[n];
		for (int i = 0; i <= hival; i++) {
			for (int j = 0; j < n; j++) {
				int k = i * n + j;
				// Entries past the end of a short table read as 0 components; e.g. with RGB and a
				// 6-byte table, index 2 reads bytes 6..8 and gets black.
				c[j] = k < lookup.length ? (lookup[k] & 0xff) / 255f : 0;
			}
			colors[i] = base.toColor(c);
		}
	}

	/** The colour at the index c[0] (not scaled to 0..1). */
	@Override
	public int toColor(float[] c) {
		// The index is rounded and clamped, so 2.6 reads entry 3 and -1 reads entry 0.
		int i = Math.max(0, Math.min(colors.length - 1, Math.round(c.length > 0 ? c[0] : 0)));
		return colors[i];
	}

	@Override
	public int getNumComponents() {
		return 1;
	}
}
