/*
 * Holds a fixed true or false value, written as the keyword true or false. Equality and hash
 * follow the value, so two instances with the same value are equal.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

public class PdfBoolean extends PdfObject {
	private final boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	/**
	 * Boxed so that it overrides PdfObject.getValue, which returns Object.
	 */
	public Boolean getValue() {
		return value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		o.writeString(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfBoolean && ((PdfBoolean) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}
}
