/*
 * Base of the verifiers: it holds the raw signature value and byte ranges. getValidity combines
 * the subclass's verify with ByteRange coverage and CryptoSupport trust into one cached result.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.source.PDFContent;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Checks one signature of a document. The signed bytes are read from the document's content through
 * the signature's byte ranges; the result is worked out once, when it is first asked for.
 */
public abstract class SignatureVerifier {
	/**
	 * The encoded signature value that subclasses parse in verify.
	 */
	protected byte[] contents;
	/**
	 * ByteRange elements, read in this order.
	 */
	protected Vector byteRanges;
	private PDFContent content;
	/**
	 * null until computed; cleared whenever the content changes.
	 */
	private SignatureValidity validity;

	protected SignatureVerifier(byte[] contents, Vector byteRanges) {
		this.contents = contents;
		this.byteRanges = byteRanges;
	}

	/**
	 * The file the signature is in.
	 */
	public void setContent(PDFContent content) {
		this.content = content;
		// A new file invalidates any earlier result.
		this.validity = null;
	}

	/**
	 * Unknown while there is no content to check; not valid when the signature does not match the
	 * bytes or cannot be read; valid when it matches and covers the whole file, or a whole revision of
	 * it that incremental updates follow; else unknown (the file goes on after the signed ranges).
	 */
	public SignatureValidity getValidity() {
		if (validity == null) {
			// This answer is not cached, so a later setContent still leads to a real check.
			if (content == null)
				return new SignatureValidity(SignatureValidity.UNKNOWN, false);
			try {
				byte[] signed = ByteRange.read(content, byteRanges);
				X509Certificate[] chain = verify(signed);
				// A matching signature that leaves part of the file unsigned is unknown rather
				// than valid; trust is reported apart from validity.
				if (chain == null)
					validity = new SignatureValidity(SignatureValidity.NOT_VALID, false);
				else
					validity = new SignatureValidity(ByteRange.coversFile(byteRanges, content.length(), signed) ? SignatureValidity.VALID : SignatureValidity.UNKNOWN, CryptoSupport.isTrusted(chain));
			} catch (Exception e) {
				// Unreadable ranges, parse errors and crypto errors all count as not valid.
				validity = new SignatureValidity(SignatureValidity.NOT_VALID, false);
			}
		}
		return validity;
	}

	/**
	 * Checks the signature over the signed bytes.
	 *
	 * @return the signer's certificate chain, signer first, or null when the signature does not match
	 */
	protected abstract X509Certificate[] verify(byte[] data) throws Exception;
}
