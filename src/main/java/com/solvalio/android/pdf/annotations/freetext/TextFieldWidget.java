/*
 * Lays out and draws the value of a PDF text form field and writes it into the widget's normal
 * appearance stream. wrapText splits a value into lines by measuring words with the current font,
 * and autoSizeFont uses it to grow or shrink the font until the text fits the widget box. The
 * private buildAppearanceStream writes the PDF text operators for a single-line, comb or
 * multi-line value, placing text with getAlignedOffset and getVerticalOffset. The overriding
 * buildAppearanceStream runs the field's format scripts on an AsyncTask, and updateAppearance then
 * rebuilds the AP dictionary with the result. The font set through setFont is shared state: every
 * measurement, wrap and Tf size reads it, so it must be set before a wrap is redone.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.os.AsyncTask;

import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.TextField;
import com.solvalio.android.pdf.io.GrowableByteBuffer;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.TransformResult;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.render.TextMeasurer;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.util.FontUtil;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextFieldWidget extends WidgetAnnotation implements WidgetText {

	/**
	 * Set from /MaxLen in readFromDictionary; isCombFormat and getCombCellWidth read the
	 * TextField's own max length, not this value.
	 */
	private int maxLength = 0;
	/**
	 * One measurer reused by wrapText, breakLongWord, stringWidth, charWidth and autoSizeFont;
	 * getAlignedOffset builds a fresh one for each call.
	 */
	private TextMeasurer textMeasurer = new TextMeasurer();;
	private static String errorText = "Error drawing barcode";

	public final static double PADDING = 2;

	public TextFieldWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	/**
	 * The inset is the border width plus PADDING, so a border of 1 gives 3 before
	 * TextField.paddingFor adjusts it; callers subtract this padding from both sides of the box.
	 */
	public double getTextPadding() {
		double inset = getBorderWidth() + PADDING;
		return ((TextField) field).paddingFor(inset);
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public boolean isMultiLine() {
		return ((TextField) field).isMultiLine();
	}

	@Override
	public boolean doNotScroll() {
		return ((TextField) field).isDoNotScroll();
	}

	/**
	 * Same wrap, but the soft/hard break marks are thrown away.
	 */
	public Vector wrapText(String strText, double dblWidth) {
		return wrapText(strText, dblWidth, new Vector());
	}

	/**
	 * Greedy word wrap: each word is tried on the end of the current line and measured as a whole;
	 * if the line would overflow, the current line is flushed and the word starts the next one,
	 * split by breakLongWord when it is wider than dblWidth.
	 */
	public Vector wrapText(String strText, double dblWidth, Vector lineBreaks) {
		Vector textLines = new Vector();
		// Null or single-line text comes back as one entry, unchanged and possibly null; nothing
		// is added to lineBreaks.
		if (strText == null || !isMultiLine()) {
			textLines.add(strText);
			return textLines;
		}

		// With delimiters returned as tokens, this tokenizer is empty only for an empty string, so
		// "" comes back as the single line "".
		StringTokenizer tok = new StringTokenizer(strText, " ,\r\n", true);
		if (!tok.hasMoreTokens()) {
			textLines.add(strText);
			return textLines;
		}

		WordTokenizer word = new WordTokenizer(strText);
		String strNext = word.nextToken();

		if (strNext == null) {
			textLines.add(strText);
			return textLines;
		}

		StringBuffer line = new StringBuffer();
		while (strNext != null) {
			// The candidate includes any trailing space added after the previous word; e.g. with
			// dblWidth 50, "ab " at 20 plus "cd" at 12 gives 32, so "cd" joins the line.
			char[] nextWord = (new StringBuilder(String.valueOf(line.toString())).append(strNext)).toString().toCharArray();
			double nextWordWidth = getFont().measure(nextWord, textMeasurer);
			if (nextWordWidth <= dblWidth) {
				line.append(strNext);
			} else {
				if (line.length() > 0) {
					// lineBreaks gets one entry for each entry added to textLines: 0 for a soft
					// wrap and 1 for a hard return. The two lists stay the same length.
					lineBreaks.add(new Integer(0));// wrapped below
					textLines.add(line.toString());
					// A word wider than the field is broken here too, as on an empty line.
					line = breakLongWord(strNext, textLines, dblWidth, lineBreaks);
				} else {
					// When the word fits on its own, breakLongWord returns it whole and adds no
					// lines, so it simply starts the new line.
					line = breakLongWord(strNext, textLines, dblWidth, lineBreaks);
				}
			}
			// A '\n' (also reported for '\r' and "\r\n") ends the line as a hard return even if it
			// is empty; a comma adds nothing, because WordTokenizer already kept it in the word.
			if (word.getLastDelimiter() == '\n') {
				lineBreaks.add(new Integer(1));// hard return
				textLines.add(line.toString());
				line = new StringBuffer();
			} else if ((word.getLastDelimiter()) == ' ') {
				line.append(' '); // add trailing space
			}
			strNext = word.nextToken();
		}

		// Flushes the last partial line; if it still overflows (for example because of a trailing
		// space), it is broken again and the remainder becomes the final line.
		if (line.length() > 0) {
			char[] nextWord = line.toString().toCharArray();
			double nextWordWidth = getFont().measure(nextWord, textMeasurer);
			if (nextWordWidth <= dblWidth) {
				lineBreaks.add(new Integer(0));// wrapped below
				textLines.add(line.toString());
			} else {
				line = breakLongWord(line.toString(), textLines, dblWidth, lineBreaks);
				if (line.length() > 0) {
					lineBreaks.add(new Integer(0));// wrapped below
					textLines.add(line.toString());
				}
			}
		}

		return textLines;
	}

	/**
	 * Builds the word one character at a time; when a character pushes the width past dblWidth,
	 * the characters before it become a soft-wrapped line and a new line starts with it. With room
	 * for three characters, "abcdefg" adds "abc" and "def" and returns "g" for the caller to keep
	 * filling. strNext must be non-empty, since its first character is read.
	 */
	private StringBuffer breakLongWord(String strNext, Vector textLines, double dblWidth, Vector lineBreaks) {
		StringBuffer line;

		// It is possible that the current word is larger than width
		// of the text box. Cut it but retain linebreak
		line = new StringBuffer();
		line.append(strNext.charAt(0));
		getFont().measure(line.toString().toCharArray(), textMeasurer);

		for (int nextChar = 1; nextChar < strNext.length(); nextChar++) {
			line.append(strNext.charAt(nextChar));
			double nextWidth = getFont().measure(line.toString().toCharArray(), textMeasurer);
			if (nextWidth > dblWidth) {
				// An overflowing space is kept on the current line, not moved to the next.
				if (strNext.charAt(nextChar) != ' ') {
					// add stuff up to but not including this char
					lineBreaks.add(new Integer(0));// wrapped below
					textLines.add(line.substring(0, line.length() - 1));
					// start a new line with sting from current character
					line = new StringBuffer();
					line.append(strNext.charAt(nextChar));

					getFont().measure(line.toString().toCharArray(), textMeasurer);
				}
			}
		}
		if (line.length() > 0) {
			return line;
		} else {
			return new StringBuffer();
		}
	}

	@Override
	public boolean isCombFormat() {
		// Comb layout needs the comb flag, a positive max length and a single-line field.
		if (getTextField().isComb()) {
			if (getTextField().getMaxLength() > 0 && !getTextField().isMultiLine()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isPassword() {
		return getTextField().isPassword();
	}

	// encode the text with the font and return the encoded characters
	private char[] encodeText(String text, Font font) {

		if (text == null || text.length() == 0) {
			return new char[] {};
		}

		// Null from the font's encoder yields null here, whereas null or empty text yields an
		// empty array.
		byte result[] = font.encode(text, true);
		char[] enc = null;
		if (result != null) {
			enc = PdfString.toChars(result);
		}
		return enc;
	}

	public double getCombCellWidth() {

		if (!isCombFormat()) {
			return 0;
		}

		// Splits the box evenly by the field's max length, e.g. a width of 100 with MaxLen 10
		// gives cells of 10.
		return getRectangle().width() / getTextField().getMaxLength();
	}

	public TextField getTextField() {
		return ((TextField) field);
	}

	@Override
	public double stringWidth(String strValue) {
		// Width is measured on the font-encoded codes, not on the Java characters.
		byte[] byEncoded = getFont().encode(strValue, false);
		char[] enc = PdfString.toChars(byEncoded);
		return getFont().measure(enc, textMeasurer);
	}

	public double charWidth(char chr) {
		byte[] byEncoded = getFont().encode(Character.toString(chr), false);
		char[] enc = PdfString.toChars(byEncoded);
		return getFont().measure(enc, textMeasurer);
	}

	@Override
	protected void readFromDictionary(PdfDictionary dict, RenderContext renderContext, AppearanceResources fontResources,
			Destinations dests, float pageHeight) throws PDFException {

		// Falls back to the TextField's max length when /MaxLen is absent or not an integer.
		maxLength = PdfUtil.toIntOrDefault(dict.get("MaxLen"), getTextField().getMaxLength());

		if (fontResources != null) {
			fontResources.resolveResources(null, false);
		}

	}

	public double getLineHeight() {
		return getFont().getHeight();
	}

	/**
	 * Wraps the text in /Tx BMC ... EMC marked content and a q/Q pair, and clips to the 0 0 width
	 * height rectangle so text never draws outside the box.
	 */
	private byte[] buildAppearanceStream(String strValue, double dblWidth, double dblHeight) {
		GrowableByteBuffer stream = new GrowableByteBuffer(256);

		stream.write(FontUtil.toBytes("/Tx BMC q "));
		stream.write(FontUtil.toBytes("0 0 " + dblWidth + " " + dblHeight + " re W n"));
		stream.write(FontUtil.toBytes("\nBT\n"));

		String da = getDefaultAppearance();
		if (da != null) {
			stream.write(FontUtil.toBytes(da));
		} else {
			da = field.getDefaultAppearance().getFontName();
			float fontSize = field.getDefaultAppearance().getFontSize();
			stream.write(FontUtil.toBytes("/" + da + " " + fontSize + " Tf"));
		}

		// This second Tf comes after the DA operators, so it overrides their font size with the
		// current font's size, which autoSizeFont may have changed.
		stream.write(FontUtil.toBytes("\n/" + ((BaseFormField) getField()).getDefaultAppearance().getFontName() + " " + getFont().getFontSize() + " Tf"));

		// An empty value leaves only the clip frame and the font selection.
		if (!PdfUtil.isEmpty(strValue)) {
			Font pdfFont = getFont();
			if (!isMultiLine()) {
				double firstLineXOffset = getAlignedOffset(strValue, pdfFont, dblWidth, getHorzTextAlign());
				double firstLineYOffset = getVerticalOffset(pdfFont, dblHeight);
				if (isCombFormat()) {
					// Moves only vertically; each cell then advances horizontally by its own pair
					// of Td moves.
					stream.write(FontUtil.toBytes("\n" + numberFormat.format(0) + " " + numberFormat.format(firstLineYOffset) + " Td"));
					double cellWidth = getCombCellWidth();
					for (int i = 0; i < strValue.length(); i++) {
						// center each letter in its cell; each letter is encoded alone, so its
						// code stays in its own cell however many bytes it takes
						String singleLetter = strValue.substring(i, i + 1);
						byte[] mappedValue = pdfFont.encode(singleLetter, false);
						// Centre offset inside the cell: a 6-wide letter in a 10-wide cell gets 2,
						// then the Td after the Tj moves the remaining 8 so the next letter starts
						// at the next cell's left edge.
						double letterwidth = getAlignedOffset(singleLetter, getFont(), cellWidth, 0);
						stream.write(FontUtil.toBytes("\n" + numberFormat.format(letterwidth) + " " + numberFormat.format(0) + " Td"));
						// Bare (...) Tj

						stream.write(FontUtil.toBytes("\n("));

						for (int j = 0; j < mappedValue.length; j++) {
							// Bytes that PdfString.needsEscape flags get a backslash before them,
							// as PDF literal strings require.
							if (PdfString.needsEscape(mappedValue[j])) {
								stream.writeByte((byte) 0x5C); // add a \
							}
							stream.writeByte(mappedValue[j]);
						}
						stream.write(FontUtil.toBytes(") Tj"));
						stream.write(FontUtil.toBytes("\n" + numberFormat.format(cellWidth - letterwidth) + " " + numberFormat.format(0) + " Td"));
					}

				} else {
					// position of first line of text
					stream.write(FontUtil.toBytes("\n" + numberFormat.format(firstLineXOffset) + " " + numberFormat.format(firstLineYOffset) + " Td"));
					// Bare (...) Tj

					stream.write(FontUtil.toBytes("\n("));
					// The whole value is encoded and escaped as one string.
					byte[] mappedValue = pdfFont.encode(strValue, false);
					stream.write(PdfString.escape(mappedValue, false, false));
					stream.write(FontUtil.toBytes(") Tj"));
				}
			} else {
				stream.write(buildMultiLineStream(strValue, pdfFont, dblWidth, dblHeight));

			}
		}

		stream.write(FontUtil.toBytes("\nET \nQ EMC\n"));
		return stream.toByteArray();
	}

	@Override
	public void refreshAppearance() throws PDFException {
		// A DA font size of 0 means auto-size, so the font is fitted before the superclass refresh
		// runs.
		if (((BaseFormField) getField()).getDefaultAppearance().getFontSize() == 0) {
			autoSizeFont();
		}

		super.refreshAppearance();
	}

	/**
	 * The first line is placed with an absolute Td, and TL sets the leading to lineOffset; each
	 * later line uses a Td for its x change only, then the ' operator, which moves down by that
	 * leading before showing the string.
	 */
	private byte[] buildMultiLineStream(String strValue, Font pdfFont, double dblWidth, double dblHeight) {
		GrowableByteBuffer stream = new GrowableByteBuffer(256);
		double lineOffset = getTextField().getLineOffset(pdfFont.getHeight());
		double borderOffest = getTextField().getBorderOffset(2);
		// Wraps to the box width less the padding on both sides, while alignment below uses the
		// full width.
		Vector text = wrapText(strValue, dblWidth - getTextPadding() * 2);

		// position of the first line of text
		if (text != null && text.size() > 0) {
			String line = (String) text.get(0);

			double firstLineXOffset = getAlignedOffset(line, pdfFont, dblWidth, getHorzTextAlign());
			double firstLineYOffset = dblHeight - borderOffest - lineOffset;
			stream.write(FontUtil.toBytes("\n " + numberFormat.format(firstLineXOffset) + " " + numberFormat.format(firstLineYOffset) + " Td"));

			stream.write(FontUtil.toBytes("\n " + lineOffset + " TL"));
			// Bare (...) Tj
			stream.write(FontUtil.toBytes("\n("));
			byte[] mappedText = pdfFont.encode(line, false);
			stream.write(PdfString.escape(mappedText, false, false));
			stream.write(FontUtil.toBytes(") Tj"));

			double xOffset = firstLineXOffset;

			// position subsequent lines
			for (int line_count = 1; line_count < text.size(); line_count++) {
				line = (String) text.get(line_count);
				double lineXOffset = getAlignedOffset(line, pdfFont, dblWidth, getHorzTextAlign());

				// Td is relative to the previous line start, so only the x difference is written:
				// from x 5 to x 20 writes 15.
				double adjustedXOffset = lineXOffset - xOffset;
				xOffset = adjustedXOffset + xOffset;
				stream.write(FontUtil.toBytes("\n " + numberFormat.format(adjustedXOffset) + " 0.0" + " Td"));

				// Add text with line break
				stream.write(FontUtil.toBytes("\n("));

				mappedText = pdfFont.encode(line, false);

				stream.write(PdfString.escape(mappedText, false, false));

				stream.write(FontUtil.toBytes(") '"));
			}
		}

		return stream.toByteArray();
	}

	private double getAlignedOffset(String text, Font pdfFont, double dblWidth, int alignment) {
		// Measures the normalized text with a fresh measurer.
		double textWidth = pdfFont.measure(PdfUtil.normalize(text).toCharArray(), new TextMeasurer());

		if (alignment == 4) {
			// right align
			return dblWidth - textWidth - getTextPadding();
		} else if (alignment == 0) {
			// center align
			return (dblWidth - textWidth) / 2;
		} else {
			// left align is the default
			double leftOffset = getTextPadding();
			// return a smaller offset if the text does not fit
			if (dblWidth - (leftOffset * 2) < textWidth && !isMultiLine()) {
				// Single-line text that overflows the padded width starts at twice the border
				// width, e.g. width 100 and padding 3 leave 94, so 96-wide text starts at 2 with a
				// border of 1.
				leftOffset = getBorderWidth() * 2;
			}
			return leftOffset;
		}

	}

	private double getVerticalOffset(Font pdfFont, double dblHeight) {
		// Alignment 3 puts the baseline at the descent value, 1 places it an ascent below the top
		// border offset, and anything else centres it: height 20, ascent 8 and descent -2 give (20
		// - 8 - 2) / 2 = 5.
		int intVAlignment = ((TextField) field).getAlignment(0);
		if (intVAlignment == 3) {
			return pdfFont.getDescent();
		} else if (intVAlignment == 1) {
			// assume a single line of text only
			return dblHeight - ((TextField) field).getBorderOffset(2) - pdfFont.getAscent();
		} else {
			// default is center
			return (dblHeight - pdfFont.getAscent() + pdfFont.getDescent()) / 2;
		}
	}

	// formats the value in the background, then rebuilds the appearance stream with it
	@Override
	protected void buildAppearanceStream(com.solvalio.android.pdfProcess.content.ContentStreamWriter writer,
			ContentStreamBuilder builder) throws PDFException {
		// The format scripts run off the UI thread. The appearance is rebuilt later in
		// onPostExecute, so this method returns before the stream changes. If formatting fails,
		// the error is printed and the unformatted value is drawn.
		AsyncTask<Object, Void, String> formattingTask = new AsyncTask<Object, Void, String>() {

			@Override
			protected String doInBackground(Object... args) {
				try {
					// An exception from the scripts falls through to the raw field value below.
					return runFormatScripts(getTextField().getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return getTextField().getValue();
			}

			@Override
			protected void onPostExecute(String value) {
				try {
					// onPostExecute runs on the UI thread, so the AP rebuild and the change event
					// happen there.
					updateAppearance(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		formattingTask.execute();
	}

	/**
	 * Replaces the widget's /AP with a new dictionary holding an N entry built from value; the old
	 * AP's other entries are not carried over.
	 */
	private void updateAppearance(String value) throws PDFException {
		PdfDictionary dict = this.dict;

		PdfDictionary resources = ((BaseFormField) getField()).getForm().getResources();

		if (dict != null) {
			PdfObject formObject = null;
			PdfDictionary ap = (PdfDictionary) dict.get("AP");
			if (ap != null) {
				formObject = ap.get("N");
			}

			PdfDictionary newAP = new PdfDictionary();
			dict.put("AP", newAP);

			// The transformed size can be negative, hence the Math.abs on every use; its matrix is
			// written only when the widget is rotated.
			TransformResult computeTransform = PdfUtil.transform(getRotation(), getRectangle());

			if (!(formObject instanceof PdfStream)) {
				// build a new N entry, also in place of an N that is a state dictionary
				PdfStream N_APO = new PdfStream();
				PdfArray boundingBoxDims = new PdfArray();
				boundingBoxDims.add(new PdfNumber(0.0));
				boundingBoxDims.add(new PdfNumber(0.0));
				boundingBoxDims.add(new PdfNumber(Math.abs(computeTransform.size.x)));
				boundingBoxDims.add(new PdfNumber(Math.abs(computeTransform.size.y)));
				N_APO.put("BBox", boundingBoxDims);

				if (getRotation() != 0) {
					PdfArray matrix = new PdfArray();
					GraphicsUtil.writeMatrixArray(matrix, computeTransform.matrix);
					N_APO.put("Matrix", matrix);
				}

				// Copies the form's resources; without them, a minimal Type1 WinAnsiEncoding font
				// is registered under the DA font name so the Tf in the stream resolves.
				if (resources != null) {
					N_APO.put("Resources", resources.copy());
				} else {
					PdfDictionary font = new PdfDictionary();
					font.put("Type", new PdfName("Font"));
					font.put("Subtype", new PdfName("Type1"));
					font.put("Name", new PdfName(((BaseFormField) getField()).getDefaultAppearance().getFontName()));
					font.put("BaseFont", new PdfName(getFont().getBaseFont()));
					font.put("Encoding", new PdfName("WinAnsiEncoding"));

					PdfDictionary fontDict = new PdfDictionary();
					fontDict.putEntry(((BaseFormField) getField()).getDefaultAppearance().getFontName(), font);

					PdfDictionary res = new PdfDictionary();
					res.put("Font", fontDict);
					N_APO.put("Resources", res);
				}
				N_APO.put(buildAppearanceStream(value, Math.abs(computeTransform.size.x), Math.abs(computeTransform.size.y)));
				newAP.putEntry("N", N_APO);
			} else if (formObject != null && formObject instanceof PdfStream) {
				// update an existing N entry

				byte[] origStream = ((PdfStream) formObject).getData();
				PdfStream n = new PdfStream();
				// Keeps the old stream's BBox and Matrix arrays when present, otherwise derives
				// them as for a new stream.
				mergeResources(n, resources);

				PdfObject bboxRef = ((PdfStream) formObject).get("BBox");
				if (bboxRef instanceof PdfArray) {
					n.put("BBox", ((PdfArray) bboxRef).copy());
				} else {
					PdfArray boundingBoxDims = new PdfArray();
					boundingBoxDims.add(new PdfNumber(0.0));
					boundingBoxDims.add(new PdfNumber(0.0));
					boundingBoxDims.add(new PdfNumber(Math.abs(computeTransform.size.x)));
					boundingBoxDims.add(new PdfNumber(Math.abs(computeTransform.size.y)));
					n.put("BBox", boundingBoxDims);
				}

				bboxRef = ((PdfStream) formObject).get("Matrix");
				if (bboxRef instanceof PdfArray) {
					n.put("Matrix", ((PdfArray) bboxRef).copy());
				} else if (getRotation() != 0) {
					PdfArray matrix = new PdfArray();
					GraphicsUtil.writeMatrixArray(matrix, computeTransform.matrix);
					n.put("Matrix", matrix);
				}

				// ISO-8859-1 maps each byte to one char, so string indexes here equal byte offsets
				// into the old stream.
				String strStream = new String(origStream, StandardCharsets.ISO_8859_1);
				// The first "/Tx" and the last "EMC" mark the old field content; e.g. "q 1 g /Tx
				// BMC ... EMC Q" keeps "q 1 g " and " Q" around the new content, since endTx + 3
				// skips "EMC".
				int startTx = strStream.indexOf("/Tx");
				int endTx = strStream.lastIndexOf("EMC");
				GrowableByteBuffer newStream = new GrowableByteBuffer(512);

				// simply append the existing AP stream
				if (startTx < 0) {
					newStream.write(origStream);
					newStream.writeByte((byte) 0x20); // add a space character
					newStream.write(buildAppearanceStream(value, Math.abs(computeTransform.size.x), Math.abs(computeTransform.size.y)));

					// context enclosed between /Tx and EMC is removed before
					// adding the AS
				} else {

					newStream.write(FontUtil.toBytes(strStream.substring(0, startTx)));

					newStream.write(buildAppearanceStream(value, Math.abs(computeTransform.size.x), Math.abs(computeTransform.size.y)));

					// If there is no EMC, everything after /Tx in the old stream is dropped.
					if (endTx != -1) {
						newStream.write(FontUtil.toBytes(strStream.substring(endTx + 3, strStream.length())));
					}
				}
				n.put(newStream.toByteArray());

				// Set only when mergeResources did not already supply a FormType.
				if (n.get("FormType") == null)
					n.put("FormType", new PdfInteger(1));

				newAP.putEntry("N", n);
			}
		}
		// Cached renderings are cleared so the next draw uses the new appearance.
		drawingPicture = null;
		cachedAppearance = null;

		fireFieldChanged();
	}

	// sizes the font so that the value fits the widget
	public void autoSizeFont() {
		// For 90 or 270 degree rotation the text runs along the rectangle's height, so the two
		// sides are swapped.
		double width = getRectangle().width();
		double height = getRectangle().height();

		if (getRotation() % 180 != 0) {
			width = getRectangle().height();
			height = getRectangle().width();
		}

		float maxHeight = (float) (height * FONT_SIZE_RATIO);

		float maxSize;
		if (isMultiLine()) {
			maxSize = Math.min(12, maxHeight);
		} else {
			// Caps at 12 for multi-line and 42 for single-line, or lower when the box height times
			// FONT_SIZE_RATIO is smaller.
			maxSize = Math.min(42, maxHeight);
		}
		String value = getTextField().getValue();
		if (value == null) {
			return;
		}

		double desiredWidth = width - (getTextPadding() * 2);

		if (!getTextField().isMultiLine()) {
			double stringWidth;
			Font pdfFont = getFont();
			stringWidth = pdfFont.measure(value.toCharArray(), textMeasurer);

			// Scales the size in proportion to the width: width 94 for text 47 wide at size 10
			// gives 20, clamped to at least 4 and at most maxSize; an empty value measures 0, so
			// the infinite result clamps to maxSize.
			float newFontSize = (float) (desiredWidth / stringWidth) * pdfFont.getFontSize();
			newFontSize = Math.min(maxSize, Math.max(4, newFontSize));
			setFont(pdfFont.withSize(newFontSize));
		} else {
			Vector lines = wrapText(value, width - (getTextPadding() * 2));
			int numLines;
			double maxY;
			// A trailing newline starts one more line, so it is counted as an extra line.
			if (value.endsWith("\n")) {
				// a trailing newline starts one more line
				numLines = lines.size() + 1;
			} else {
				numLines = lines.size();
			}

			Font pdfFont = getFont();
			// Needed height: the top and bottom border offsets, one font height per line, plus the
			// descent.
			maxY = (getTextField().getBorderOffset(2) * 2) + (pdfFont.getHeight() * numLines) + pdfFont.getDescent();
			if (maxY < height) {
				if (pdfFont.getFontSize() >= maxSize) {
					return;
				}
				// Grows in steps of 0.1, resetting the font before each rewrap because wrapText
				// measures with getFont(); the cap of maxSize + 0.1 lets the size pass maxSize so
				// the loop ends.
				while (maxY < height && pdfFont.getFontSize() <= maxSize) {

					pdfFont = pdfFont.withSize(Math.min(maxSize + 0.1f, pdfFont.getFontSize() + 0.1f));
					setFont(pdfFont);
					lines = wrapText(value, width - (getTextPadding() * 2));
					if (value.endsWith("\n")) {
						numLines = lines.size() + 1;
					} else {
						numLines = lines.size();
					}

					maxY = (getTextField().getBorderOffset(2) * 2) + (pdfFont.getHeight() * numLines) + pdfFont.getDescent();
				}
				// Steps back one increment from the size that overflowed or went past the cap.
				pdfFont = pdfFont.withSize(pdfFont.getFontSize() - 0.1f);
				setFont(pdfFont);
			} else {
				// Shrinks by 0.1 until the text fits or the size reaches the floor of 4.
				while (maxY > height && pdfFont.getFontSize() > 4) {

					pdfFont = pdfFont.withSize(Math.max(4, pdfFont.getFontSize() - 0.1f));
					setFont(pdfFont);
					lines = wrapText(value, width - (getTextPadding() * 2));
					if (value.endsWith("\n")) {
						numLines = lines.size() + 1;
					} else {
						numLines = lines.size();
					}

					maxY = (getTextField().getBorderOffset(2) * 2) + (pdfFont.getHeight() * numLines) + pdfFont.getDescent();
				}
			}

		}
	}

	/**
	 * Splits text at space, comma, '\n', '\r' and "\r\n", consuming the delimiter; a comma stays
	 * at the end of its word, and both '\r' forms are reported as '\n'.
	 */
	private static class WordTokenizer {

		private int position;
		private String text;
		private char lastDelimiter;

		public WordTokenizer(String strTextParam) {
			text = strTextParam;
		}

		/**
		 * Returns null once the text is used up, and "" between two delimiters in a row; when a
		 * token runs to the end of the text, lastDelimiter keeps its value from the previous
		 * token.
		 */
		public String nextToken() {
			if (position >= text.length()) {
				return null;
			}

			StringBuffer word = new StringBuffer();

			while (position < text.length()) {
				char nextChar = text.charAt(position++);
				if (nextChar == '\n') {
					lastDelimiter = nextChar;
					break;
				} else if (nextChar == '\r') {
					if (position < text.length() && text.charAt(position) == '\n') {
						position++;
					}
					lastDelimiter = '\n';
					break;
				} else if (nextChar == ' ') {
					lastDelimiter = nextChar;
					break;
				} else if (nextChar == ',') { // also keep the comma in the
												// value
					word.append(nextChar);
					lastDelimiter = nextChar;
					break;
				}
				word.append(nextChar);
			}

			return word.toString();
		}

		public char getLastDelimiter() {
			return lastDelimiter;
		}
	}
}
