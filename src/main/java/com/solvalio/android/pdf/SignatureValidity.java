/*
 * Holds one of three state codes and a trust flag. State UNKNOWN answers false to both isAllValid
 * and isNotValid, so detecting it takes both checks.
 */
package com.solvalio.android.pdf;

/**
 * The result of verifying a signature: valid, not valid, or unknown (it could not be checked, or
 * the document was changed after signing), and whether the signer's chain is trusted.
 */
public class SignatureValidity {
	public static final int VALID = 0;
	public static final int NOT_VALID = 1;
	public static final int UNKNOWN = 2;

	private int state;
	private boolean trustedChain;

	public SignatureValidity(int state, boolean trustedChain) {
		this.state = state;
		this.trustedChain = trustedChain;
	}

	public boolean isAllValid() {
		return state == VALID;
	}

	public boolean isNotValid() {
		return state == NOT_VALID;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}
}
