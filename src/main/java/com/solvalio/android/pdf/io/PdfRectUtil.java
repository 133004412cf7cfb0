package com.solvalio.android.pdf.io;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for the values that PDF dictionaries and content streams hold.
 */
public final class PdfRectUtil {

	private PdfRectUtil() {
	}

	public static int getInt(PdfObject obj, int defaultValue) {
		return PdfUtil.toIntOrDefault(obj, defaultValue);
	}

	/**
	 * The text as a PDF literal string, parentheses and backslashes escaped. Mode 1 (symbol fonts)
	 * keeps the character codes; mode 0 keeps the characters, for the caller to encode.
	 */
	public static String encodeString(String text, int mode) {
		StringBuilder sb = new StringBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (PdfString.needsEscape((byte) c) && c < 128) {
				sb.append('\\').append(c == '\r' ? 'r' : c);
			} else if (mode == 1 && c > 126) {
				sb.append('\\').append(Integer.toOctalString(0x100 | (c & 0xff)).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.append(')').toString();
	}

	/** The rectangle of a PDF array [x1 y1 x2 y2], corners in either order; null for a short or missing array. */
	public static RectF toRectF(PdfArray array) throws PDFException {
		if (array == null || array.size() < 4) {
			return null;
		}
		float x1 = PdfUtil.toFloat(array.get(0)), y1 = PdfUtil.toFloat(array.get(1));
		float x2 = PdfUtil.toFloat(array.get(2)), y2 = PdfUtil.toFloat(array.get(3));
		return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	/** The PDF array [left top right bottom] of the rectangle, as it stands. */
	public static PdfArray toRectArray(RectF rect) {
		PdfArray array = new PdfArray();
		array.add(new PdfNumber(rect.left));
		array.add(new PdfNumber(rect.top));
		array.add(new PdfNumber(rect.right));
		array.add(new PdfNumber(rect.bottom));
		return array;
	}

	public static PdfArray toPdfArray(RectF rect) {
		return toRectArray(rect);
	}

	/** The PDF rectangle of a rectangle given in page view coordinates (y down from the top of a page pageHeight tall). */
	public static PdfArray toPageRectArray(RectF rect, float pageHeight) {
		return toRectArray(new RectF(rect.left, pageHeight - rect.bottom, rect.right, pageHeight - rect.top));
	}

	/** The date as a PDF date string, D:YYYYMMDDHHmmSS+HH'mm'. */
	public static PdfString toPdfDate(Date date) {
		String text = new SimpleDateFormat("'D:'yyyyMMddHHmmssZ", Locale.US).format(date); //$NON-NLS-1$
		return new PdfString(text.substring(0, text.length() - 2) + '\'' + text.substring(text.length() - 2) + '\'');
	}

	/**
	 * The date of a PDF date string; the parts after the year may be left out. Without a time zone the
	 * time is local. null when the text is not a date.
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim().startsWith("D:") ? text.trim().substring(2) : text.trim(); //$NON-NLS-1$
		String digits = s.replaceAll("[^0-9].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String zone = s.substring(digits.length()).replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (digits.length() < 4) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); //$NON-NLS-1$
		if (zone.startsWith("Z")) { //$NON-NLS-1$
			format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		} else if (zone.matches("[+-]\\d\\d(\\d\\d)?")) { //$NON-NLS-1$
			format.setTimeZone(TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ':' + (zone.length() > 3 ? zone.substring(3) : "00"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return format.parse((digits + "00000101000000".substring(Math.min(14, digits.length()))).substring(0, 14)); //$NON-NLS-1$
		} catch (ParseException e) {
			return null;
		}
	}
}
