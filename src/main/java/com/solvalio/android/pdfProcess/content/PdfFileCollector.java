package com.solvalio.android.pdfProcess.content;

import com.solvalio.android.pdf.io.PdfUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that retrieves a list of files given a list of file names. The
 * file names may contain the wildcard pattern '*' or the '?'
 * 
 * 
 */
@SuppressWarnings("nls")
public class PdfFileCollector {

	/**
	 * Given a list of file descriptions, some of which may contain the wildcard
	 * characters '*' and '?', returns a list of file names with pathname
	 * included.
	 * 
	 * @param fileList
	 *            A list of file file names of file search patterns.
	 * @return A Vector of Strings representing fully quailified file names.
	 */
	public static Vector collectFiles(Vector fileList) {

		// A sorted set: results come back ordered, and a file reached by several entries appears
		// once by canonical path.
		TreeSet filesCollection = new TreeSet();

		try {

			for (int i = 0; i < fileList.size(); i++) {
				String fileName = PdfUtil.getString(fileList.get(i));

				File fileAsIs = new File(fileName);

				// If it is fully qualified name of file and it exist, add it to
				// the list
				if (fileAsIs.exists()) {
					// If it's a directory, add all files within the directory.
					if (fileAsIs.isDirectory()) {
						File[] files = fileAsIs.listFiles();
						// Only direct child files are added; subdirectories are not descended
						// into. A folder that cannot be listed (null) adds nothing.
						for (int k = 0; files != null && k < files.length; k++) {
							if (!files[k].isDirectory()) {
								filesCollection.add(files[k].getCanonicalPath());
							}
						}
					} else {
						filesCollection.add(fileAsIs.getCanonicalPath());
					}
					continue; // Get the next file description
				}

				// If we got this far, that means either the file doesn't exist,
				// or the file name is a
				// wildcard pattern. Let's see if we can match files.

				// Let's see if there is a path. Everything up to the last
				// separator char is the path.
				int lastSep = fileName.lastIndexOf(File.separator);
				// Wildcards work only in the last name part; the parent path, separator included,
				// is used as is.
				if (lastSep >= 0) {
					File parentDir = new File(fileName.substring(0, lastSep + 1));
					String pattern = fileName.substring(lastSep + 1);

					File[] files = parentDir.listFiles(new WildcardFileFilter(pattern));

					if (files != null)
						for (int k = 0; k < files.length; k++) {
							filesCollection.add(files[k].getCanonicalPath());
						}

				} else {
					// If we got this far, then we have a wildcard pattern with
					// no path.
					// Match against all files in the current working directory.
					File currentDir = new File(System.getProperty("user.dir"));

					File[] files = currentDir.listFiles(new WildcardFileFilter(fileName));

					if (files != null) {
						for (int k = 0; k < files.length; k++) {
							filesCollection.add(files[k].getCanonicalPath());
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException ends the whole loop; entries already collected are still returned.
			e.printStackTrace();
		}

		return new Vector(filesCollection);

	}

	/**
	 * Returns a list of PDF files only, based on the file description given in
	 * the supplied file description list
	 * 
	 * @param pdfFileNames
	 * @return
	 */
	public static Vector filterPdfFiles(Vector pdfFileNames) {
		Vector files = PdfFileCollector.collectFiles(pdfFileNames);
		if (files.size() > 0) {
			// Matches the whole path case-insensitively, so "A.PDF" is kept.
			Pattern filePattern = Pattern.compile(".*\\.pdf", Pattern.CASE_INSENSITIVE);

			// Walks backwards, so removing an entry does not shift ones not yet checked.
			for (int i = files.size() - 1; i >= 0; i--) {
				Matcher fileMatcher = filePattern.matcher(PdfUtil.getText(files.get(i)));

				if (!fileMatcher.matches()) {
					files.remove(i);
				}
			}
			return files;
		}
		return files;
	}

	// Inner class to support wildcard matching of file names.
	private static class WildcardFileFilter implements FileFilter {
		String wildcard = null;
		Pattern pattern = null;

		WildcardFileFilter(String filePattern) {
			wildcard = filePattern;

			compilePattern();
		}

		private void compilePattern() {
			if (wildcard != null) {
				// Is this star or star DOT star?
				if ("*".equals(wildcard) || "*.*".equals(wildcard)) {
					// "*.*" also matches names without a dot.
					pattern = Pattern.compile(".*");
				} else {

					// Regex characters are escaped before "*" and "?" are replaced, so the dots of
					// the inserted ".*" stay unescaped: "rep?(1).pdf" becomes "rep.{1}\(1\)\.pdf".
					String tmp = wildcard.replaceAll("[.()\\[\\]{}+^$|\\\\]", "\\\\$0");

					tmp = tmp.replaceAll("\\*", ".*");
						tmp = tmp.replaceAll("\\?", ".{1}"); // '?' matches exactly
																	// one character
					tmp = tmp.toLowerCase();
					pattern = Pattern.compile(tmp, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				}
			}
		}

		@Override
		public boolean accept(File filename) {
			if (pattern == null)
				return false;

			if (filename.isDirectory()) {
				return false;
			}
			// matches() needs the whole file name to fit the pattern.
			Matcher m = pattern.matcher(filename.getName());

			if (m.matches())
				return true; // This file name matches our file pattern

			return false; // No match
		}

	}
}
