/*
 * Models a PDF FreeText annotation: the text, font, size, colours, alignment, rotation and intent.
 * Every setter mirrors its change into the annotation dictionary (Q, DA, DS, IT, Rotate) and
 * clears the wrapped-line cache through invalidate. getLines wraps the contents to the box width
 * with the shared lazily built Paint. drawText renders those lines into a recorded Picture, and
 * writeText emits them to a PDF content stream. readFromDictionary parses Q, Rotate, IT, DA and
 * then DS before handing off to the superclass. create picks the subclass from the IT entry, and
 * createNode and fillDictionary convert between a style node and the dictionary.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.FreeText;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.TransformResult;
import com.solvalio.android.pdf.form.field.DefaultAppearance;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.FontRegistry;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout depends on the text, font, size, width and rotation; any setter that changes one of these
 * calls invalidate so the next getLines call wraps the text again.
 */
public class FreeTextBox extends ShapeAnnotationBase implements FreeText {
	// Horizontal Alignment
	/**
	 * Left aligned horizontal text
	 */
	protected int horizontalAlignment = 0;

	// Vertical alignment
	/**
	 * Align the text to the top of the free text box
	 */
	protected int verticalAlignment = 3;

	/**
	 * The IT name; "FreeTextTypewriter" makes drawText and writeText draw every line even past the
	 * bottom edge.
	 */
	private String intent;

	protected StandardFontTF font = DEFAULT_FONT;
	private float fontSize = 12;
	/**
	 * Output of wrapText for the current contents, or null when stale; invalidate clears it and
	 * getLines refills it.
	 */
	protected Vector cachedLines;

	private static final float HELVETICA_WIDTH_A = 931f;
	private static final float HELVETICA_WIDTH_B = 225f;
	private static final float HELVETICA_WIDTH_C = 805f;
	private static final float HELVETICA_WIDTH_D = 250f;
	private static final float HELVETICA_WIDTH_E = 898f;
	private static final float HELVETICA_WIDTH_F = 218f;

	private static final StandardFontTF DEFAULT_FONT = FontRegistry.find("helvetica");
	
	protected static final int DEFAULT_FLAGS = 1;
	/**
	 * ARGB, opaque black; the colour setters replace only the RGB part, and the alpha changes only
	 * through setAlpha or readFromDictionary.
	 */
	protected int textColor = 0xFF000000;
	protected int borderColor = 0xFF000000;
	private int rotation;
	
	/**
	 * Font resource name taken from a parsed DA string; when non-null, updateDefaultAppearance
	 * writes it as is instead of deriving one from the registry font.
	 */
	protected String defaultFontName;

	/**
	 * Matches a DS colour entry with exactly six hex digits, e.g. "color: #1A2B3C";
	 * readFromDictionary reads the last six characters of the match as the RGB.
	 */
	private static final Pattern COLOR_PATTERN = Pattern.compile("color\\s*:\\s*#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches "font:" then one or more words, each followed by whitespace, then a size in points,
	 * e.g. "font: bold Helvetica 12pt".
	 */
	private static final Pattern FONT_PATTERN = Pattern.compile("font\\s*:\\s*(\\w+\\s+)+\\d+pt", Pattern.CASE_INSENSITIVE);
	private static final Pattern ALIGN_PATTERN = Pattern.compile("text-align\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE);
	/**
	 * Built lazily by getPaint and shared by wrapping, measuring and drawing, so the font, size
	 * and colour setters must keep it in step.
	 */
	private Paint paint;

	/**
	 * Uses a page height of 0 and starts with a 1-unit border and an opaque white fill;
	 * setContents also clears the line cache.
	 */
	public FreeTextBox (String text) {
		super(0f);
		setBorderWidth (1f);
		setContents (text);
		setColor(0xFFFFFFFF);
	}

	public FreeTextBox (float pageHeight) {
		super(pageHeight);
		setBorderWidth (1f);
		setColor(0xFFFFFFFF);
	}

	@Override
	public String getSubtype () {
		return "FreeText";
	}

	/**
	 * The target must be a FreeTextBox or the cast throws; each setter call also rewrites the
	 * target's own dictionary entries (Q, DS, DA) where those setters do so.
	 */
	@Override
	public void copyTo (BaseAnnotation to) {
		super.copyTo (to);
		FreeTextBox fta = (FreeTextBox)to;
		fta.setIntent (getIntent ());
		fta.setStandardFont(font);
		fta.setFontSize(getFontSize());
		fta.setTextColor (getTextColor ());
		fta.setBorderWidth(getBorderWidth());
		fta.setBorderColor(getBorderColor());
		fta.setAlignHorizontal(getAlignHorizontal());
		fta.setAlignVertical(getAlignVertical());
	}

	/**
	 * The text changed, so the cached wrapped lines must be dropped.
	 */
	@Override
	public void setContents (String text) {
		super.setContents (text);
		invalidate();
	}

	/**
	 * @return the horizontal alignment of the text
	 */
	@Override
	public int getAlignHorizontal() {
		return horizontalAlignment;
	}

	/**
	 * Sets the horizontal alignment of the text
	 * @param horizontalAlignment 0 (left), 1 (center) or 2 (right)
	 */
	@Override
	public void setAlignHorizontal(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		invalidate();

		// Q is written only once a dictionary exists; the field alone drives drawing.
		if (dict != null) {
			dict.put("Q", new PdfInteger(horizontalAlignment));
		}
	}

	/**
	 * @return the vertical alignment of the text
	 */
	@Override
	public int getAlignVertical() {
		return verticalAlignment;
	}

	/**
	 * Sets the vertical alignment of the text
	 * @param verticalAlignment 3 (top), 1 (middle) or 4 (bottom)
	 */
	@Override
	public void setAlignVertical(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		invalidate();
	}


	@Override
	public void setRectangle (RectF r) {
		super.setRectangle( r);
	}

	@Override
	public void setBounds (float x1, float y1, float x2, float y2) {
		super.setBounds(x1, y1, x2, y2);
	}

	/*
	 * Splits an array of Strings by a delimeter.
	 * i.e. {"AA.BB.cc", "dd.", "eeee", "f.g.h.", "i", "j"}
	 * with a delimeter of "." would become
	 * {"AA", "BB", "cc", "dd", "eeee", "f", "g", "h", "i", "j"}
	 */
	protected Vector splitByDelimiter (String delim, Vector vLines) {
		Vector vSplitLines = new Vector ();
		if (vLines == null) {
			return vSplitLines;
		}
		for (int i = 0; i < vLines.size(); i++) {
			String line = (String)vLines.get(i);
			if (line != null) {
				int nStartPos = 0;
				int nEndPos = 0;
				// An empty input line is kept as one empty entry, so a blank line that an earlier
				// pass split out stays.
				if (line.length() == 0) {
					vSplitLines.add(line);
				}
				while (nStartPos < line.length()) {
					nEndPos = line.indexOf(delim, nStartPos);
					if (nEndPos == -1) {
						vSplitLines.add(line.substring(nStartPos));
						nStartPos = line.length();
					} else {
						vSplitLines.add(line.substring(nStartPos, nEndPos));
						nStartPos = nEndPos + Math.max(1, delim.length());
					}
				}
			}
		}
		return vSplitLines;
	}

	/**
	 * Splits the text into lines that fit the width of the free text box.
	 */
	public Vector wrapText (String text) {
		float maxWidth = getTextWidth();
		if (maxWidth <= 0) {
			return new Vector();
		}

		Vector wrappedLines = new Vector();
		if (text == null) {
			return wrappedLines;
		}

		Vector vTemp = new Vector();
		vTemp.add(text);
		// "\r\n" is split first so a CRLF pair counts as one break; splitting "\r" first would
		// turn "a\r\nb" into "a", "", "b" and add a blank line.
		Vector vSplitLines = splitByDelimiter("\r\n", vTemp);
		vSplitLines = splitByDelimiter("\r", vSplitLines);
		vSplitLines = splitByDelimiter("\n", vSplitLines);

		Paint paint = this.getPaint();

		for (int i = 0; i < vSplitLines.size(); i++) {
			String line = (String) vSplitLines.get(i);

			// Blank lines are kept as empty entries so they still take up a line height when
			// drawn.
			if (line.length() == 0) {
				// Take care of consecutive\empty lines
				wrappedLines.add(line);
				continue;
			}

			AttributedString as = new AttributedString (line);
			BreakIterator bi = BreakIterator.getLineInstance();
			bi.setText (as.getIterator());

			char[] chars = line.toCharArray();

			int iStart= 0, iEnd;
			while (iStart < line.length()) {
				// breakText returns how many characters from iStart fit within maxWidth, so iEnd
				// is the exclusive end of the longest piece that fits.
				iEnd = iStart + paint.breakText(chars, iStart, chars.length - iStart, maxWidth, null);

				// When not even one character fits, the rest of this source line is dropped and
				// wrapping moves on to the next source line.
				if (iStart == iEnd) {
					// Single character is bigger than text width
					break;
				}

				// iEnd is one past the last character of the current line.
				// If it falls inside a word, move it back to the previous line break position.
				try {
					// Example: in "hello world", if "hello wo" fits, iEnd is 8, which is not a
					// boundary; preceding(8) gives 6, so the line is "hello " and "world" starts
					// the next. The nTmp > iStart test keeps a single word wider than the box from
					// making an empty line; such a word is cut at the width limit instead.
					if (iEnd < line.length() && !bi.isBoundary(iEnd)) {
						int nTmp = bi.preceding(iEnd);
						if (nTmp > iStart) {
							iEnd = nTmp;
						}
					}
				} catch (Throwable e) {
					DebugFlags.logError(e);
				}

				wrappedLines.add(line.substring(iStart, Math.min(iEnd, line.length())));
				iStart = iEnd;
			}
		}

		return wrappedLines;
	}

	@Override
	public Typeface getFont() {
		return font.getTypeface();
	}

	@Override
	public String getFontName () {
		return font.getFontName();
	}
	
	@Override
	public void setFont (String sFontName) {
		// Map display font names to registry names
		if (sFontName.equals("Courier")) {
			sFontName = "courier";
		} else if (sFontName.equals("Times New Roman")) {
			sFontName = "times-roman";
		} else if (sFontName.equals("Helvetica")) {
			sFontName = "helvetica";
		}

		// Find the font in the registry
		StandardFontTF font = FontRegistry.find(sFontName);
		
		// Set the font if we found it
		if (font != null) {
			setStandardFont (font);
		}
	}

	/**
	 * The font must not be null, since its typeface is read at once. The paint and the DS font
	 * entry are updated here; the DA string is not rewritten.
	 */
	public void setStandardFont (StandardFontTF f) {
		// Set the font
		font = f;

		// Update ancillary data
		getPaint().setTypeface(font.getTypeface());
		invalidate();

		// Default style update
		updateDefaultStyle();
	}

	@Override
	public int getTextColor () {
		return textColor;
	}

	@Override
	public void setTextColor (int c) {
		// Keeps the current alpha and takes only RGB from c: textColor 0x80000000 with c
		// 0xFFFF0000 gives 0x80FF0000, and DS gets "color:#FF0000".
		textColor = Color.argb(Color.alpha(textColor), Color.red(c), Color.green(c), Color.blue(c));
		getPaint().setColor(textColor);
		invalidate();
		// Update the DS attribute
		setDefaultStyleEntry("color:" + colorToHex(textColor), COLOR_PATTERN);
	}

	@Override
	public void setFontSize (float fontSize) {
		// The paint's text size drives breakText, so the cached lines must be rewrapped.
		this.fontSize = fontSize;
		getPaint().setTextSize(fontSize);
		invalidate();

		// Default style update
		updateDefaultStyle();
	}

	/**
	 * Clears the cached lines.
	 */
	@Override
	protected void invalidate () {
		// The cache is cleared before delegating, so anything the superclass triggers will wrap
		// the text again.
		cachedLines = null;
		super.invalidate ();
	}

	/**
	 * Each channel is padded to two upper-case digits and the alpha is left out: red 10, green
	 * 255, blue 0 gives "#0AFF00", which COLOR_PATTERN matches.
	 */
	private String colorToHex(int color) {
		StringBuilder builder = new StringBuilder("#");
		String val = Integer.toHexString(Color.red(color)).toUpperCase();
		if (val.length() < 2) {
			builder.append("0");
		}

		builder.append(val);
		val = Integer.toHexString(Color.green(color)).toUpperCase();
		if (val.length() < 2) {
			builder.append("0");
		}

		builder.append(val);
		val = Integer.toHexString(Color.blue(color)).toUpperCase();
		if (val.length() < 2) {
			builder.append("0");
		}

		builder.append(val);
		return builder.toString();
	}

	@Override
	public int getBorderColor () { 
		return borderColor; 
	}

	@Override
	public void setBorderColor (int c) { 
		// Alpha is kept as in setTextColor; the DA is rewritten because its rg colour is taken
		// from borderColor.
		borderColor = Color.argb(Color.alpha(borderColor), Color.red(c), Color.green(c), Color.blue(c));
		invalidate();
		updateDefaultAppearance();
	}

	/**
	 * For an opaque red border and a 12-point paint, the DA becomes "1.0 0.0 0.0 rg /Helv 12.0
	 * Tf". The numbers come from double and float concatenation, and the size comes from the
	 * paint, not from the fontSize field.
	 */
	private void updateDefaultAppearance() {
		// Default Appearance

		StringBuffer sDA = new StringBuffer();

		// Set the Default Appearance
		double dRed = Color.red(borderColor)/255D;
		double dGreen = Color.green(borderColor)/255D;
		double dBlue = Color.blue(borderColor)/255D;
		sDA.append(dRed + " " + dGreen + " " + dBlue + " rg");

		// Map the font to a standard font resource name:
		// courier => Courier
		// times-roman => TimeRoman
		// All others => Helvetica
		String sFontName = defaultFontName;
		// Registry names "courier" and "times-roman" map to Cour and TiRo; every other font is
		// written as Helv.
		if (sFontName == null) {
			if (PdfUtil.equalsText(font.getFontName(), "courier")) {
				sFontName = "Cour";
			} else if (PdfUtil.equalsText(font.getFontName(), "times-roman")) {
				sFontName = "TiRo";
			} else {
				sFontName = "Helv";
			}
		}

		sDA.append(" /" + sFontName + " " + getPaint().getTextSize() + " Tf");

		// Set the Default Appearance
		dict.put("DA", new PdfString(sDA.toString ()));
	}

	/**
	 * Produces entries such as "font: bold Helvetica 12pt". The size is cast to int, so 12.5 is
	 * written as 12. Bold and italic come from the typeface, and the display names are the ones
	 * setFont maps back.
	 */
	private void updateDefaultStyle() {
		// Default style entry
		String fontName = font.getFontName();
		String fontStd = null;
		if (fontName.equals("courier")) {
			fontStd = "Courier";
		} else if (fontName.equals("times-roman")) {
			fontStd = "Times New Roman";
		} else {
			fontStd = "Helvetica";
		}
		
		int fontSize = (int) this.fontSize;
		String defaultStyle = "font: " + (font.getTypeface().isBold() ? "bold " : "") + (font.getTypeface().isItalic() ? "italic " : "") + fontStd + " " + fontSize + "pt";
		setDefaultStyleEntry(defaultStyle, FONT_PATTERN);
	}

	/**
	 * Only the first match of pattern in an existing DS string is replaced: "font: Helvetica 12pt;
	 * color:#000000" with "color:#FF0000" becomes "font: Helvetica 12pt; color:#FF0000". With no
	 * match the entry is appended after "; ". With no DS string, DS becomes just the new entry.
	 */
	private void setDefaultStyleEntry(String sDS, Pattern pattern) {
		PdfObject sel = getDict().lookup("DS");
		String sOldDS = null;
		if (sel != null && sel instanceof PdfString) {
			sOldDS = ((PdfString) sel).getValue();
			Matcher matcher = pattern.matcher(sOldDS);
			if (matcher.find()) {
				// replace the matched entry with the new one, keeping
				// the parts of the DS before and after it
				sDS = sOldDS.substring(0, matcher.start()) + sDS + sOldDS.substring(matcher.end());
			} else {
				// the entry is not in the DS yet, so let's add it
				sDS = sOldDS + "; " + sDS;
			}
		} 
		
		dict.put("DS", new PdfString(sDS));
	}

	/**
	 * wraps the lines of text if necessary and returns the lines that should be drawn in
	 *
	 * for performance reasons this caches the lines, so invalidate this as necessary
	 */
	public synchronized Vector<String> getLines () {
		// Synchronized so concurrent callers wrap only once; callers get the cached Vector itself.
		if (cachedLines == null) {
			cachedLines = wrapText(getContents());
		}

		return cachedLines;
	}

	/**
	 * Returns the maximum available width for text. This takes into account rotation.
	 * 
	 * @return The maximum width for text.
	 */
	protected float getTextWidth() {
		double textWidth = getLocalBounds().width();

		// getLocalBounds does not account for rotation, so use the rotated width.
		if (getRotation() != 0) {
			// When rotated, the width becomes the absolute x size that PdfUtil.transform reports
			// for the box turned by the negated angle, matching the transform drawText applies to
			// the canvas.
			TransformResult tr = PdfUtil.transform(-getRotation(), getLocalBounds().width(), getLocalBounds().height());
			textWidth = Math.abs(tr.size.x);
		}

		// Subtract of some space for padding
		textWidth = (textWidth - 1 - 2 * getBorderWidth());
		return (float) textWidth;
	}

	@Override
	public int getRotation () {
		return rotation;
	}
	
	@Override
	public void setRotation (int rotation) {
		this.rotation = rotation;
		// A zero rotation removes Rotate, so unrotated boxes carry no entry.
		if (rotation != 0) { 
			dict.put("Rotate", new PdfInteger(rotation));
		} else {
			dict.remove("Rotate");
		}
	}

	@Override
	public String getIntent() {
		return intent;
	}
	
	/**
	 * Returns whether this FreeTextBox is a typewriter annotation.
	 */
	public boolean isTypewriter() {
	   return PdfUtil.equalsText(intent, "FreeTextTypewriter");
	}

	@Override
	public void setIntent(String it) {
		intent = it;
		// A null intent clears the field but leaves any existing IT entry in the dictionary.
		if (dict != null && intent != null) {
			dict.put("IT", new PdfName(it));
		}
	}

	@Override
	protected void readFromDictionary (PdfDictionary dictionary, RenderContext renderContext, AppearanceResources appearanceResources, Destinations destinations, float pageHeight) throws PDFException {
		horizontalAlignment = PdfUtil.toInt(dictionary.get("Q"));
		rotation = PdfUtil.toInt(dictionary.get("Rotate"));
		
		// extract Intent, normalizing the typewriter intent name
		String s = null;
		if (dictionary.get("IT") != null && dictionary.get("IT") instanceof PdfName) {
			s = ((PdfName) dictionary.get("IT")).toString();
			// Rewrites the IT name to the exact "FreeTextTypewriter" spelling, and stores it back
			// in the dictionary, when PdfUtil.equalsText matches but PdfUtil.isSameText does
			// not.
			if (PdfUtil.equalsText("FreeTextTypewriter", s) && !PdfUtil.isSameText("FreeTextTypewriter", s)) {
				s = "FreeTextTypewriter";
				dictionary.put("IT", new PdfName(s));
			}
		}

		intent = s;
		
		// extract DA
		if (dictionary.get("DA") != null) {
			DefaultAppearance da = new DefaultAppearance(dictionary, null, renderContext, null);
			if (da.isValid()) {
				// Color
				int c = da.getColor();
				// The single DA colour sets both the border and the text colour, with the alpha
				// taken from the current fill colour.
				borderColor = Color.argb(Color.alpha(getColor()), Color.red(c), Color.green(c), Color.blue(c));
				textColor = borderColor;

				// Font
				defaultFontName = da.getFontName();

				// Font Size
				fontSize = (da.getFontSize() == 0) ? 12 : da.getFontSize();
			}
		}
		
		// Default Styles
		PdfObject ds = dictionary.get("DS");
		if (ds != null && ds instanceof PdfString) {
			String sDS = ((PdfString) ds).getValue();
			
			// Find a color definition in the DS
			Matcher matcher = COLOR_PATTERN.matcher(sDS);
			if (matcher.find()) {
				// Extract the pure hex color
				String sRGB = sDS.substring(matcher.end()-6, matcher.end());
				
				// Update the text color based on the color defined in the DS
				textColor = Color.argb(Color.alpha(getColor()), 
									   Integer.parseInt(sRGB.substring(0, 2), 16), 
									   Integer.parseInt(sRGB.substring(2, 4), 16), 
									   Integer.parseInt(sRGB.substring(4), 16));
			}

			// Try to find a matching font size definition
			matcher = FONT_PATTERN.matcher(sDS);
			if (matcher.find()) {
				int colonIdx = sDS.indexOf(':', matcher.start());
				if (colonIdx > -1 && colonIdx + 1 < matcher.end()) {
					// Extract the font tokens
					String sToken = sDS.substring(colonIdx + 1, matcher.end()).trim();

					// Extract attributes
					int style = 0;
					Matcher attrMatcher = Pattern.compile("(italic)", Pattern.CASE_INSENSITIVE).matcher(sToken);
					// The word is removed together with the single character after it, and only
					// when more text follows, so "bold italic Helvetica 12pt" becomes "bold
					// Helvetica 12pt" and then "Helvetica 12pt".
					if (attrMatcher.find() && attrMatcher.end() + 1 < sToken.length()) {
						style |= Typeface.ITALIC;
						sToken = sToken.substring(0, attrMatcher.start()) + sToken.substring(attrMatcher.end() + 1);
					}
					attrMatcher = Pattern.compile("(bold)", Pattern.CASE_INSENSITIVE).matcher(sToken);
					if (attrMatcher.find() && attrMatcher.end() + 1 < sToken.length()) {
						style |= Typeface.BOLD;
						sToken = sToken.substring(0, attrMatcher.start()) + sToken.substring(attrMatcher.end() + 1);
					}
					
					// The last space splits the family from the size, so multi-word families
					// survive: "Times New Roman 10pt" gives "Times New Roman" (which setFont maps
					// to times-roman) and size 10. A size that fails to parse falls back to 12.
					int lastSpaceIdx = sToken.lastIndexOf(' ');
					if (lastSpaceIdx > 0 && lastSpaceIdx < sToken.length() - 1) {
						String fontName = sToken.substring(0, lastSpaceIdx);
						int fSize = 12;
						String szName = sToken.substring(lastSpaceIdx + 1).replaceAll("(pt)", "");
						
						try {
							fSize = Integer.parseInt(szName);
						} catch (Throwable th) {
						}
						
						// These setters also rewrite the DS font entry, update the paint and clear
						// the line cache.
						setFont(fontName);
						setFontSize(fSize);
					}
				}
			}

			// Try to find a text alignment definition
			matcher = ALIGN_PATTERN.matcher(sDS);
			if (matcher.find()) {
				int colonIdx = sDS.indexOf(':', matcher.start());
				if (colonIdx > -1 && colonIdx + 1 < matcher.end()) {
					// Extract the alignment token
					String sToken = sDS.substring(colonIdx + 1, matcher.end());
					
					// Exctract the alignment
					if (PdfUtil.equalsText(sToken, "center")) {
						horizontalAlignment = 1;
					} else if (PdfUtil.equalsText(sToken, "right")) {
						horizontalAlignment = 2;
					} else {
						horizontalAlignment = 0;
					}
				}
			}
		}
		
		super.readFromDictionary(dictionary, renderContext, appearanceResources, destinations, pageHeight);
	}

	@Override
	public String getDefaultSubject () {
		return "Text Box";
	}

	/**
	 * creates the appropriate Free Text Box based on the PDF dictionary
	 * @param dictionary
	 * @return a new instance of FreeTextBox
	 */
	public static FreeTextBox create (float pageHeight, PdfDictionary dictionary) {
		String intent = null;
		
		if (dictionary != null) {
			try {
				PdfObject obj = dictionary.get("IT");
				if (obj instanceof PdfName) {
					intent = ((PdfName) obj).getName();
				}
			} catch (PDFException pe) {
				if (DebugFlags.isEnabled()) pe.printStackTrace();
			}
		}
				
		if (!PdfUtil.isEmpty(intent) && intent.equals("FreeTextCallout")) {
			return new CalloutTextBox(pageHeight);
		} else if (TypewriterAnnotation.isTypewriter(dictionary)) {
			return new TypewriterAnnotation(pageHeight);
		} else {
			return new FreeTextBox(pageHeight);
		}
	}

	public int getPriority () {
		return 1;
	}

	@Override
	protected RectF getBounds() { 
		return getLocalBounds();
	}

	@Override
	public Picture getDrawingPicture() {
		// The recording is built once and reused while drawingPicture is non-null. Its size rounds
		// the rectangle up, and the background is recorded first so the text lies over the fill
		// and border.
		if (drawingPicture == null) {
			drawingPicture = new Picture ();
			
			Canvas canvas = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			drawBackground(canvas);
			drawText (canvas);
			drawingPicture.endRecording();
		}
		
		return drawingPicture;
	}

	void drawBackground(Canvas canvas) {		
		// The fill is inset by half the border width so it meets the centre of the border stroke.
		float bw = getBorderWidth() / 2f;
		
		// Background color
		if (isColorSet()) {
			Paint fillPaint = new Paint();
			fillPaint.setColor(getColor());
			fillPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(getLocalBounds().left + bw, getLocalBounds().top + bw, getLocalBounds().right - bw, getLocalBounds().bottom - bw, fillPaint);
		}

		// Border
		drawBorder(canvas);
	}
	
	/**
	 * A new rectangle at (0,0) with the annotation's width and height each call, so all drawing is
	 * in box-local coordinates.
	 */
	RectF getLocalBounds() {
		RectF bounds = new RectF();
		bounds.right = rectangle.width();
		bounds.bottom = rectangle.height();
		return bounds;
	}
	
	void drawText (Canvas canvas) {	
		float bw = getBorderWidth() / 2f;
		float localBoundsWidth = getLocalBounds().width();
		float localBoundsHeight = getLocalBounds().height();
		
		Paint paint = getPaint();


		// metrics
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		
		// Extract free text rotation point
		PointF rotationPoint = new PointF(getLocalBounds().left, getLocalBounds().top);

		// Determine the vertical boundary for text drawing
		float lowerBoundary = getLocalBounds().bottom;	
		
		canvas.save ();
		// The canvas is turned by the negated rotation. Because the local bounds start at (0,0),
		// rotationPoint stays (0,0) in each quarter-turn case, while lowerBoundary becomes the
		// height for 180 and the width for 90 and 270; for a 200x100 box at 90 it is 200. Other
		// angles keep only the matrix.
		if (getRotation() != 0) {
			// adjust drawing location if rotation causes the boundaries to shift
			TransformResult tr = PdfUtil.transform(-getRotation(), getRectangle());
			localBoundsWidth = Math.abs (tr.size.x);
			localBoundsHeight = Math.abs(tr.size.y);
			canvas.concat(tr.matrix);
			float normalizedRotation = PdfUtil.normalizeAngle((float) getRotation());
			if (normalizedRotation == 180) {
				rotationPoint.set(getRectangle().width() - getLocalBounds().right , getRectangle().height() - getLocalBounds().bottom);
				lowerBoundary = getRectangle().height() - getLocalBounds().top;
			} else if (normalizedRotation == 270) {
				rotationPoint.set(getLocalBounds().top, getRectangle().width() - getLocalBounds().right);
				lowerBoundary = getRectangle().width() - getLocalBounds().left;
			} else if (normalizedRotation == 90) {
				rotationPoint.set(getRectangle().height() - getLocalBounds().bottom, getLocalBounds().left);
				lowerBoundary = getLocalBounds().right;
			}
		}
		
		float ascent = Math.abs(fontMetrics.ascent);
		float descent = Math.abs(fontMetrics.descent);
		float lineHeight = ascent + descent;

		// we can only draw text that fits
		Vector vecLines = getLines ();
		if (vecLines != null && vecLines.size() > 0) {
			float textHeight = lineHeight * vecLines.size();
			float y = 1 + getBorderWidth() + rotationPoint.y;
			float x = 1 + getBorderWidth() + rotationPoint.x;

			// Top alignment is default.
			float renderY = y + ascent;
			// Example with height 100, two lines, ascent 11 and descent 3 (line height 14): middle
			// gives 11 + (100 - 28) / 2 = 47. Bottom with border 1 (y = 2) gives 100 - 4 - 28 + 14
			// = 82, so the last baseline is 96 and its descent ends at 99.
			if (verticalAlignment == 1) {
				renderY = ascent + (localBoundsHeight - textHeight) / 2f;
			} else if (verticalAlignment == 4) {
				renderY = (localBoundsHeight - (y * 2f) - (textHeight)) + ascent + descent;
			}

			for (int i=0; i < vecLines.size (); i++) {
				boolean isTypewriter = false;

				if (!PdfUtil.isEmpty(getIntent())) {
					isTypewriter = getIntent().equals("FreeTextTypewriter");
				}

				// A line is drawn only if its descent ends above lowerBoundary less half the
				// border. renderY advances only after a drawn line, so once one line fails every
				// later line fails too. Example: height 30, border 1, top alignment: the first
				// baseline is 13 (16 < 29.5, drawn), the second is 27 (30, not drawn). Typewriter
				// boxes draw every line.
				if (renderY + descent < lowerBoundary - bw || isTypewriter) {
					String line = (String) vecLines.get(i);
					float lineWidth = paint.measureText(line);
					float renderX = x;

					// Default is left.
					if (horizontalAlignment == 2) {
						// Right alignment mirrors the left padding of 1 plus the border width;
						// centering ignores the border.
						renderX = localBoundsWidth - getBorderWidth() - lineWidth - 1;
					} else if (horizontalAlignment == 1) {
						renderX = (localBoundsWidth - lineWidth) / 2f;
					}

					canvas.drawText(line, renderX, renderY, paint);
					renderY += lineHeight;
				}
			}
		}
		
		canvas.restore();
	}

	/**
	 * Grows the height of the text box to fit the wrapped text.
	 */
	public void growToFitText() {
		// determine if we must grow the height to fit
		Paint paint = getPaint();
		double localBoundsWidth = rectangle.width() ;
		double localBoundsHeight = rectangle.height() ;
		
		// metrics
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontHeight = (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent)) * getLines().size();
		if (fontHeight > getRectangle().height()) {
			this.setBounds(getRectangle().left, getRectangle().top, getRectangle().width(), fontHeight + (getBorderWidth()*2));
		}
	}

	/**
	 * Same order as the Picture: background and border first, then text.
	 */
	@Override
	public void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder) {
		// Draw the free text draw
		writeBackground(writer, builder);
		writeText (writer, builder);
	}
	
	/**
	 * Unlike the canvas path, drawRect here takes a width and height, so the full border width is
	 * subtracted from each size after the half-border inset.
	 */
	void writeBackground(ContentStreamWriter writer, ContentStreamBuilder builder) {
		// Fill color
		if (isColorSet()) {
			PDFPaint fillPaint = new PDFPaint();
			fillPaint.setFillColor(getColor());
			fillPaint.setStyle(PDFPaint.Style.FILL);
			writer.drawRect(fillPaint, getLocalBounds().left + getBorderWidth() / 2f, getLocalBounds().top + getBorderWidth() / 2f, getLocalBounds().width() - getBorderWidth(), getLocalBounds().height() - getBorderWidth());
		}
				
		// Draw border
		drawBorder(writer, getBorderColor());
	}
	
	/**
	 * Follows the same layout as drawText, but uses the positive rotation for the size, adds the
	 * local left and top offsets (both 0), and positions each line with its own matrix instead of
	 * turning the canvas.
	 */
	void writeText(ContentStreamWriter writer, ContentStreamBuilder builder) {
		Paint paint = getPaint();
		
		float bw = getBorderWidth() / 2f;
		float localBoundsWidth = getLocalBounds().width();
		float localBoundsHeight = getLocalBounds().height();
		PointF rotationPoint = new PointF(getLocalBounds().left, getLocalBounds().top);
		float lowerBoundary = getLocalBounds().bottom;

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		if (getRotation() != 0) { 
			TransformResult tr = PdfUtil.transform(getRotation(), getRectangle());
			localBoundsWidth = Math.abs (tr.size.x);
			localBoundsHeight = Math.abs(tr.size.y);
			float normalizedRotation = PdfUtil.normalizeAngle ((float) getRotation());
			if (normalizedRotation == 180) {
				rotationPoint.set(getRectangle().width() - getLocalBounds().right , getRectangle().height() - getLocalBounds().bottom);
				lowerBoundary = getRectangle().height() - getLocalBounds().top;
			} else if (normalizedRotation == 270) {
				rotationPoint.set(getLocalBounds().top, getRectangle().width() - getLocalBounds().right);
				lowerBoundary = getRectangle().width() - getLocalBounds().left;
			} else if (normalizedRotation == 90) {
				rotationPoint.set(getRectangle().height() - getLocalBounds().bottom, getLocalBounds().left);
				lowerBoundary = getLocalBounds().right;
			}
		}
		
		float ascent = Math.abs(fontMetrics.ascent);
		float descent = Math.abs(fontMetrics.descent);
		float lineHeight = ascent + descent;

		// we can only draw text that fits
		Vector vecLines = getLines ();
		try {
			String fontName = "";
			// The page registers a standard PDF font in the normal style and returns the resource
			// name used by drawText; bold and italic from DS are not carried into the stream.
			if (getFontName().equals("courier")) {
				fontName = writer.getPage().useFont(new PDFFontStandard (PDFFontStandard.PDFFontFamily.COURIER, PDFFont.Style.NORMAL, fontSize));
			} else if (getFontName().equals("times-roman")) {
				fontName = writer.getPage().useFont(new PDFFontStandard (PDFFontStandard.PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, fontSize));
			} else {
				fontName = writer.getPage().useFont(new PDFFontStandard (PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fontSize));
			}
			
			if (vecLines != null && vecLines.size() > 0) {
				float textHeight = lineHeight * vecLines.size();
				float y = 1 + getBorderWidth() + rotationPoint.y;
				float x = 1 + getBorderWidth() + rotationPoint.x;

				// Top alignment is default.
				float renderY = y + ascent;
				if (verticalAlignment == 1) {
					renderY = ascent + (localBoundsHeight - textHeight) / 2f + getLocalBounds().top;
				} else if (verticalAlignment == 4) {
					renderY = (localBoundsHeight - (y * 2f) - (textHeight)) + ascent + descent + getLocalBounds().top;
				}

				for (int i=0; i < vecLines.size (); i++) {
					boolean isTypewriter = false;

					if (!PdfUtil.isEmpty(getIntent())) {
						isTypewriter = getIntent().equals("FreeTextTypewriter");
					}

					if (renderY + descent < lowerBoundary - bw || isTypewriter) {
						String line = (String) vecLines.get(i);
						float lineWidth = paint.measureText(line);
						float renderX = x;

						// Default is left.
						if (horizontalAlignment == 2) {
							renderX = getLocalBounds().left + localBoundsWidth - getBorderWidth() - lineWidth - 1;
						} else if (horizontalAlignment == 1) {
							renderX = getLocalBounds().left + (localBoundsWidth - lineWidth) / 2f;
						}

						// Each line's matrix negates renderY, turning the top-down layout into the
						// stream's upward y axis; for the quarter turns it rotates first and then
						// offsets by the writer's current y or the box width.
						Matrix matrix = new Matrix();
						float normalizedRotation = PdfUtil.normalizeAngle ((float) getRotation());
						if (normalizedRotation == 0) {
							matrix.preTranslate(renderX, -renderY);
						} else if (normalizedRotation == 90) {
							matrix.preRotate(normalizedRotation);
							matrix.preTranslate(renderX - writer.getCurrentY(), -renderY);
						} else if (normalizedRotation == 180) {
							matrix.preRotate(normalizedRotation);
							matrix.preTranslate(renderX - getRectangle().width(), -renderY + writer.getCurrentY());
						} else if (normalizedRotation == 270) {
							matrix.preRotate(normalizedRotation);
							matrix.preTranslate(renderX, getRectangle().width() - renderY);
						}
						writer.drawText(line, getTextColor(), matrix, fontName, fontSize);
						
						renderY += lineHeight;
					}
				}
			}
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
	}

	@Override
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * The paint is built from the fontSize, font and textColor values current at first use.
	 * Anti-aliasing and subpixel text make breakText and measureText agree with what drawText
	 * renders.
	 */
	protected Paint getPaint() {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(fontSize);
			paint.setTypeface(font.getTypeface());
			paint.setColor(textColor);
			paint.setSubpixelText(true);
		}

		return paint;
	}

	@Override
	public void setHasFillColor(boolean fillColor) {
		setColorSet(fillColor);
	}

	@Override
	public boolean hasFillColor() {
		return isColorSet();
	}

	@Override
	public void setAlpha(int alpha) {
		// Example: alpha 128 on text 0xFF112233 gives 0x80112233. setTextColor then keeps that
		// alpha and refreshes the paint and the DS colour. The border alpha is set directly,
		// without rewriting DA.
		textColor = Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
		setTextColor(textColor);
		borderColor = Color.argb(alpha, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
		super.setAlpha(alpha);
	}

	private void drawBorder(Canvas g) {
		// Skipped when the width is 0 or the border colour is exactly fully transparent. Style 'D'
		// dashes the stroke with the dash array, and 'U' draws only the bottom edge.
		if (getBorderWidth() > 0 && getBorderColor() != Color.TRANSPARENT) {
			Paint pen = new Paint();
			pen.setStrokeWidth(getBorderWidth());
			pen.setColor(getBorderColor());
			pen.setStyle(Paint.Style.STROKE);
			pen.setAntiAlias(true);
			if (getBorderStyle() == 'D') { // is this a dashed line?
				pen.setPathEffect(new DashPathEffect(getDashArray(), 0));
			}

			float bw = getBorderWidth() / 2f;

			// The stroke is centred on a rectangle inset by half its width, so the full stroke
			// stays inside the box.
			float x1 = getLocalBounds().left + bw, y1 = getLocalBounds().top + bw, x2 = getLocalBounds().right - bw, y2 = getLocalBounds().bottom - bw;
			if (getBorderStyle() == 'U') { // underline border style
				g.drawLine(x1, y2, x2, y2, pen);
			} else {
				g.drawRect(x1, y1, x2, y2, pen);
			}
		}
	}

	@Override
	protected AnnotationStyle createNode () throws PDFException {
		AnnotationStyle style = new AnnotationStyle("freetext");

		// Set Alignment
		int x = getAlignHorizontal();
		if (x == 2) {
			style.put("justification", "right");
		} else if (x == 1) {
			style.put("justification", "center");
		} else {
			style.put("justification", "left");
		}

		if (isTypewriter()) {
			style.put("IT", "FreeTextTypewriter");
		}

		// RD is exported as the first four numbers joined by commas, e.g. "1,2,3,4"; with fewer
		// than four entries no fringe is written, and any entries beyond four are ignored.
		if (dict != null) {
			PdfArray fringePdf = ((PdfArray) dict.get("RD"));
			if (fringePdf != null && fringePdf.size() >= 4) {
				String fringe = AnnotationBuilder.NUMBER_FORMAT.format(fringePdf.get(0).getValue()) + "," + 
										 AnnotationBuilder.NUMBER_FORMAT.format(fringePdf.get(1).getValue()) + "," + 
										 AnnotationBuilder.NUMBER_FORMAT.format(fringePdf.get(2).getValue()) + "," +
										 AnnotationBuilder.NUMBER_FORMAT.format(fringePdf.get(3).getValue());
				style.put("fringe", fringe);
			}
		}
		
		return style;
	}

	/**
	 * Reverses createNode: a missing or unknown justification gives Q 0. A callout entry is
	 * written after the typewriter check, so its IT of FreeTextCallout replaces FreeTextTypewriter
	 * when both are present.
	 */
	protected static void fillDictionary (AnnotationStyle style, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("FreeText"));

		String justification = style.get("justification");
		if (PdfUtil.equalsText(justification, "right")) {
			dict.put("Q", new PdfInteger(2));
		} else if (PdfUtil.equalsText(justification, "center")) {
			dict.put("Q", new PdfInteger(1));
		} else {
			dict.put("Q", new PdfInteger(0));
		}

		if (PdfUtil.equalsText(style.get("IT"), "FreeTextTypewriter")) {
			dict.put("IT", new PdfName("FreeTextTypewriter"));
		}
		
		if (style.get("callout") != null) {
			dict.put("CL", AnnotationBuilder.toNumberArray(style.get("callout")));
			dict.put("LE", new PdfName("OpenArrow"));
			dict.put("IT", new PdfName("FreeTextCallout"));
		}

		String fringe = style.get("fringe");
		try {
			if (fringe != null) {
				PdfArray pdfArray = new PdfArray();

				// Each comma-separated token is trimmed and parsed as a double, so "1, 2,3,4"
				// gives [1 2 3 4]. A token that fails to parse throws before RD is stored, so no
				// RD entry is written.
				StringTokenizer tokenizer = new StringTokenizer(fringe, ",");			
				while (tokenizer.hasMoreElements()) {
					String value = tokenizer.nextToken();
					if (value != null) {
						pdfArray.add(new PdfNumber(Double.parseDouble(value.trim())));
					}
				}

				dict.put("RD", pdfArray); 
			}
		} catch (Throwable e) {
			if (DebugFlags.isEnabled()) e.printStackTrace();
		}
	}
}
