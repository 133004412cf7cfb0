/*
 * Holds an operator or delimiter token from the parser and writes it back as its plain text.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A keyword or delimiter token: an operator, obj, R, stream, [ ] &lt;&lt; &gt;&gt;.
 */
public class PdfKeyword extends PdfObject {
	private final String keyword;

	public PdfKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public boolean matches(String s) {
		// Matching is exact and case-sensitive, unlike PdfName.nameEquals.
		return keyword.equals(s);
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		o.writeString(keyword);
	}

	@Override
	public String toString() {
		return keyword;
	}
}
