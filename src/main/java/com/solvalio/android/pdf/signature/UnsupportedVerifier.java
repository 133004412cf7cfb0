/*
 * Gives a fixed unknown validity without reading any bytes, and keeps the filter names only for
 * toString.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.cert.X509Certificate;

/**
 * Stands for a signature whose filter or sub filter this library cannot check: its validity is
 * unknown.
 */
public class UnsupportedVerifier extends SignatureVerifier {
	private String filter;
	private String subFilter;

	public UnsupportedVerifier(String filter, String subFilter) {
		super(null, null);
		this.filter = filter;
		this.subFilter = subFilter;
	}

	@Override
	public SignatureValidity getValidity() {
		// Overridden so the null contents and ranges are never used; each call returns a new
		// unknown, untrusted result.
		return new SignatureValidity(SignatureValidity.UNKNOWN, false);
	}

	@Override
	protected X509Certificate[] verify(byte[] data) {
		return null;
	}

	@Override
	public String toString() {
		return "Unsupported signature: " + filter + "/" + subFilter; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
