package com.solvalio.android.common;

/**
 * The stored form of a stream: its filter and its encoded bytes.
 */
public class Style {
	private final String filter;
	private final byte[] data;

	public Style(String filter, byte[] data) {
		this.filter = filter;
		this.data = data;
	}

	public String getFilter() {
		return filter;
	}

	public byte[] getData() {
		return data;
	}
}
