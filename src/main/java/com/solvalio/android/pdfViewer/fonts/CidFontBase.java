/*
 * Implements the CID-keyed drawing path shared by CID fonts. Byte codes are read through the CMap,
 * or as two-byte big-endian values without one, and turned into CIDs. CIDs are measured from
 * CidWidths and drawn either as glyph indices of an embedded TrueType program or as text from the
 * candidate Unicode sources. The setters run before drawing, since the CMap, widths and maps they
 * install change how every code is read and measured.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.program.FontProgram;

/**
 * A CID font (the descendant of a Type 0 font): codes are read and turned into CIDs by the Type 0
 * font's CMap (two-byte Identity without one) and widths come from W/DW. An embedded TrueType
 * program draws each CID's glyph index (CIDToGIDMap); other fonts draw each CID as its Unicode text
 * (from a CID-to-Unicode map, the embedded program's cmap, or ToUnicode).
 */
public abstract class CidFontBase extends TypefaceFont {
	protected final FontProgram program;
	private CMap cmap;
	private ToUnicodeMap cidToUnicode;
	private StringBuffer cidToGid;
	private CidWidths cidWidths;
	private boolean type2;
	/**
	 * These are the values used when setVerticalDefaults is never called: origin 880 and advance
	 * 1000, both in glyph space.
	 */
	private float verticalOrigin = 880, verticalAdvance = 1000;

	protected CidFontBase(Typeface typeface, FontProgram program, float size, String name, Encoding encoding, FontDescriptor fd) {
		super(typeface != null ? typeface : FontRegistry.getTypeface(name, fd), size, name, encoding, fd);
		this.program = program;
	}

	@Override
	protected int nextCode(final char[] codes, final int[] pos) {
		// Without a CMap, codes are two bytes with the high byte first, e.g. bytes 0x01 0x23 give
		// 0x0123; a lone trailing byte is returned as its own code.
		if (cmap == null) {
			int hi = codes[pos[0]++] & 0xff;
			return pos[0] < codes.length ? hi << 8 | codes[pos[0]++] & 0xff : hi;
		}
		try {
			// The anonymous stream lets the CMap take as many bytes as its code space ranges need,
			// advancing the shared pos[0]; -1 marks the end.
			return cmap.readCode(new InputStream() {
				@Override
				public int read() {
					return pos[0] < codes.length ? codes[pos[0]++] & 0xff : -1;
				}
			});
		} catch (IOException e) {
			// A read failure yields code 0 rather than ending the text.
			return 0;
		}
	}

	/** The CID of a code. */
	public int toCid(int code) {
		return cmap == null ? code : cmap.toCID(code);
	}

	@Override
	public float getWidth(int code) {
		int cid = toCid(code);
		// Without W widths, the font's MissingWidth is used if it was set, else 1000.
		return cidWidths != null ? cidWidths.getWidth(cid) : missingWidth >= 0 ? missingWidth : 1000;
	}

	/** The glyph index of an embedded TrueType program for the code (CIDToGIDMap, else identity). */
	private int toGid(int code) {
		int cid = toCid(code);
		// Each char holds one 16-bit glyph index; a CID past the map's end draws glyph 0.
		return cidToGid != null ? (cid < cidToGid.length() ? cidToGid.charAt(cid) : 0) : cid;
	}

	/**
	 * An embedded TrueType/OpenType program draws the glyph of its index; its text (as other CID
	 * fonts draw) gives the outline for a text clip.
	 */
	@Override
	protected void drawGlyph(int code, Canvas canvas, Paint fill, Paint stroke, float width, Path clip) {
		// Only embedded programs that provide an Android Font draw by glyph index; every other
		// font takes TypefaceFont's text path.
		android.graphics.fonts.Font glyphs = embedded && program != null ? program.getGlyphFont() : null;
		if (glyphs == null) {
			super.drawGlyph(code, canvas, fill, stroke, width, clip);
			return;
		}
		// The text path runs with no paints, only to add the outline to clip, because drawing
		// glyphs by index yields no path.
		if (clip != null)
			super.drawGlyph(code, canvas, null, null, width, clip);
		// Flips y because this canvas is y up while glyphs draw y down; the caller's save and
		// restore undo the flip.
		canvas.scale(1, -1);
		// Draws once per paint from textPaints, so a fill-and-stroke mode draws the glyph twice at
		// the origin.
		for (Paint p : textPaints(fill, stroke))
			canvas.drawGlyphs(new int[] { toGid(code) }, 0, new float[2], 0, 1, glyphs, p);
	}

	@Override
	protected String[] getCandidates(int code) {
		int cid = toCid(code);
		String ttfText = null;
		// The TrueType cmap is consulted only for embedded programs.
		TrueTypeFont ttf = program == null || !embedded ? null : program.getTrueTypeFont();
		if (ttf != null) {
			int gid = toGid(code);
			try {
				CmapLookup lookup = ttf.getUnicodeCmapLookup(false);
				List<Integer> chars = lookup == null ? null : lookup.getCharCodes(gid);
				// Only the first Unicode code point mapped to the glyph is kept.
				if (chars != null && !chars.isEmpty())
					ttfText = new String(Character.toChars(chars.get(0)));
			} catch (IOException e) {
				ttfText = null;
			}
		}
		// Candidates in this order: the CID-to-Unicode map, the embedded cmap, then ToUnicode or
		// the encoding; any of them may be null.
		return new String[] { cidToUnicode != null ? cidToUnicode.toUnicode(cid) : null, ttfText, toUnicode(code) };
	}

	@Override
	public int getWritingMode() {
		// Vertical writing comes only from the CMap's WMode; without a CMap, text is horizontal.
		return cmap == null ? 0 : cmap.getWMode();
	}

	@Override
	protected float getVerticalOrigin() {
		return verticalOrigin;
	}

	@Override
	protected float getVerticalAdvance(int code) {
		return verticalAdvance;
	}

	public boolean hasUnicodeMapping() {
		return cidToUnicode != null;
	}

	public void setCidToUnicode(ToUnicodeMap cidToUnicode) {
		this.cidToUnicode = cidToUnicode;
	}

	/** The CID to glyph index map, two big-endian bytes per CID as chars; null for identity. */
	public void setCidToGidMap(StringBuffer cidToGid) {
		this.cidToGid = cidToGid;
	}

	/** Sets the predefined CMap (e.g. Identity-H, UniJIS-UCS2-H) that reads the codes. */
	public void setEncodingName(String name) throws IOException {
		// Replaces any CMap set earlier, including one from loadEncoding.
		cmap = new CMapParser().parsePredefined(name);
	}

	/** Reads an embedded CMap that reads the codes. */
	public void loadEncoding(InputStream in) throws IOException {
		cmap = new CMapParser().parse(new RandomAccessReadBuffer(in));
	}

	public void setCidWidths(int first, int last, CidWidths cidWidths) {
		this.cidWidths = cidWidths;
	}

	/** The DW2 entry: vertical origin and advance (glyph space, the advance negative downwards). */
	public void setVerticalDefaults(int originY, int advanceY) {
		verticalOrigin = originY;
		// DW2 gives the advance as a negative number for downward text; negating it stores it
		// positive, as getVerticalAdvance expects, e.g. -1000 becomes 1000.
		verticalAdvance = -advanceY;
	}

	public void setType2(boolean type2) {
		this.type2 = type2;
	}
}
