package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * Static helpers for PDF values and names.
 */
public final class PdfUtil {

	private PdfUtil() {
	}

	/** The number that a PdfInteger, PdfNumber, Number or numeric string holds; 0 for a missing entry (null). */
	public static double toDouble(Object obj) throws PDFException {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof PdfObject && !(obj instanceof PdfString) && !(obj instanceof PdfName)) {
			PdfObject pdfObj = ((PdfObject) obj).resolve();
			if (pdfObj instanceof com.solvalio.android.pdf.objects.PdfInteger || pdfObj instanceof com.solvalio.android.pdf.objects.PdfNumber) {
				return pdfObj.doubleValue();
			}
		} else if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		} else if (obj instanceof String) {
			try {
				return Double.parseDouble(((String) obj).trim());
			} catch (NumberFormatException e) {
				// not a number, reported below
			}
		}
		throw new PDFException("Number expected: " + obj); //$NON-NLS-1$
	}

	public static float toFloat(Object obj) throws PDFException {
		return (float) toDouble(obj);
	}

	public static int toInt(Object obj) throws PDFException {
		return (int) toDouble(obj);
	}

	public static int toIntOrDefault(PdfObject obj, int defaultValue) {
		try {
			return obj == null ? defaultValue : toInt(obj);
		} catch (PDFException e) {
			return defaultValue;
		}
	}

	public static boolean toBooleanOrDefault(PdfObject obj, boolean defaultValue) {
		return obj instanceof PdfBoolean ? ((PdfBoolean) obj).getValue() : defaultValue;
	}

	public static boolean isDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	public static boolean isHexDigit(int ch) {
		return Character.digit(ch, 16) >= 0 && ch < 128;
	}

	public static int hexValue(int ch) {
		return Character.digit(ch, 16);
	}

	/** True where the dictionary key entry is key. */
	public static boolean keyEquals(String key, String entry) {
		return key.equals(entry);
	}

	/**
	 * True where the font name is name, ignoring case, spaces, a subset prefix ("ABCDEF+") and a
	 * style suffix (",Bold", "-Bold").
	 */
	public static boolean nameMatches(String fontName, String name) {
		if (fontName == null || name == null) {
			return false;
		}
		String f = fontName;
		int plus = f.indexOf('+');
		if (plus == 6) {
			f = f.substring(plus + 1);
		}
		f = f.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String n = name.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (f.equalsIgnoreCase(n)) {
			return true;
		}
		return f.length() > n.length() && f.regionMatches(true, 0, n, 0, n.length()) && (f.charAt(n.length()) == ',' || f.charAt(n.length()) == '-');
	}

	/** Null-safe equality of two texts. */
	public static boolean isSameText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The object as a string: the text of a name or string, else its string form; null for null. */
	public static String getString(Object obj) {
		if (obj == null) {
			return null;
		}
		return obj instanceof PdfObject ? ((PdfObject) obj).stringValue() : obj.toString();
	}

	public static String getText(Object obj) {
		return getString(obj);
	}

	/** The number that a text holds, 0 when it holds none. */
	public static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static String asString(Object obj) {
		return getString(obj);
	}

	public static String toText(Object obj) {
		return getString(obj);
	}

	/** True for null and for an object whose text is empty. */
	public static boolean isEmpty(Object obj) {
		String s = getString(obj);
		return s == null || s.length() == 0;
	}

	/** The text as a PdfString takes it (PdfString chooses the encoding). */
	public static String toPdfText(String s) {
		return s;
	}

	public static boolean isSameKey(String key, String entry) {
		return keyEquals(key, entry);
	}

	/** True where the object is the name given. */
	public static boolean isNameEqual(PdfObject obj, String name) {
		return obj instanceof PdfName && ((PdfName) obj).getName().equals(name);
	}

	/** The text with the XML special characters as entities. */
	public static String escapeXml(String s, java.util.Vector unused) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	}

	/** The text in Unicode composed form (NFC), as it is measured and drawn; "" for null. */
	public static String normalize(String s) {
		return s == null ? "" : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC); //$NON-NLS-1$
	}

	public static boolean isEqual(String a, String b) {
		return isSameText(a, b);
	}

	public static boolean namesEqual(String a, String b) {
		return isSameText(a, b);
	}

	public static boolean equalsName(String a, String b) {
		return isSameText(a, b);
	}

	/** Null-safe equality of two texts, ignoring case and surrounding spaces. */
	public static boolean equalsText(String a, String b) {
		return a == null || b == null ? a == b : a.trim().equalsIgnoreCase(b.trim());
	}

	/** The text, "" for null. */
	public static String textOf(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}

	/** True for null, PdfNull and null text. */
	public static boolean isNull(Object obj) {
		return obj == null || obj instanceof com.solvalio.android.pdf.objects.PdfNull;
	}

	/** The angle in degrees brought into 0 (inclusive) to 360 (exclusive). */
	public static float normalizeAngle(float angle) {
		angle %= 360;
		return angle < 0 ? angle + 360 : angle;
	}

	/**
	 * The rotation by rot degrees of a box of w by h at the origin, moved back into the positive
	 * quadrant, and the rotated (w, h) vector.
	 */
	public static TransformResult transform(int rot, float w, float h) {
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.setRotate(rot);
		android.graphics.RectF r = new android.graphics.RectF(0, 0, w, h);
		m.mapRect(r);
		m.postTranslate(-r.left, -r.top);
		float[] v = {w, h};
		m.mapVectors(v);
		return new TransformResult(m, new android.graphics.PointF(v[0], v[1]));
	}

	public static TransformResult transform(int rot, android.graphics.RectF rect) {
		return transform(rot, rect.width(), rect.height());
	}

	/** A new unique identifier. */
	public static String createId() {
		return java.util.UUID.randomUUID().toString();
	}

	/** A name made unique by a random suffix, so that copies never share a name. */
	public static String generateUniqueName(String base) {
		return base + "-" + Long.toHexString(Double.doubleToLongBits(Math.random())); //$NON-NLS-1$
	}
}
