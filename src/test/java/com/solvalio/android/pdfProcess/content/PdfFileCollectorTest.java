/*
 * Checks PdfFileCollector on files made in a temporary folder. collectFiles expands each path in a
 * Vector: a folder gives its files, and a name with * or ? gives the files it matches.
 * filterPdfFiles keeps those ending in .pdf in any case. names turns a result into a
 * space-separated list of file names for comparison.
 */
package com.solvalio.android.pdfProcess.content;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfFileCollectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String names(Vector files) {
		StringBuilder sb = new StringBuilder();
		for (Object f : files) {
			sb.append(new File((String) f).getName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void collectsByFolderAndWildcardsAndFiltersPdfs() throws Exception {
		for (String n : new String[] { "a1.pdf", "a2.PDF", "b1.pdf", "a10.txt", "notes.pdf.bak" }) {
			tmp.newFile(n);
		}
		// A folder whose name ends in .pdf is not listed, so filterPdfFiles never has to reject
		// it.
		tmp.newFolder("sub.pdf");
		String dir = tmp.getRoot().getPath() + File.separator;

		Vector all = PdfFileCollector.collectFiles(new Vector(Arrays.asList(tmp.getRoot().getPath())));
		assertEquals("a1.pdf a10.txt a2.PDF b1.pdf notes.pdf.bak", names(all));
		assertEquals("a1.pdf a2.PDF b1.pdf", names(PdfFileCollector.filterPdfFiles(all)));

		// ? stands for exactly one character, so a10.txt is left out.
		assertEquals("a1.pdf a2.PDF", names(PdfFileCollector.collectFiles(new Vector(Arrays.asList(dir + "a?.*")))));
		// a1.pdf is asked for twice, by the pattern and by name, and is listed once.
		assertEquals("a1.pdf a10.txt", names(PdfFileCollector.collectFiles(new Vector(Arrays.asList(dir + "a1*", dir + "a1.pdf")))));
		assertEquals("", names(PdfFileCollector.collectFiles(new Vector(Arrays.asList(dir + "zz*")))));
		// characters that mean something to a regular expression stand for themselves
		tmp.newFile("r(1)+.pdf");
		tmp.newFile("r1.pdf");
		assertEquals("r(1)+.pdf", names(PdfFileCollector.collectFiles(new Vector(Arrays.asList(dir + "r(1)+*")))));
		// under a Turkish locale "I" lowercases to a dotless i, which must still match I and i
		tmp.newFile("Inv.pdf");
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("tr"));
		try {
			assertEquals("Inv.pdf", names(PdfFileCollector.collectFiles(new Vector(Arrays.asList(dir + "I*")))));
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}
}
