/*
 * Defines the calls through which objects encrypt data on writing and decrypt it on reading, keyed
 * by object and generation number; in this base class both calls return the data unchanged.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;

/**
 * Encrypts and decrypts the strings and streams of a document. This base handler is the one of an
 * unencrypted document: it passes the bytes through unchanged.
 */
public class SecurityHandler {

	public byte[] encrypt(byte[] data, int objNum, int generation) throws PDFException {
		return data;
	}

	public byte[] decrypt(byte[] data, int objNum, int generation) throws PDFException {
		return data;
	}
}
