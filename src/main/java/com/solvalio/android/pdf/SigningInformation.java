/*
 * Holds everything passed to the signing code. The key and chain are fixed at construction; the
 * reason, location and contact texts and the custom properties can change afterwards; a default
 * appearance is created with every instance.
 */
package com.solvalio.android.pdf;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Hashtable;

/**
 * What a signature is made with: the signer's private key and certificate chain (signer first), the
 * reason, location and contact information recorded in it, custom properties for the signature
 * dictionary, and how the signed field looks.
 */
public class SigningInformation {
	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	private String location;
	private String reason;
	private String contactInformation;
	/**
	 * A raw Hashtable, so keys and values are not type-checked; getCustomProperties returns this
	 * same table, and callers add entries by changing it.
	 */
	private Hashtable customProperties = new Hashtable();
	private SignatureAppearance appearance = new SignatureAppearance();

	public SigningInformation(PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		// Returns the stored array itself, not a copy.
		return certificateChain;
	}

	public Certificate getSignerCertificate() {
		// Index 0 is the signer; an empty chain throws ArrayIndexOutOfBoundsException, and a null
		// one throws NullPointerException.
		return certificateChain[0];
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * Name to String value; each is written into the signature dictionary.
	 */
	public Hashtable getCustomProperties() {
		return customProperties;
	}

	public SignatureAppearance getAppearance() {
		// The same object on every call, so changes made through it stay with this instance.
		return appearance;
	}
}
