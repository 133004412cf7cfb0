/*
 * Reads a measure's number-format array into entries and writes entries back into such an array.
 * Each entry starts from the field defaults, and the constructor overwrites only the keys present.
 * Writing always emits Type, U, C, F and D, so a round trip can add keys the source lacked.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Vector;

/**
 * A number format of a measure dictionary (its X, D or A arrays): unit label U, conversion factor
 * C, format F (D decimal, F fraction), denominator D, prefix PS and suffix SS.
 */
public class PdfNumberEntry {
	private String label = ""; //$NON-NLS-1$
	private float value = 1;
	private String format = "D"; //$NON-NLS-1$
	private int denominator = 100;
	private String prefix;
	private String suffix;

	/**
	 * Private: entries come only from readEntries.
	 */
	private PdfNumberEntry(PdfDictionary d) throws PDFException {
		PdfObject o;
		if ((o = d.get("U")) != null) //$NON-NLS-1$
			label = o.stringValue();
		if ((o = d.get("C")) != null) //$NON-NLS-1$
			value = (float) o.numberValue();
		if ((o = d.get("F")) != null) //$NON-NLS-1$
			format = o.stringValue();
		// The number is cast toward zero: a D of 2.5 gives 2.
		if ((o = d.get("D")) != null) //$NON-NLS-1$
			denominator = (int) o.numberValue();
		if ((o = d.get("PS")) != null) //$NON-NLS-1$
			prefix = o.stringValue();
		if ((o = d.get("SS")) != null) //$NON-NLS-1$
			suffix = o.stringValue();
	}

	public static Vector readEntries(PdfArray array) throws PDFException {
		Vector v = new Vector();
		for (int i = 0; i < array.size(); i++) {
			// Elements that are not dictionaries are skipped, so the result can be shorter than
			// the array.
			if (array.get(i) instanceof PdfDictionary)
				v.add(new PdfNumberEntry((PdfDictionary) array.get(i)));
		}
		return v;
	}

	/**
	 * Replaces the contents of the array (a PdfArray) with the entries.
	 */
	public static void writeEntries(Vector entries, PdfObject array) {
		PdfArray a = (PdfArray) array;
		// Empties the array in place so the caller's object stays the same one; a null entries
		// vector leaves it empty.
		while (a.size() > 0)
			a.remove(0);
		for (int i = 0; entries != null && i < entries.size(); i++) {
			PdfNumberEntry e = (PdfNumberEntry) entries.get(i);
			PdfDictionary d = new PdfDictionary();
			d.put("Type", new PdfName("NumberFormat")); //$NON-NLS-1$ //$NON-NLS-2$
			d.put("U", new PdfString(e.label)); //$NON-NLS-1$
			d.put("C", new PdfNumber(e.value)); //$NON-NLS-1$
			// F goes back as a name, while U, PS and SS are strings.
			d.put("F", new PdfName(e.format)); //$NON-NLS-1$
			d.put("D", new PdfInteger(e.denominator)); //$NON-NLS-1$
			if (e.prefix != null)
				d.put("PS", new PdfString(e.prefix)); //$NON-NLS-1$
			if (e.suffix != null)
				d.put("SS", new PdfString(e.suffix)); //$NON-NLS-1$
			a.add(d);
		}
	}

	public float getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}

	public int getDenominator() {
		return denominator;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return The unit label shown between prefix and suffix
	 */
	public String getUnitLabel() {
		return label;
	}
}
