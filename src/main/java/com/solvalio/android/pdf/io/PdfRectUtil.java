/*
 * Converts PDF values to and from Android and Java types: literal strings, Rect arrays and RectF,
 * and PDF date strings and Date. A PDF rectangle has y growing upward from the page bottom, while
 * RectF here is in top-down page space. So createArray and the two-argument createRect flip y by
 * the page height and undo each other. Numbers are read through PdfUtil, whose toFloat throws
 * PDFException on an item that is not a number. All methods are static and keep no state.
 */
package com.solvalio.android.pdf.io;

import android.graphics.RectF;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * Helpers for the values that PDF dictionaries and content streams hold.
 */
public final class PdfRectUtil {

	private PdfRectUtil() {
	}

	/**
	 * Any value that is missing or not a number, a name or string included, gives defaultValue
	 * instead of an exception.
	 */
	public static int getInt(PdfObject obj, int defaultValue) {
		return PdfUtil.toIntOrDefault(obj, defaultValue);
	}

	/**
	 * The text as a PDF literal string, parentheses and backslashes escaped. Mode 1 (symbol fonts)
	 * keeps the character codes; mode 0 keeps the characters, for the caller to encode.
	 */
	public static String encodeString(String text, int mode) {
		// The result includes the enclosing parentheses, so callers write it as is.
		StringBuilder sb = new StringBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The (byte) cast is what needsEscape takes, and c < 128 stops a character whose low
			// byte happens to match, such as one above 255, from being escaped; a carriage return
			// is written as \r.
			if (PdfString.needsEscape((byte) c) && c < 128) {
				sb.append('\\').append(c == '\r' ? 'r' : c);
			} else if (mode == 1 && c > 126) {
				sb.append('\\').append(Integer.toOctalString(0x100 | (c & 0xff)).substring(1));
			} else {
				// Everything else passes through as the Java char, so in mode 0 characters above
				// 126 stay for the caller's encoding.
				sb.append(c);
			}
		}
		return sb.append(')').toString();
	}

	/**
	 * The rectangle as a PDF Rect array, its y turned from top-down page space by the page height.
	 */
	public static PdfArray createArray(RectF rect, float pageHeight) {
		// Order is llx, lly, urx, ury: with page height 800, RectF (10, 50, 110, 150) gives [10
		// 650 110 750], the bottom edge becoming the lower y.
		PdfArray a = new PdfArray();
		a.add(new PdfNumber(rect.left));
		a.add(new PdfNumber(pageHeight - rect.bottom));
		a.add(new PdfNumber(rect.right));
		a.add(new PdfNumber(pageHeight - rect.top));
		return a;
	}

	/** The rectangle of a PDF array as it is (corners put in order); empty for null. */
	public static RectF createRect(PdfArray array) throws PDFException {
		// A short or missing array gives an empty RectF rather than an error; an item that is not
		// a number still throws PDFException from toFloat.
		if (array == null || array.size() < 4) {
			return new RectF();
		}
		float x1 = PdfUtil.toFloat(array.get(0)), y1 = PdfUtil.toFloat(array.get(1));
		float x2 = PdfUtil.toFloat(array.get(2)), y2 = PdfUtil.toFloat(array.get(3));
		// min and max put the corners in order whichever way the file wrote them: [100 700 50 650]
		// gives left 50, top 650, right 100, bottom 700.
		return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	/** The rectangle of a PDF array in top-down page space: y turned by the page height. */
	public static RectF createRect(PdfArray array, float pageHeight) throws PDFException {
		RectF r = createRect(array);
		// Top comes from the PDF upper y and bottom from the lower y, so the result stays ordered:
		// with height 800, (50, 650, 100, 700) becomes (50, 100, 100, 150).
		return new RectF(r.left, pageHeight - r.bottom, r.right, pageHeight - r.top);
	}

	/** The date as a PDF date string, D:YYYYMMDDHHmmSS with the offset from UTC. */
	public static PdfString toPdfDate(Date date) {
		// The pattern's Z gives the offset as +HHMM in the JVM's default time zone, since no zone
		// is set on the formatter.
		String s = new SimpleDateFormat("'D:'yyyyMMddHHmmssZ", Locale.US).format(date); //$NON-NLS-1$
		// PDF wants the offset as +HH'MM', so the last two digits are split off and quoted: a
		// suffix +0530 becomes +05'30'.
		return new PdfString(s.substring(0, s.length() - 2) + "'" + s.substring(s.length() - 2) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The date of a PDF date string; the parts that are missing take their lowest values. Null when unreadable. */
	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		// The D: prefix is optional; text without it is read the same way.
		String t = s.startsWith("D:") ? s.substring(2) : s; //$NON-NLS-1$
		// Everything from the first non-digit on is removed, leaving the leading run of digits:
		// YYYYMMDDHHmmSS+05'30' keeps the fourteen digits.
		String digits = t.replaceAll("[^0-9].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// At least a four-digit year is required.
		if (digits.length() < 4) {
			return null;
		}
		// The rest after the digits, apostrophes dropped, is the zone: +05'30' becomes +0530,
		// while Z or nothing stays without a sign.
		String zone = t.substring(digits.length()).replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Missing parts come from the matching tail of 00000101000000: four digits get 0101000000
		// (month 01, day 01, 00:00:00), six digits get 01000000; digits past the fourteenth are
		// ignored.
		String full = digits.length() >= 14 ? digits.substring(0, 14) : digits + "00000101000000".substring(digits.length()); //$NON-NLS-1$
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); //$NON-NLS-1$
		// A signed zone becomes a GMT ID, +0530 giving GMT+05:30 and a bare +05 giving GMT+05:00;
		// any other zone, such as Z or none, is read as UTC.
		f.setTimeZone(TimeZone.getTimeZone(zone.startsWith("+") || zone.startsWith("-") ? "GMT" + zone.substring(0, 3) + ":" + (zone.length() >= 5 ? zone.substring(3, 5) : "00") : "UTC")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		try {
			// Digits the format cannot read give null rather than an exception.
			return f.parse(full);
		} catch (ParseException e) {
			return null;
		}
	}
}
