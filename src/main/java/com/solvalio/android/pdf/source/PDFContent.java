package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The bytes of a written PDF file, read and overwritten by offset: signing fills in a signature's
 * byte range and value in place, and hands the signed ranges to the digest.
 */
public class PDFContent {
	private RandomAccessFile file;

	public PDFContent(File file) throws IOException {
		this.file = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
	}

	public long length() throws IOException {
		return file.length();
	}

	/** Overwrites the bytes at offset. */
	public void setBytes(byte[] bytes, long offset) throws IOException {
		file.seek(offset);
		file.write(bytes);
	}

	/** Writes length bytes from offset on to out. */
	public void writeContents(OutputStream out, long offset, long length) throws IOException {
		byte[] buf = new byte[8192];
		file.seek(offset);
		while (length > 0) {
			int n = file.read(buf, 0, (int) Math.min(buf.length, length));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			length -= n;
		}
	}

	public void close() throws IOException {
		file.close();
	}
}
