package com.solvalio.android.pdfProcess.content;

import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.common.Style;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.GrowableByteBuffer;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfDocument;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfResources;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.fonts.EncodingFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

/**
 * Utility class to produce embedded content streams
 */
public class ContentStreamWriter extends PdfStream {
	private GrowableByteBuffer buffer; // buffered content data

	/**
	 * The constructor writes this "q"; getData and flateCompress append one "Q" to balance it
	 * without storing it in the buffer, so more content can still be appended afterwards.
	 */
	private static final byte[] SAVE_STATE_BYTES = "q\n".getBytes(); //$NON-NLS-1$
	private static final byte[] RESTORE_STATE_BYTES = "Q\n".getBytes(); //$NON-NLS-1$

	public static final String TEXT_MATRIX_OP = " Tm"; //$NON-NLS-1$
	public static final String CONCAT_MATRIX_OP = " cm"; //$NON-NLS-1$

	public static final byte NEWLINE = '\n';
	private static final byte SPACE = ' ';

	private PDFPaint currentPaint;
	private Stack<PDFPaint> paintStack;
	// Page transform; its y translation is used to flip top-down coordinates
	private Matrix currentMatrix;

	private PDFPage page;

	/**
	 * Starts the stream with a save, pushing a null paint, so the first applyState writes the full
	 * graphics state.
	 */
	public ContentStreamWriter(Matrix tMatrix, PDFPage pdfPage) {
		super();
		currentMatrix = tMatrix;
		page = pdfPage;
		buffer = new GrowableByteBuffer(512);
		currentPaint = null;
		paintStack = new Stack<PDFPaint>();
		saveState();
	}

	private ContentStreamWriter(PdfDictionary pdfDict, PdfDocument doc) {
		super(pdfDict, doc);
	}

	public void writeBytes(byte[] bytes) {
		buffer.write(bytes);
		markModified();
	}

	/**
	 * Move the current point to x-y top down coordinates
	 * 
	 * @param x
	 * @param y
	 */
	public void moveTo(float x, float y) {
		// PDF y grows upward: with MTRANS_Y 792, a top-down y of 100 is written as 692.
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		writeNumber(x, true);
		writeNumber(curY - y, true);
		writeLine("m", SPACE);
	}

	/**
	 * Creates a curve from the current point to the endpoint
	 */
	public void curveTo(float controlPt1X, float controlPt1Y, float controlPt2X, float controlPt2Y, float endX, float endY) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		writeNumber(controlPt1X, true);
		writeNumber(curY - controlPt1Y, true);
		writeNumber(controlPt2X, true);
		writeNumber(curY - controlPt2Y, true);
		writeNumber(endX, true);
		writeNumber(curY - endY, true);
		
		writeLine("c", SPACE);
	}
	
	/**
	 * Draw a bezier curve from start (moveTo) to end 
	 * @param startX
	 * @param startY
	 * @param controlPt1X
	 * @param controlPt1Y
	 * @param controlPt2Y
	 * @param controlPt2X
	 * @param endY
	 * @param endX
	 */
	public void drawCurve(PDFPaint paint, float startX, float startY, float controlPt1X, float controlPt1Y, float controlPt2X, float controlPt2Y, float endX, float endY) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];
		
		applyState(paint);
		
		writeNumber(startX, true);
		writeNumber(curY - startY, true);
		writeLine("m", SPACE);
		

		writeNumber(controlPt1X, true);
		writeNumber(curY - controlPt1Y, true);
		writeNumber(controlPt2X, true);
		writeNumber(curY - controlPt2Y, true);
		writeNumber(endX, true);
		writeNumber(curY - endY, true);
		
		writeLine("c", SPACE);
		
		strokeOrFill();
	}

	public void paintPath(PDFPaint paint) {
		applyState(paint);
		strokeOrFill();
	}

	public void writeBytesWithPaint(byte[] bytes, PDFPaint paint) {
		applyState(paint);
		writeBytes(bytes);
		strokeOrFill();
	}

	/**
	 * Draw a rectangle on the PdfStream to x-y top down coordinates
	 * 
	 * @param curY - y value used to flip the coordinates
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void drawRect(float curY, PDFPaint paint, float x, float y, float w, float h) {
		
		applyState(paint);
		
		// "re" takes the lower-left corner, so the top-down bottom edge y + h is flipped: curY
		// 792, y 100, h 50 gives 642.
		float vy = y + h;

		writeNumber(x, true);
		writeNumber(curY - vy, true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeLine("re", SPACE);
		
		strokeOrFill();
	}

	/**
	 * Draw a rectangle on the PdfStream to x-y top down coordinates
	 * 
	 * @param paint
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void drawRect(PDFPaint paint, float x, float y, float w, float h) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		applyState(paint);

		// Turns the top-down top edge into the bottom edge before flipping, as "re" expects the
		// lower-left corner.
		y += h;

		writeNumber(x, true);
		writeNumber(curY - y, true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeLine("re", SPACE);
		strokeOrFill();

	}

	/**
	 * Clip content to rect (top down coordinates)
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void clipRect(float x, float y, float w, float h) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		y += h;
		writeNumber(x, true);
		writeNumber(curY - y, true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeLine("re", SPACE);
		// "W" marks the path for clipping and "n" ends it unpainted, so the clip takes effect and
		// the next shape starts a path of its own.
		writeLine("W n", NEWLINE);
	}

	/**
	 * Draw a line on the PdfStream in x-y top down coordinates
	 * 
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 */
	public void drawLine(PDFPaint paint, float startX, float startY, float endX, float endY) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		applyState(paint);
		
		// move to start of line
		writeNumber(startX, true);
		writeNumber(curY - startY, true);
		writeLine("m", SPACE);
	
		// draw line
		 writeNumber(endX, true);
		writeNumber(curY - endY, true);
		writeLine("l", SPACE);
		
		// stroke line
		writeLine("S", NEWLINE);
	}

	public void lineTo(float x, float y) {
		float[] matrixValues = new float[9];
		currentMatrix.getValues(matrixValues);
		float curY = matrixValues[Matrix.MTRANS_Y];

		// draw line
		writeNumber(x, true);
		writeNumber(curY - y, true);
		writeLine("l", SPACE);
	}

	public void drawXObject(XObjectResource xObject, PDFPaint paint, Matrix matrixTop) {	
		
		saveState();
		if (paint != null){
			applyState(paint);
		}
		
		// preConcat gives currentMatrix x matrixTop, so matrixTop is applied first and the page
		// flip after it.
		Matrix matTemp = new Matrix (currentMatrix);
		matTemp.preConcat(matrixTop);
		writeMatrix(matTemp, CONCAT_MATRIX_OP);
		// invoke xObject
		writeString("/" + xObject.name + " Do\n");
		
		// Pops the paint pushed by saveState, so the tracked paint matches the state the "Q"
		// restores.
		restoreState();	
	}
	
	public void drawXObjectInUserSpace(XObjectResource xObject, PDFPaint paint, Matrix matrixTop){
		
		saveState();
		if (paint != null){
			applyState(paint);
		}
		// Unlike drawXObject, matrixTop is written as given, without the page transform.
		writeMatrix(matrixTop, CONCAT_MATRIX_OP);
		
		// invoke xObject
		writeString("/" + xObject.name + " Do\n");
		
		restoreState();	
		
	}

	public void concatMatrix(Matrix mat) {
		float[] matValues = new float[9];
		mat.getValues(matValues);

		writeNumber(matValues[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeLine("cm", NEWLINE);
	}

	/**
	 * Writes a string of text
	 * 
	 * @param txt
	 *            text to be write
	 * @param color
	 *            text color
	 * @param tMatrix
	 *            text matrix describing size and location of text
	 * @param font
	 *            Name of fonts
	 * @param size
	 *            size of text
	 * @throws PDFException
	 */
	public void drawText(String txt, int color, Matrix tMatrix, String font, float size) throws PDFException {
		// setColors does not update currentPaint, so the save/restore pair keeps the tracked paint
		// in line with the stream.
		saveState();
		setColors(color);

		// begin text object
		writeString("BT\n");

		// position and set text matrix
		Matrix temp = new Matrix(currentMatrix);
		temp.preConcat(tMatrix);

		writeMatrix(temp, TEXT_MATRIX_OP);
		writeString("/" + font + " " + String.valueOf(size) + " Tf\n");
		// write text
		if ("ZapfDingbats".equalsIgnoreCase(font) || "Symbol".equalsIgnoreCase(font)) {
			// Symbol and ZapfDingbats use encodeString mode 1 and skip the WinAnsiEncoding step.
			writeString(PdfRectUtil.encodeString(txt, 1));
		} else {
			txt = PdfRectUtil.encodeString(txt, 0);
			byte[] bytes = EncodingFactory.instance.getEncoding("WinAnsiEncoding").encode(txt, false);//$NON-NLS-1$
			writeBytes(bytes);
		}

		writeString(" Tj\n");

		// end text object
		writeString("ET\n");
		restoreState();
	}

	public void drawTextInUserSpace(String txt, int color, Matrix tMatrix, String font, float size) throws PDFException {
		saveState();
		setColors(color);

		// begin text object
		writeString("BT\n");

		// set text matrix
		writeMatrix(tMatrix, TEXT_MATRIX_OP);
		writeString("/" + font + " " + String.valueOf(size) + " Tf\n");
		// write text
		if ("ZapfDingbats".equalsIgnoreCase(font) || "Symbol".equalsIgnoreCase(font)) {
			writeString(PdfRectUtil.encodeString(txt, 1));
		} else {
			txt = PdfRectUtil.encodeString(txt, 0);
			byte[] bytes = EncodingFactory.instance.getEncoding("WinAnsiEncoding").encode(txt, false);//$NON-NLS-1$
			writeBytes(bytes);
		}

		writeString(" Tj\n");

		// end text object
		writeString("ET\n");
		restoreState();
	}

	/**
	 * Writes two decimals: 3.5 gives "3.50", 0.07 gives "0.07", and 1.996 rounds to 100
	 * hundredths, so "2" is written.
	 */
	public void writeNumber(float n, boolean addSpace) {
		if (n < 0) {
			writeString("-");
			n = -n;
		}

		long intPart = (long) n;

		// Rounding can reach 100; the branch below carries it into the integer part.
		long hundredths = Math.round((n - intPart) * 100);

		if (hundredths == 100) {
			writeString(Long.toString(intPart + 1));
		} else {
			writeString(Long.toString(intPart));
			writeString(".");
			if (hundredths < 10) {
				writeString("0");
			}
			writeString(Long.toString(hundredths));
		}

		if (addSpace) {
			buffer.write(SPACE);
		}
		markModified();
	}

	public void writeByte(int i) {
		buffer.write((byte) i);
		markModified();
	}

	public void writeString(String txt) {
		buffer.write(txt.getBytes());
		markModified();
	}

	private void writeLine(String txt, byte b) {
		buffer.write(txt.getBytes());
		buffer.write(b);
		markModified();
	}

	private void setStrokeColor(int color) {
		String txt = colorToString(color) + " RG" + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		buffer.write(txt.getBytes());
		markModified();
	}

	private void setColors(int color) {
		setFillColor(color);
		setStrokeColor(color);

	}

	private void setFillColor(int color) {
		String txt = colorToString(color) + " rg" + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		buffer.write(txt.getBytes());
		markModified();
	}

	private void setLineWidth(float width) {
		writeNumber(width, true);
		writeLine("w", NEWLINE);
	}

	private void setDashPattern(float[] dashPattern, float phase) {
		PdfArray.write(this, dashPattern);
		writeNumber(phase, true);
		writeLine("d", NEWLINE);
	}

	/**
	 * Scales 0..255 channels to 0..1, e.g. 128 gives "0.5019608"; alpha is left out and set
	 * through an ExtGState instead.
	 */
	private String colorToString(int color) {
		String rs = String.valueOf(((float) (Color.red(color))) / 255);
		String gs = String.valueOf(((float) (Color.green(color))) / 255);
		String bs = String.valueOf(((float) (Color.blue(color))) / 255);

		return rs + " " + gs + " " + bs; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * applies graphics state in operators
	 */
	@SuppressWarnings("nls")
	private void applyState(PDFPaint paint) {
		// A null paint writes nothing and keeps the previous state.
		if (paint == null) {
			return;
		}

		// Nothing written yet in this state: write every setting, not only the differences.
		if (currentPaint == null) {

			setFillColor(paint.getFillColor());
			setStrokeColor(paint.getStrokeColor());
			setLineWidth(paint.getStrokeWidth());

			if (paint.getDashPattern() != null) {
				setDashPattern(paint.getDashPattern(), paint.getDashPhase());
			}

			// Unpack alpha value for stroke and fill colours and set the alpha
			// for the pdf page using ext graphics state operator.
			PDFPaint.Composite blend = paint.getComposite();
			int alphaStroke = Color.alpha(paint.getStrokeColor());
			int alphaFill = Color.alpha(paint.getFillColor());
			if (blend != null || alphaStroke != 255 || alphaFill != 255) {
				try {
					String resourceName = null;
					if (blend != null && blend.equals(PDFPaint.Composite.MULTIPLY))
						resourceName = "Multiply";
					// Any composite other than MULTIPLY passes a null resource name.
					String name = page.useExtGState(alphaStroke / 255f, alphaFill / 255f, resourceName);
					writeString("/");
					writeString(name);
					writeString(" gs\n");
				} catch (PDFException e) {
					// PDFException is rethrown unchecked, carrying only its message.
					throw new RuntimeException(e.getMessage());
				}
			}
		} else {

			if (currentPaint.getFillColor() != paint.getFillColor()) {
				setFillColor(paint.getFillColor());
			}
			if (currentPaint.getStrokeColor() != paint.getStrokeColor()) {
				setStrokeColor(paint.getStrokeColor());
			}
			if (currentPaint.getStrokeWidth() != paint.getStrokeWidth()) {
				setLineWidth(paint.getStrokeWidth());
			}
			// Dash patterns are compared by reference, so an equal but distinct array is written
			// again.
			if (currentPaint.getDashPattern() != paint.getDashPattern()) {
				setDashPattern(paint.getDashPattern(), paint.getDashPhase());
			}

			// Set the ext graphics state if current and new graphics state
			// don't match
			boolean edits = false;
			PDFPaint.Composite currentBlend = currentPaint.getComposite();
			PDFPaint.Composite newBlend = paint.getComposite();
			int currentAlphaStroke = Color.alpha(currentPaint.getStrokeColor());
			int newAlphaStroke = Color.alpha(paint.getStrokeColor());
			int currentAlphaFill = Color.alpha(currentPaint.getFillColor());
			int newAlphaFill = Color.alpha(paint.getFillColor());
			if (currentBlend != null || newBlend != null) {
				if ((currentBlend == null && newBlend != null) || (currentBlend != null && newBlend == null)
						|| !currentBlend.equals(newBlend)) {
					edits = true;
				}
			}
			// A change in either alpha needs a new ExtGState; the else only avoids setting the
			// flag twice.
			if (currentAlphaStroke != newAlphaStroke) {
				edits = true;
			} else if (currentAlphaFill != newAlphaFill) {
				edits = true;
			}

			if (edits == true) {
				try {
					String resourceName = null;
					if (newBlend != null && newBlend.equals(PDFPaint.Composite.MULTIPLY))
						resourceName = "Multiply";
					String name = page.useExtGState(newAlphaStroke / 255f, newAlphaFill / 255f, resourceName);
					writeString("/");
					writeString(name);
					writeString(" gs\n");
				} catch (PDFException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}

		// Stores a copy, so later changes to the caller's paint are detected as differences.
		currentPaint = new PDFPaint(paint);
		return;
	}

	private void writeMatrix(Matrix mat, String op) {
		float[] matValues = new float[9];
		mat.getValues(matValues);

		// Values go out in PDF order a b c d e f: MSCALE_X, MSKEW_Y, MSKEW_X, MSCALE_Y, MTRANS_X,
		// MTRANS_Y.
		writeNumber(matValues[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(matValues[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeString(op);
		writeString("\n");
	}

	/**
	 * Reads currentPaint, so it must follow an applyState with a non-null paint; other styles
	 * write no painting operator.
	 */
	private void strokeOrFill() {
		if (currentPaint.getStyle() == PDFPaint.Style.STROKE)
			writeLine("S", NEWLINE);
		else if (currentPaint.getStyle() == PDFPaint.Style.FILL)
			writeLine("f", NEWLINE);
		else if (currentPaint.getStyle() == PDFPaint.Style.FILLANDSTROKE)
			writeLine("B", NEWLINE);
	}

	public void resetGraphicsState() {
		// restore the saved graphics state, save it again and apply a default paint
		writeString("Q q\n");
		applyState(new PDFPaint());
	}

	@Override
	public void restoreState() {
		buffer.write(RESTORE_STATE_BYTES);
		// Must pair with an earlier saveState; popping an empty stack throws EmptyStackException.
		currentPaint = paintStack.pop();
		markModified();
	}
	
	@Override
	public void saveState() {
		writeBytes(SAVE_STATE_BYTES);
		paintStack.push(currentPaint);
	}

	@Override
	public byte[] getData() throws PDFException {
		return buffer.toByteArray(RESTORE_STATE_BYTES);
	}

	public PDFPage getPage() {
		return page;
	}

	@Override
	public InputStream getInputStream() throws PDFException {
		return buffer.getInputStream(0);
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException,
			PDFException {

		// Flate compress the content before writing
		flateCompress();
		// Compresses again on every write, from the whole buffer plus the closing "Q".
		super.writeTo(o, securityHandler, objNum, generation);
	}

	private void flateCompress() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);
		buffer.writeTo(dOut);
		dOut.write(RESTORE_STATE_BYTES);
		dOut.flush();
		dOut.close();
		writeBytesWithFilter(bOut.toByteArray(), "FlateDecode");//$NON-NLS-1$
	}

	@Override
	public void setData(byte[] bytes) throws PDFException {
		buffer = new GrowableByteBuffer(bytes);
		markModified();
	}

	@SuppressWarnings("unchecked")
	@Override
	public PdfObject copy() {
		ContentStreamWriter csw = new ContentStreamWriter(this, document);
		csw.setResources((PdfResources) null);
		csw.setReference(null);
		// The copy gets its own buffer, page, transform and paint stack, so it can be drawn on
		// and its saves restored without touching this stream.
		csw.buffer = new GrowableByteBuffer(buffer.toByteArray(buffer.size()));
		csw.page = page;
		csw.currentMatrix = currentMatrix;
		csw.paintStack = (Stack<PDFPaint>) paintStack.clone();
		csw.applyState(currentPaint);
		return csw;
	}

	public float getCurrentY() {
		float[] matValues = new float[9];
		currentMatrix.getValues(matValues);
		return matValues[Matrix.MTRANS_Y];
	}

	public void writeOperatorLine(String operator, String name) {
		PdfName.write(this, name);
		writeString(" ");
		writeLine(operator, NEWLINE);
	}
	
	@SuppressWarnings("nls")
	@Override
	public Style getStyle(String styleType) throws PDFException {
		// Without a document, the content is compressed first.
		if (document == null)
			try {
				flateCompress();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return super.getStyle(styleType);
	}

	
}
