package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

public class PdfInteger extends PdfObject {
	private final int value;

	public PdfInteger(int value) {
		this.value = value;
	}

	/**
	 * Boxed so that it overrides PdfObject.getValue.
	 */
	public Integer getValue() {
		return value;
	}

	public int intValue() {
		return value;
	}

	public int getInt() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		o.writeString(Integer.toString(value));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfInteger && ((PdfInteger) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
