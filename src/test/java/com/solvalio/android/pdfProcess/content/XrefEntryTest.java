/*
 * Checks that formatEntry writes offset 1234 plus 100 and generation 3 as the 20-byte xref line.
 */
package com.solvalio.android.pdfProcess.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XrefEntryTest {

	@Test
	public void formatsTheTwentyByteXrefLine() {
		String line = new XrefEntry(12, 3, 1234).formatEntry(100);
		assertEquals("0000001334 00003 n \n", line);
		assertEquals(20, line.length());
	}
}
