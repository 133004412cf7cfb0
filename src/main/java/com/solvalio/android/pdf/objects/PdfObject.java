/*
 * Base class for every value and token of the object model. Subclasses override only what applies
 * to them. The defaults answer false to keyword and name tests, give 0 as a number and null as a
 * value, and resolve and copy to the object itself, so any object can be asked these without a
 * type check. toString and stringValue both end in toPdfString, which writes the object through
 * writeTo into memory.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * Base of all PDF objects: the values a PDF file is made of, and the tokens of its syntax.
 */
public abstract class PdfObject {
	/** The indirect reference this object was loaded from or is written under, null if direct. */
	protected PdfReference reference;

	/** True for the keyword with this text. */
	public boolean matches(String keyword) {
		return false;
	}

	public boolean isKeyword(String keyword) {
		return matches(keyword);
	}

	/** True for the name with this text. */
	public boolean isName(String name) {
		return false;
	}

	/** True for the name with this text, in any case. */
	public boolean nameEquals(String name) {
		return false;
	}

	/** The text of a name or string, the PDF form of anything else. */
	public String stringValue() {
		// PdfName overrides this; without an override the result is the PDF form.
		return toString();
	}

	public String asString() {
		return stringValue();
	}

	public String getStringValue() throws PDFException {
		return stringValue();
	}

	/** The value as a Java object: Integer, Double, Boolean or String; null for others. */
	public Object getValue() {
		return null;
	}

	public double doubleValue() {
		return 0;
	}

	public double numberValue() {
		return doubleValue();
	}

	/** The object this one stands for: the target of a reference, else itself. */
	public PdfObject resolve() throws PDFException {
		// PdfReference overrides this to give the object it points to.
		return this;
	}

	public PdfReference getReference() {
		return reference;
	}

	public void setReference(PdfReference reference) {
		this.reference = reference;
	}

	/** A copy that can be changed without changing this object; simple values are shared. */
	public PdfObject copy() {
		// Sharing suits the fixed values; arrays and dictionaries override this to copy their
		// entries.
		return this;
	}

	/**
	 * Writes the object in PDF syntax. objNum and generation are those of the indirect object being
	 * written, which the security handler needs to encrypt strings and streams.
	 */
	public abstract void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException;

	/** The object in PDF syntax. */
	public String toPdfString() {
		java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();
		try {
			// No security handler and object numbers 0 0 are given, so the text is not encrypted.
			writeTo(new OutputWriter(bOut), null, 0, 0);
		} catch (Exception e) {
			// Any failure falls back to Object.toString, the class name and hash, so toString does
			// not throw.
			return super.toString();
		}
		// ISO-8859-1 maps each byte to the char of the same value, so the written bytes come back
		// unchanged.
		return new String(bOut.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return toPdfString();
	}
}
