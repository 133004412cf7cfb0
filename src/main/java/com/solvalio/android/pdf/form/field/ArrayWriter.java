/*
 * Writes each element of a vector on its own line inside PDF array brackets.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.io.OutputWriter;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes a vector of values as a PDF array of literal strings, one per line (used for FDF).
 */
class ArrayWriter {

	static void write(Vector values, OutputWriter writer) throws IOException {
		writer.write("[\n"); //$NON-NLS-1$
		for (int i = 0; i < values.size(); i++) {
			// String.valueOf turns a null element into the text null before ValueField.literal
			// makes it a literal string.
			writer.write(ValueField.literal(String.valueOf(values.get(i))) + "\n"); //$NON-NLS-1$
		}
		writer.write("]\n"); //$NON-NLS-1$
	}
}
