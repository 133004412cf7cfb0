/*
 * Names a document by its file: getName and getPath come from the File, and every getBytes call
 * reads the whole file anew, so it always sees what a save last wrote there.
 */
package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A document read from a file, which it is saved back to.
 */
public class FilePDFSource extends PDFSource {
	private File file;

	public FilePDFSource(String path) {
		file = new File(path);
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean canSave() {
		return true;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public byte[] getBytes() throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
