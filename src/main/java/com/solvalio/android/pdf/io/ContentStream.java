/*
 * Collects the bytes of a content stream being generated, turning strings into bytes through
 * FontUtil.toBytes before adding them.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.android.pdfViewer.fonts.util.FontUtil;

/**
 * A content stream being built: text operators appended as bytes.
 */
public class ContentStream extends GrowableByteBuffer {

	public ContentStream() {
		super(256);
	}

	public void append(String text) {
		write(FontUtil.toBytes(text));
	}

	public void append(byte[] bytes) {
		write(bytes);
	}

	public byte[] toBytes() {
		return toByteArray();
	}
}
