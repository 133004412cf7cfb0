/*
 * Holds an embedded font program's bytes and identifies its kind from the first bytes. It parses
 * the program lazily with fontbox, once, for its encoding and glyph indices. TrueType and OpenType
 * programs are also turned into an Android Typeface and a glyph-index Font, once, by way of a
 * temporary file. The parse and load steps are synchronized and cache their results, including the
 * outcome of a failed typeface attempt.
 */
package com.solvalio.android.pdfViewer.fonts.program;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;

import android.graphics.Typeface;

import com.solvalio.android.debug.DebugFlags;

/**
 * An embedded font program (Type 1, CFF, TrueType or OpenType), read with fontbox's parsers. A
 * TrueType or OpenType program is drawn through an Android Typeface made from its bytes.
 */
public class FontProgram {
	public static final int TYPE1 = 1;
	public static final int CFF = 2;
	public static final int TRUETYPE = 3;
	public static final int OPENTYPE = 4;

	private final byte[] data;
	private final int type;
	private Object parsed;
	private Typeface typeface;
	private android.graphics.fonts.Font glyphFont;
	private boolean typefaceTried;

	public FontProgram(ByteBuffer buffer) throws FontException {
		// Copies the buffer's remaining bytes and advances its position to the end.
		data = new byte[buffer.remaining()];
		buffer.get(data);
		if (data.length < 4)
			throw new FontException("Empty font program."); //$NON-NLS-1$
		int tag = ByteBuffer.wrap(data).getInt();
		// 0x00010000 and 'true' begin TrueType programs; 'OTTO' begins an OpenType program with
		// CFF outlines.
		if (tag == 0x00010000 || tag == 0x74727565) // 1.0, 'true'
			type = TRUETYPE;
		else if (tag == 0x4F54544F) // 'OTTO'
			type = OPENTYPE;
		else if (data[0] == 1 && data[1] == 0)
			type = CFF;
		else
			type = TYPE1;
	}

	public byte[] getData() {
		return data;
	}

	private synchronized Object parse() throws IOException {
		if (parsed == null) {
			if (type == TRUETYPE || type == OPENTYPE) {
				// Parsed as an embedded font, since embedded programs are often subsets without
				// all tables.
				parsed = new TTFParser(true).parse(new RandomAccessReadBuffer(data));
			} else if (type == CFF) {
				List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(data));
				// Only the first font of a CFF font set is used.
				parsed = fonts.get(0);
			} else if ((data[0] & 0xff) == 0x80) {
				parsed = org.apache.fontbox.type1.Type1Font.createWithPFB(data);
			} else {
				// The split falls just after "eexec" plus any CR/LF: for "...eexec\r\n" followed
				// by binary, it points at the first binary byte. With no "eexec", indexOf throws
				// and parse fails.
				int split = indexOf(data, "eexec") + 5; //$NON-NLS-1$
				while (split < data.length && (data[split] == '\r' || data[split] == '\n'))
					split++;
				byte[] clear = new byte[split];
				byte[] binary = new byte[data.length - split];
				System.arraycopy(data, 0, clear, 0, split);
				System.arraycopy(data, split, binary, 0, binary.length);
				parsed = org.apache.fontbox.type1.Type1Font.createWithSegments(clear, binary);
			}
		}
		return parsed;
	}

	private static int indexOf(byte[] data, String s) throws IOException {
		outer: for (int i = 0; i + s.length() <= data.length; i++) {
			for (int j = 0; j < s.length(); j++)
				if (data[i + j] != s.charAt(j))
					continue outer;
			return i;
		}
		throw new IOException("No eexec section in Type 1 font."); //$NON-NLS-1$
	}

	/** The program's built-in encoding (Type 1 and CFF), or null. */
	public Encoding getEncoding() {
		try {
			Object p = parse();
			org.apache.fontbox.encoding.Encoding e = null;
			if (p instanceof org.apache.fontbox.type1.Type1Font)
				e = ((org.apache.fontbox.type1.Type1Font) p).getEncoding();
			else if (p instanceof CFFType1Font)
				e = ((CFFType1Font) p).getEncoding();
			if (e == null)
				return null;
			Encoding result = new Encoding("BuiltIn"); //$NON-NLS-1$
			for (Map.Entry<Integer, String> entry : e.getCodeToNameMap().entrySet()) {
				Integer u = GlyphList.getUnicode(entry.getValue());
				result.setMapping(entry.getKey(), u == null ? 0 : (char) u.intValue(), entry.getValue());
			}
			return result;
		} catch (IOException ex) {
			return null;
		}
	}

	/** The glyph index of the named glyph, 0 if the program has none. */
	public int getGlyphIndex(String glyphName) throws IOException {
		Object p = parse();
		if (p instanceof TrueTypeFont)
			return ((TrueTypeFont) p).nameToGID(glyphName);
		if (p instanceof CFFType1Font)
			return ((CFFType1Font) p).nameToGID(glyphName);
		return 0;
	}

	/** The TrueType/OpenType program, or null for other kinds. */
	public TrueTypeFont getTrueTypeFont() {
		try {
			// parse caches its result, so both calls return the same object.
			return parse() instanceof TrueTypeFont ? (TrueTypeFont) parse() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The program as an Android Typeface; null where Android cannot draw it (Type 1, bare CFF). */
	public Typeface getTypeface() {
		loadTypeface();
		return typeface;
	}

	/** The program as an Android font that draws glyphs by index; null where Android cannot draw it. */
	public android.graphics.fonts.Font getGlyphFont() {
		loadTypeface();
		return glyphFont;
	}

	private synchronized void loadTypeface() {
		// typefaceTried is set before the attempt, so a failed load is never retried; Type 1 and
		// CFF programs are never tried.
		if (!typefaceTried && (type == TRUETYPE || type == OPENTYPE)) {
			typefaceTried = true;
			File file = null;
			try {
				// Typeface.createFromFile and Font.Builder are given a file, so the bytes are
				// first written to a temporary file.
				file = File.createTempFile("font", type == OPENTYPE ? ".otf" : ".ttf"); //$NON-NLS-1$ //$NON-NLS-2$
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				typeface = Typeface.createFromFile(file);
				glyphFont = new android.graphics.fonts.Font.Builder(file).build();
			} catch (RuntimeException | IOException e) {
				DebugFlags.logError(e);
			} finally {
				// The file is deleted whether or not loading succeeded.
				if (file != null)
					file.delete();
			}
		}
	}
}
