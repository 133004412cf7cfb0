/*
 * A simple font drawn as text with an Android Typeface. For each code it chooses a string the face
 * has a glyph for, caching the choice per code, and stretches it horizontally to the PDF width.
 * Measuring uses one shared paint at size 1000, so results are in 1/1000 em units. Default widths
 * come from standard-14 AFM metrics for unembedded standard fonts, and from measuring the chosen
 * text otherwise.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.util.Hashtable;

import org.apache.fontbox.afm.FontMetrics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.standard.StandardFontDescriptors;

/**
 * A simple font drawn through an Android Typeface: each code is drawn as its character (from the
 * encoding, ToUnicode, or the code itself in the symbol area), scaled to the width the PDF gives.
 * Widths not in the font dictionary come from the standard-14 metrics (fonts not embedded), else
 * from the typeface.
 */
public class TypefaceFont extends Font {
	protected Typeface typeface;
	private final FontMetrics metrics;
	private final Paint measurePaint = new Paint();
	/**
	 * Cache of the text chosen per code; deriveFont gives each derived font its own copy.
	 */
	private Hashtable<Integer, String> texts = new Hashtable<Integer, String>();

	public TypefaceFont(Typeface typeface, float size, String name, Encoding encoding, FontDescriptor descriptor) {
		super(name, size, encoding, descriptor);
		this.typeface = typeface;
		this.metrics = StandardFontDescriptors.getMetrics(name);
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/** The text drawn for a code: the first candidate that the typeface has a glyph for. */
	protected String getText(int code) {
		String s = texts.get(code);
		if (s == null) {
			Paint p = getMeasurePaint();
			String[] candidates = getCandidates(code);
			String first = null;
			for (int i = candidates.length - 1; i >= 0; i--) {
				if (candidates[i] != null && p.hasGlyph(candidates[i]))
					s = candidates[i];
				first = candidates[i] != null ? candidates[i] : first;
			}
			if (s == null)
				s = first != null ? first : "\0"; //$NON-NLS-1$
			texts.put(code, s);
		}
		return s;
	}

	/** The texts that may draw the code, best first (the first given is drawn if the face has none). */
	protected String[] getCandidates(int code) {
		return new String[] { encoding == null || encoding.getChar(code) == 0 ? null : String.valueOf(encoding.getChar(code)),
				toUnicode(code), String.valueOf((char) (0xF000 + code)), String.valueOf((char) code) };
	}

	/** A paint of the face at size 1000, changed only once (fonts are shared between threads). */
	private Paint getMeasurePaint() {
		// Typefaces are compared by reference; the paint is reset only when the typeface field
		// points to a different object.
		if (measurePaint.getTypeface() != typeface) {
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(1000);
		}
		return measurePaint;
	}

	@Override
	protected float getDefaultWidth(int code) {
		// Only unembedded fonts whose name has standard metrics use the AFM widths, looked up by
		// glyph name. A code with no glyph name gives -1.
		if (metrics != null && !embedded) {
			String name = encoding == null ? null : encoding.getGlyphName(code);
			return name == null ? -1 : metrics.getCharacterWidth(name);
		}
		String s = getText(code);
		// Measured at size 1000, so the value is already in glyph units; for example, 556 for a
		// character half an em wide plus a little.
		return s.charAt(0) == 0 ? -1 : getMeasurePaint().measureText(s);
	}

	@Override
	protected void drawGlyph(int code, Canvas canvas, Paint fill, Paint stroke, float width, Path clip) {
		String s = getText(code);
		// Whitespace and the "\0" marker draw nothing; the text cursor still advances by the width
		// that the caller works out.
		if (Character.isWhitespace(s.charAt(0)) || s.charAt(0) == 0)
			return;
		float natural = getMeasurePaint().measureText(s) / 1000f * size;
		// Stretches the face's natural width to the PDF width. With a 600-unit glyph at size 12,
		// natural is 7.2; a width of 6 gives sx of about 0.833. A zero on either side keeps the
		// natural width.
		float sx = natural > 0 && width > 0 ? width / natural : 1;
		// The y axis is mirrored; the clip path below gets the same scale so it lines up with the
		// drawn text.
		canvas.scale(sx, -1);
		for (Paint p : textPaints(fill, stroke))
			canvas.drawText(s, 0, 0, p);
		if (clip != null) {
			// A fill-only copy carries the face and size for the outline, which is added to clip
			// at the origin before the scale is applied to it.
			textPaints(new Paint(), null)[0].getTextPath(s, 0, s.length(), 0, 0, clip);
			Matrix m = new Matrix();
			m.setScale(sx, -1);
			clip.transform(m);
		}
	}

	/** Copies of the fill and stroke paints that are given, for text of this face and size. */
	protected Paint[] textPaints(Paint fill, Paint stroke) {
		// One paint for each of fill and stroke that is given, fill first. A stroke-only call gets
		// a single paint copied from stroke and set to STROKE.
		Paint[] paints = new Paint[(fill != null ? 1 : 0) + (stroke != null ? 1 : 0)];
		for (int i = 0; i < paints.length; i++) {
			paints[i] = new Paint(i == 0 && fill != null ? fill : stroke);
			paints[i].setTypeface(typeface);
			paints[i].setTextSize(size);
			if (i == paints.length - 1 && stroke != null)
				paints[i].setStyle(Paint.Style.STROKE);
		}
		return paints;
	}

	@Override
	public Font deriveFont(float newSize) {
		TypefaceFont f = (TypefaceFont) super.deriveFont(newSize);
		f.texts = new Hashtable<Integer, String>(texts);
		return f;
	}
}
