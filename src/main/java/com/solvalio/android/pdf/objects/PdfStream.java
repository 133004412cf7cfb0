/*
 * Holds a stream's dictionary together with its data in stored (encoded) form, and converts
 * between that form and the decoded data. Readers call getData, which decodes through
 * StreamFilters using this dictionary's /Filter. Setters replace the stored bytes, and those that
 * take decoded data also clear the filter so the bytes count as unfiltered. writeTo is the only
 * place data is compressed: a stream with no /Filter is deflated and recorded as FlateDecode on
 * the stream itself, then optionally encrypted and written with its /Length.
 */
package com.solvalio.android.pdf.objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

import com.solvalio.android.common.Style;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.filters.StreamFilters;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * A stream: a dictionary and its data. The data is kept as it is stored (encoded by the filters
 * that /Filter names); getData decodes it. Data set with setData is stored Flate-compressed when
 * written.
 */
public class PdfStream extends PdfDictionary {
	/**
	 * The owning document, set by a constructor or setDocument and carried over by copy.
	 */
	protected PdfDocument document;
	/**
	 * Set only by the constructor that takes a source; nothing in this class reads it.
	 */
	private PdfStreamSource streamSource;
	/**
	 * Stored bytes; null until set, which getEncodedData treats as empty.
	 */
	private byte[] encoded;

	public PdfStream() {
	}

	/**
	 * Takes over the dictionary's entries and object reference; a null dict gives an empty stream.
	 */
	public PdfStream(PdfDictionary dict) {
		if (dict != null) {
			entries.putAll(dict.entries);
			reference = dict.reference;
		}
	}

	public PdfStream(PdfDictionary dict, PdfStreamSource source) {
		this(dict);
		streamSource = source;
	}

	public PdfStream(PdfDictionary dict, PdfDocument document) {
		this(dict);
		this.document = document;
	}

	public PdfStreamSource getStreamSource() {
		return streamSource;
	}

	public void setDocument(PdfDocument document) {
		this.document = document;
	}

	/** The data as stored, encoded by the stream's filters. */
	public byte[] getEncodedData() throws PDFException {
		// Returns the held array itself, not a copy, so changing it changes the stream.
		return encoded == null ? new byte[0] : encoded;
	}

	/** Sets the data as stored, encoded by the filters that the dictionary names. */
	public void setRawData(byte[] data) {
		encoded = data;
		markModified();
	}

	public void setFilteredData(byte[] data) {
		setRawData(data);
	}

	/** Sets the stored data and the one filter that encoded it. */
	public void writeBytesWithFilter(byte[] data, String filter) {
		// /DecodeParms belong to the previous filter and would be applied wrongly to the new data.
		remove("DecodeParms"); //$NON-NLS-1$
		// setData passes null so the stream names no filter, which is what writeTo tests before it
		// compresses.
		put("Filter", filter == null ? null : new PdfName(filter)); //$NON-NLS-1$
		setRawData(data);
	}

	/** The decoded data. */
	public byte[] getData() throws PDFException {
		return StreamFilters.decode(getEncodedData(), this);
	}

	public byte[] getBytes() throws PDFException {
		return getData();
	}

	/** Sets the decoded data; it is stored unfiltered until written. */
	public void setData(byte[] data) throws PDFException {
		writeBytesWithFilter(data, null);
	}

	public void put(byte[] data) throws PDFException {
		setData(data);
	}

	public InputStream getInputStream() throws PDFException {
		return new ByteArrayInputStream(getData());
	}

	/** The decoded data as a stream; null when it cannot be decoded. */
	public InputStream getDataStream() {
		try {
			return getInputStream();
		} catch (PDFException e) {
			return null;
		}
	}

	/** Appends the text, one byte a character, to the decoded data. */
	public void writeString(String text) {
		try {
			// Each call decodes the whole data and rebuilds it; characters above 255 do not fit in
			// one byte and become '?'.
			byte[] data = getData();
			byte[] add = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			byte[] all = java.util.Arrays.copyOf(data, data.length + add.length);
			System.arraycopy(add, 0, all, data.length, add.length);
			// setData drops the old filter, so the result stays unfiltered until writeTo
			// compresses it.
			setData(all);
		} catch (PDFException e) {
			// Wrapped in an unchecked exception because this method declares no PDFException.
			throw new IllegalStateException(e);
		}
	}

	/** Called where the data changes; the document writer writes every stream whole, so nothing is kept. */
	public void markModified() {
	}

	/** Hooks of content streams that are written with save and restore state; a plain stream has none. */
	public void saveState() {
	}

	public void restoreState() {
	}

	public void setResources(PdfResources resources) {
		put("Resources", resources); //$NON-NLS-1$
	}

	public void setResources(PdfDictionary resources) {
		put("Resources", resources); //$NON-NLS-1$
	}

	/** The stored form of the stream; styleType names the filter it is stored with. */
	public Style getStyle(String styleType) throws PDFException {
		return new Style(styleType, getEncodedData());
	}

	@Override
	public PdfObject copy() {
		// The copy shares the stored byte array and the document, but not the stream source.
		PdfStream s = new PdfStream();
		copyEntries(s);
		s.document = document;
		s.encoded = encoded;
		return s;
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException {
		byte[] data = getEncodedData();
		// Only unfiltered data is compressed; this also sets /Filter on the stream itself, so a
		// second write sends the already compressed bytes without compressing them again.
		if (getRaw("Filter") == null) { //$NON-NLS-1$
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);
			dOut.write(data);
			// close finishes the deflate stream; without it the output would lack its final block.
			dOut.close();
			data = bOut.toByteArray();
			writeBytesWithFilter(data, "FlateDecode"); //$NON-NLS-1$
		}
		if (securityHandler != null) {
			// Encryption comes after compression, so a reader decrypts first and then inflates.
			data = securityHandler.encrypt(data, objNum, generation);
		}
		// Must be set before the dictionary is written, and counts the bytes as written,
		// including, for example, a 16-byte AES IV.
		put("Length", new PdfInteger(data.length)); //$NON-NLS-1$
		super.writeTo(o, securityHandler, objNum, generation);
		o.writeString("\nstream\n"); //$NON-NLS-1$
		o.write(data);
		o.writeString("\nendstream"); //$NON-NLS-1$
	}
}
