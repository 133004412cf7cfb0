/*
 * Base of all fonts: it walks a string of codes, reads each with nextCode, measures it with
 * getWidth and asks the subclass to draw its glyph, summing the text advance. Subclasses supply
 * drawGlyph and getDefaultWidth, and may change how codes are read and how vertical text is laid
 * out. The loader sets widths, missing width, ToUnicode and the embedded flag after construction.
 * deriveFont clones the font shallowly, so fonts of other sizes share these settings.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.render.TextMeasurer;

/**
 * A font at a size: it measures strings of character codes and draws them on a Canvas whose
 * origin is the text origin, y up, in text space units (the font size scales the glyphs). Widths
 * are in glyph space (1/1000 of the size); those of the font dictionary (Widths) win over the
 * program's own.
 */
public abstract class Font implements Cloneable {
	protected float size;
	protected String baseFont;
	protected Encoding encoding;
	protected FontDescriptor descriptor;
	protected ToUnicodeMap toUnicode;
	protected boolean embedded;
	/**
	 * The code of widths[0]; widths[i] belongs to code firstChar + i.
	 */
	protected int firstChar;
	protected float[] widths;
	/**
	 * -1 means not set, so getWidth can tell an unset value from a real 0.
	 */
	protected float missingWidth = -1;

	protected Font(String baseFont, float size, Encoding encoding, FontDescriptor descriptor) {
		this.baseFont = baseFont;
		this.size = size;
		this.encoding = encoding;
		this.descriptor = descriptor;
	}

	/**
	 * Draws the glyph of the code at the canvas origin (y up, text space units) with the fill and/or
	 * stroke paint (either may be null), and adds its outline to clip where clip is not null.
	 * width is the advance (text space units) that the glyph should take.
	 */
	protected abstract void drawGlyph(int code, Canvas canvas, Paint fill, Paint stroke, float width, Path clip);

	/** The program's own width of the glyph (glyph space), or -1 if unknown. */
	protected abstract float getDefaultWidth(int code);

	/** Reads the next character code, advancing pos[0]. Simple fonts use one byte per code. */
	protected int nextCode(char[] codes, int[] pos) {
		return codes[pos[0]++] & 0xff;
	}

	/** The width of the glyph for the code, in glyph space. */
	public float getWidth(int code) {
		// Dictionary widths cover codes firstChar to firstChar + length - 1; e.g. firstChar 32
		// with 95 widths covers 32..126, and code 127 falls to the program.
		if (widths != null && code >= firstChar && code - firstChar < widths.length)
			return widths[code - firstChar];
		float w = getDefaultWidth(code);
		// Falls back to the program's width, then the missing width, then 0.
		return w >= 0 ? w : missingWidth >= 0 ? missingWidth : 0;
	}

	/**
	 * Draws the codes from the text origin on (the canvas is set to text space) in the state's text
	 * render mode, and returns the advance in text space units (before horizontal scaling). With a
	 * clip matrix (text space to user space) and a clipping render mode the glyph outlines are added
	 * to the state's text clip.
	 */
	public float draw(char[] codes, Canvas canvas, GraphicsState state, Matrix clipMatrix) {
		// Only the low two bits pick the painting: 0 fill, 1 stroke, 2 both, 3 neither; modes 4 to
		// 7 paint the same way and also clip.
		int mode = state.renderMode & 3;
		Paint fill = mode == 0 || mode == 2 ? state.getFillPaint() : null;
		Paint stroke = mode == 1 || mode == 2 ? state.getStrokePaint() : null;
		// Outlines are collected only when there is a matrix to bring them to user space and the
		// mode clips.
		Path clip = clipMatrix != null && state.isTextClipping() ? new Path() : null;
		// A separate path per glyph lets each outline be shifted to its own position before it
		// joins the text clip.
		Path glyphClip = clip == null ? null : new Path();
		boolean vertical = getWritingMode() == 1;
		float advance = 0;
		int[] pos = new int[1];
		while (pos[0] < codes.length) {
			int start = pos[0];
			int code = nextCode(codes, pos);
			float w = getWidth(code) / 1000f * size;
			// Vertical writing centres each glyph on the line, half its width to the left, and
			// moves it down by the advance so far plus the vertical origin; e.g. width 1000 at
			// size 10 gives dx = -5.
			float dx = vertical ? -w / 2 : advance;
			float dy = vertical ? -advance - getVerticalOrigin() / 1000f * size : 0;
			// Save and restore keep each glyph's translation, and any transform the subclass
			// applies, out of the next glyph.
			canvas.save();
			canvas.translate(dx, dy);
			if (glyphClip != null)
				glyphClip.reset();
			drawGlyph(code, canvas, fill, stroke, w, glyphClip);
			canvas.restore();
			// glyphClip is in glyph-local coordinates, so it is offset by the same dx and dy used
			// for drawing.
			if (clip != null)
				clip.addPath(glyphClip, dx, dy);
			// Character spacing is added after every code, in vertical writing too; e.g. width 500
			// at size 12 with charSpacing 1 advances 7.
			advance += (vertical ? getVerticalAdvance(code) / 1000f * size : w) + (float) state.charSpacing;
			// Word spacing applies only to a single-byte code 32, so a two-byte code 32 does not
			// get it.
			if (code == 32 && pos[0] - start == 1)
				advance += (float) state.wordSpacing;
		}
		if (clip != null) {
			// The clip is collected in text space and moved to user space once, at the end.
			clip.transform(clipMatrix);
			state.addClipPath(clip);
		}
		return advance;
	}

	/** As draw, for the codes of a string. */
	public float drawText(PdfString text, Canvas canvas, GraphicsState state, Matrix clipMatrix) {
		return draw(text.getChars(), canvas, state, clipMatrix);
	}

	/** The width of the codes at this size, with the measurer's spacing and scaling. */
	public double measure(char[] codes, TextMeasurer measurer) {
		double width = 0;
		int[] pos = new int[1];
		while (pos[0] < codes.length) {
			int start = pos[0];
			int code = nextCode(codes, pos);
			// The same per-code sum as draw, but horizontal only and scaled at the end; e.g. two
			// codes of width 500 at size 10 with charSpacing 1 and scaling 1 give 12.
			width += getWidth(code) / 1000.0 * size + measurer.charSpacing;
			if (code == 32 && pos[0] - start == 1)
				width += measurer.wordSpacing;
		}
		// Horizontal scaling multiplies the spacing as well as the glyph widths.
		return width * measurer.horizontalScaling;
	}

	public double measureWidth(char[] codes, TextMeasurer measurer) {
		return measure(codes, measurer);
	}

	public double measureText(char[] codes, TextMeasurer measurer) {
		return measure(codes, measurer);
	}

	/** The text as codes of this font; with strict, null where a character has no code. */
	public byte[] encode(String text, boolean strict) {
		// Fonts without an encoding encode as WinAnsi.
		return (encoding != null ? encoding : Encoding.getEncoding("WinAnsiEncoding")).encode(text, strict); //$NON-NLS-1$
	}

	/** The Unicode text of a code: from ToUnicode, else the encoding; null if unknown. */
	public String toUnicode(int code) {
		String s = toUnicode == null ? null : toUnicode.toUnicode(code);
		// A char of 0 from the encoding counts as no mapping, so the result stays null.
		if (s == null && encoding != null && encoding.getChar(code) != 0)
			s = String.valueOf(encoding.getChar(code));
		return s;
	}

	/** 0 for horizontal writing, 1 for vertical. */
	public int getWritingMode() {
		return 0;
	}

	/** The vertical origin (glyph space, above the glyph's top) of vertical writing. */
	protected float getVerticalOrigin() {
		return 880;
	}

	/** The advance of vertical writing (glyph space, positive downwards). */
	protected float getVerticalAdvance(int code) {
		return 1000;
	}

	/** This font at another size. */
	public Font deriveFont(float newSize) {
		try {
			// Object.clone is shallow, so the copy shares the widths array, encoding and maps with
			// the original.
			Font f = (Font) clone();
			f.size = newSize;
			return f;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Font withSize(float newSize) {
		return deriveFont(newSize);
	}

	/** The size rounded down to a tenth, as appearance streams write it, so that fitted text still fits. */
	public float fitSize(float newSize) {
		// The small epsilon keeps a value that float rounding leaves a hair below a tenth from
		// dropping a whole tenth; e.g. 12.37 gives 12.3.
		return (float) Math.floor(newSize * 10 + 1e-3) / 10f;
	}

	public float getSize() {
		return size;
	}

	public float getFontSize() {
		return size;
	}

	public float getScale() {
		return size;
	}

	/** Ascent above the baseline at this size. */
	public float getAscent() {
		// A missing descriptor or a zero Ascent falls back to 750, which is 7.5 at size 10.
		return (descriptor != null && descriptor.getAscent() != 0 ? descriptor.getAscent() : 750) / 1000f * size;
	}

	/** Descent below the baseline at this size, as a positive distance. */
	public float getDescent() {
		// Descent is negative in the descriptor, and abs turns it into a distance; the default
		// -250 gives 2.5 at size 10.
		return Math.abs(descriptor != null && descriptor.getDescent() != 0 ? descriptor.getDescent() : -250) / 1000f * size;
	}

	/** The height of a line: ascent plus descent. */
	public float getHeight() {
		return getAscent() + getDescent();
	}

	public double getLineHeight() {
		return getHeight();
	}

	public String getBaseFont() {
		return baseFont;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public FontDescriptor getFontDescriptor() {
		return descriptor;
	}

	public void setToUnicode(ToUnicodeMap toUnicode) {
		this.toUnicode = toUnicode;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/** Sets the widths of codes first to last (null keeps the program's widths). */
	public void setWidths(int first, int last, float[] widths) {
		// last is not stored; the array length alone bounds the range that getWidth reads.
		this.firstChar = first;
		this.widths = widths;
	}

	public void setMissingWidth(float missingWidth) {
		this.missingWidth = missingWidth;
	}
}
