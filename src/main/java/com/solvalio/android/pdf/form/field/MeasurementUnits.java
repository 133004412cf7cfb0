/*
 * Converts a length such as "2.5cm" to millimetres.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.io.PdfUtil;

public class MeasurementUnits extends XfaForm {

	public static String UNIT_MM = "mm";
	public static String UNIT_IN = "in";
	public static String UNIT_CM = "cm";
	public static String UNIT_PT = "pt";
	

	public static double parseToMm(String str) {
		if ( str != null ) {
			int numLen = 0;
			for (numLen = 0; numLen < str.length(); numLen++) {
				char ch = str.charAt(numLen);
				if (!Character.isDigit(ch) && ch != '.') {
					break;
				}
			}
			
			// Text that does not start with a digit or '.', such as "-3mm" or null, gives 0.0.
			if (numLen > 0) {
				double val = PdfUtil.toDouble(str.substring(0, numLen));
				
				if (numLen < str.length()) {
					String units = str.substring(numLen).toLowerCase();
					
					if (units.startsWith(UNIT_MM)) {
						// no conversion needed.
						return val;
					} else if (units.startsWith(UNIT_CM)) {
						// Converting to MM 
						return val * 10.0;
					} else if (units.startsWith(UNIT_PT)) {
						// Example: "72pt" gives 72 * 25.4 / 72 = 25.4.
						return val * 25.4 / 72.0; 
					}
				}
				
				// No unit, "in" or any unknown unit counts as inches: "3" gives 76.2.
				return val * 25.4;
			}
		}
		
		return 0.0;
	}

}
