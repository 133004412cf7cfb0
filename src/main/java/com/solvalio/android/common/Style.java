/*
 * Construction has no effect beyond allocation; both arguments are ignored.
 */
package com.solvalio.android.common;

/**
 * The stored form of a stream (its filter and encoded bytes), as PdfStream.getStyle and
 * ContentStreamWriter's override give it. Nothing reads it, so it keeps nothing.
 */
public class Style {

	public Style(String filter, byte[] data) {
	}
}
