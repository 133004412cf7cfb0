/*
 * Builds small PDFs by hand as text: a catalog, a page tree, one page and one content stream per
 * page, then the given annotation objects. A cross-reference table is built from the offsets
 * recorded while appending. build returns the bytes, write saves them to a file, and
 * writeEncrypted passes a two-page build through PDFBox to add password protection. Every page is
 * 200 x 300 points with a black box, and only the first page carries the annotations.
 */
package com.solvalio.viewer.example;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * Writes the small PDFs the viewer tests open: pages of 200 x 300 points with a black box, the
 * given annotation dictionaries on the first page.
 */
final class TestPdfs
{
	static File write(File dir, String name, int pages, String... annots) throws Exception
	{
		return save(new File(dir, name), build(pages, annots));
	}

	/** The same document, encrypted with the user password "user". */
	static File writeEncrypted(File dir, String name) throws Exception
	{
		try (PDDocument doc = Loader.loadPDF(build(2))) {
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission()); //$NON-NLS-1$ //$NON-NLS-2$
			// The owner password is "owner" and the user password is "user", with default
			// permissions; the key length must be set before protect is called.
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			File f = new File(dir, name);
			doc.save(f);
			return f;
		}
	}

	static byte[] build(int pages, String... annots)
	{
		List<String> objs = new ArrayList<String>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>"); //$NON-NLS-1$
		StringBuilder kids = new StringBuilder();
		StringBuilder refs = new StringBuilder();
		// Objects are numbered 1 for the catalog, 2 for the page tree, 3 + 2i for page i and 4 +
		// 2i for its content. The annotations follow the last content stream, so with 2 pages they
		// become objects 7, 8 and so on.
		int first = 3 + 2 * pages;
		for (int i = 0; i < annots.length; i++)
		{
			refs.append(first + i).append(" 0 R "); //$NON-NLS-1$
		}
		// Holds slot 1 (object 2) for the page tree, which is set below once all kid references
		// are known.
		objs.add(null);
		for (int i = 0; i < pages; i++)
		{
			kids.append(3 + 2 * i).append(" 0 R "); //$NON-NLS-1$
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents " + (4 + 2 * i) + " 0 R" //$NON-NLS-1$ //$NON-NLS-2$
					+ (i == 0 && annots.length > 0 ? " /Annots [" + refs + "]" : "") + " >>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String content = "0 0 0 rg 40 60 120 180 re f"; //$NON-NLS-1$
			// /Length counts characters, which equals bytes because the output is encoded one byte
			// per character.
			objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String a : annots)
		{
			objs.add(a);
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n"); //$NON-NLS-1$
		int[] offsets = new int[objs.size()];
		for (int i = 0; i < objs.size(); i++)
		{
			// Each object's start is recorded before its header is written. Because the output is
			// ISO-8859-1, a character position equals its byte offset.
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int xref = out.length();
		// The subsection starts at object 0 and has size + 1 entries, because entry 0 is the
		// free-list head required before the real objects.
		out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int off : offsets)
		{
			// Each entry is exactly 20 bytes: a 10-digit offset, a generation, the in-use flag, a
			// space and a newline.
			out.append(String.format("%010d 00000 n \n", off)); //$NON-NLS-1$
		}
		out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static File save(File f, byte[] data) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}
}
