/*
 * Holds a fixed real value, written through format, which the static content-stream writers such
 * as PdfArray.write also use.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A real number.
 */
public class PdfNumber extends PdfObject {
	private final double value;

	public PdfNumber(double value) {
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	/**
	 * The number as PDF writes it: no exponent, at most five decimals, no trailing zeros.
	 */
	public static String format(double value) {
		// NaN and infinity are written as 0, since BigDecimal cannot hold them.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "0"; //$NON-NLS-1$
		}
		// new BigDecimal(double) takes the exact binary value, rounded half up to five decimals;
		// toPlainString keeps exponents out: 100.0 gives 100, 0.1 gives 0.1, 1.234567 gives
		// 1.23457.
		String s = new java.math.BigDecimal(value).setScale(5, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		o.writeString(format(value));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfNumber && ((PdfNumber) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}
}
