/*
 * A mutable holder of text-state values read when measuring strings; horizontalScaling is a
 * factor, where 1 leaves widths unscaled.
 */
package com.solvalio.android.pdfViewer.render;

/**
 * The text state that measuring a string with a Font uses: character and word spacing (in
 * unscaled text space units) and the horizontal scaling.
 */
public class TextMeasurer {
	public double charSpacing;
	public double wordSpacing;
	public double horizontalScaling = 1;
}
