/*
 * Result object of ImageFactory. The bitmap is null and visible is false when decoding failed, and
 * color is the paint colour a stencil mask uses.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;

/**
 * An image XObject or inline image decoded to a Bitmap, with its row 0 at the top. A stencil
 * mask is a bitmap whose alpha says where the fill colour is painted.
 */
public class DecodedImage {

	private final Bitmap bitmap;
	private final boolean visible;
	private final boolean mask;
	/**
	 * Opaque black until setColor is called.
	 */
	private int color = 0xff000000;

	/**
	 * bitmap may be null; ImageFactory passes null together with visible false for an image it
	 * cannot decode.
	 */
	public DecodedImage(Bitmap bitmap, boolean visible, boolean mask) {
		this.bitmap = bitmap;
		this.visible = visible;
		this.mask = mask;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** False when the image's optional content is hidden. */
	public boolean isVisible() {
		return visible;
	}

	public boolean isMask() {
		return mask;
	}

	/** The colour a stencil mask paints with (the fill colour where it is drawn). */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
