/*
 * Declares what a signature field offers: getting and setting the signing date, location, name and
 * reason, custom properties on the field and on its signature value, whether it has been signed,
 * its validity and a way to clear the signature. The setters and the property lookups can throw
 * PDFException, while clearSignature returns a boolean.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.util.Date;

/**
 * A signature field: the details of its signature (date, location, name, reason, custom
 * properties), whether it is signed and how valid the signature is.
 */
public interface SignatureField extends FormField
{
	Date getSignDateTime();

	void setSignDateTime(Date signDateTime) throws PDFException;

	String getSignLocation();

	void setSignLocation(String signLocation) throws PDFException;

	String getSignName();

	void setSignName(String signName) throws PDFException;

	String getSignReason();

	void setSignReason(String signReason) throws PDFException;

	/** True when the signature is an author signature (DocMDP). */
	boolean isSignAuthor();

	SignatureValidity getSignatureValidity();

	boolean hasBeenSigned();

	boolean clearSignature();

	void setCustomProperty(String key, String value) throws PDFException;

	String getCustomProperty(String key) throws PDFException;

	/** A custom property of the signature value (V). */
	String getSignCustomProperty(String key) throws PDFException;
}
