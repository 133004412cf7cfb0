/*
 * Carries one value, passed unchanged to XObjectResource when drawBitmap builds the image.
 */
package com.solvalio.android.pdfProcess;

/**
 * How PDFCanvas.drawBitmap stores an image: compression is the JPEG quality (1 to 100), 0 stores it
 * lossless (Flate, keeping its alpha).
 */
public class ImageParam {
	private final int compression;

	public ImageParam(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}
}
