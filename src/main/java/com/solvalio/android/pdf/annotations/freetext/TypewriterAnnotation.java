package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Paint;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.TypeWriter;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;

import java.util.Iterator;
import java.util.Vector;

/**
 * Free text annotation with the FreeTextTypewriter intent. It has no border.
 */
public class TypewriterAnnotation extends FreeTextBox implements TypeWriter {
	
	/**
	 * A new annotation always gets the typewriter intent, no border and the color flag cleared.
	 */
	public TypewriterAnnotation(float pageHeight) {
		super(pageHeight);
		setIntent("FreeTextTypewriter");
		setBorderWidth(0);
		setColorSet(false);
	}
	
	/**
	 * The referenced constructor forces the same intent and border settings as the page-height
	 * constructor.
	 */
	public TypewriterAnnotation(String ref) {
		super(ref);
		setIntent("FreeTextTypewriter");
		setBorderWidth(0);
		setColorSet(false);
	}
	
	/**
	 * Splits the text only at line breaks.
	 */
	@Override
	public Vector wrapText(String text) {
		Vector v = new Vector();
		v.add(text);
		// Split on "\r\n" before "\r" and "\n", or each CRLF would leave an extra empty line
		// between its halves.
		v = splitByDelimiter("\r\n", v);
		v = splitByDelimiter("\r", v);
		v = splitByDelimiter("\n", v);
		
		return v;
	}
	
	/**
	 * Determine if the IT key is present and has value of FreeTextTypewriter
	 */
	public static boolean isTypewriter(PdfDictionary dict) {
		boolean rtn = false;
		try {
			// A missing key, a non-name value or a lookup that throws all give false.
			rtn = (dict.get("IT") != null && dict.get("IT") instanceof PdfName && PdfUtil.isSameText("FreeTextTypewriter", ((PdfName) dict.get("IT")).toString()));
		} catch (PDFException e) {}
		
		return rtn;
	}
	
	/**
	 * Resize the field to fit the text that it contains. It does not alter the position
	 */
	@Override
	public void resizeToText() {
		Paint.FontMetrics metrics = getPaint().getFontMetrics();
		//calculate the height of a single line
		float height = Math.abs(metrics.ascent) + Math.abs(metrics.descent);
		Vector lines =  getLines();
		//calc the height by number of lines
		height = height * lines.size();
		
		//calc the width by wider string
		float width = 0;
		Iterator iter = lines.iterator();
		while (iter.hasNext()) {
			String str = (String) iter.next();
			width = Math.max(getPaint().measureText(str), width);
		}
		width = width + 1;//padding
		height = height + 1; //padding
		
		RectF r = null;
		// At 90 and 270 the box's width and height swap. Each case keeps one corner of the old
		// rectangle fixed.
		if (getRotation() % 360 == 90) {
			r = new RectF(getRectangle().left, getRectangle().bottom - width, getRectangle().left + height, getRectangle().bottom);
		} else if (getRotation() % 360 == 180) {
			r = new RectF(getRectangle().right - width, getRectangle().bottom - height, getRectangle().right, getRectangle().bottom);
		} else if (getRotation() % 360 == 270) {
			r = new RectF(getRectangle().left, getRectangle().top, getRectangle().left + height, getRectangle().top + width);
		} else {
			r = new RectF(getRectangle().left, getRectangle().top, getRectangle().left + width, getRectangle().top + height);
		}
		setRectangle(r);
	}
}
