/*
 * Passes null filter names, so toString reports "Unsupported signature: null/null".
 */
package com.solvalio.android.pdf.signature;

/**
 * Stands for a signature that cannot be checked because the crypto classes are not available: its
 * validity is unknown.
 */
public class UnavailableVerifier extends UnsupportedVerifier {

	public UnavailableVerifier() {
		super(null, null);
	}
}
