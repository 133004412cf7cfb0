/*
 * Base class for annotations drawn as shapes. Each shape can have an optional interior colour,
 * line-ending markers and a measurement label. When a shape is read from PDF, it takes the
 * interior colour from IC and, from a Measure dictionary of subtype RL or no subtype, the unit
 * text and the X, D and A number-entry lists. Every setter for those lists writes them back into
 * Measure through syncMeasureDictionary. formatMeasure turns a raw length into label text using
 * the entry lists and valueFormat. Line endings, indexed by endingTypeNames, are built as Android
 * Paths for screen drawing or appended to a PDFPath, and createPaint and paintShape pick fill and
 * stroke from which colours are set.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.graphics.PdfDashPathEffect;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.ShapeAnnotation;
import com.solvalio.android.pdf.io.PdfNumberEntry;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.text.DecimalFormat;
import java.util.Vector;

public abstract class ShapeAnnotationBase extends BaseAnnotation implements ShapeAnnotation {

	/**
	 * hasInternalColor reports this flag, and paintShape, drawEndings and createPaint fill only
	 * while it is true.
	 */
	protected boolean internalColorSet = false;
	/**
	 * ARGB interior colour whose alpha comes from the line colour, not from IC; setAlpha keeps the
	 * two alphas equal.
	 */
	private int internalColorValue;
	protected String measureUnit;
	protected float captionX;
	protected float captionY;

	/**
	 * Two decimals until updateValueFormat derives a pattern from the last D entry.
	 */
	protected DecimalFormat valueFormat = new DecimalFormat("0.00");
	
	/**
	 * Value of the first X entry, set by updateScaleFactor; stays 0 until a non-empty X list is
	 * read or set.
	 */
	protected float scaleFactor;
	/**
	 * Lists of PdfNumberEntry mirrored into the Measure entries X, D and A by
	 * syncMeasureDictionary.
	 */
	private Vector xNumbers = new Vector();
	private Vector dNumbers = new Vector();
	private Vector aNumbers = new Vector();
	
	/**
	 * Ending outlines drawn by drawEndings; each is null when that end has no drawable ending.
	 */
	protected Path headPath;
	protected Path tailPath;
	/**
	 * Indices into endingTypeNames; drawEndings skips the fill pass for type 4, OpenArrow.
	 */
	protected int headType;
	protected int tailType;
	
	// ending types are indices into this array
	protected static final String[] endingTypeNames = {"None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt"};

	/**
	 * Used when no page is known, so page height is 0; the name becomes the contents text, and
	 * both constructors start with border width 1.
	 */
	protected ShapeAnnotationBase(String annotName) {
		super(0);
		setContents(annotName);		
		setBorderWidth(1);
	}
		
	protected ShapeAnnotationBase(float pageH) {
		super(pageH);
		setBorderWidth(1);
	}
	
	@Override
	public void copyTo(BaseAnnotation toAntotation) {
		super.copyTo(toAntotation);
		ShapeAnnotationBase br = (ShapeAnnotationBase) toAntotation;
		if (hasInternalColor())
			br.setInternalColor(getInternalColor());
		else
			br.setInternalColorEnabled(false);
		
	}
	
	/**
	 * Case-insensitive lookup, so "openarrow" gives 4; an unknown or null name gives -1.
	 */
	public static int indexOfEndingType(String name) {
		for (int i = 0; i < endingTypeNames.length; i++) {
			if (endingTypeNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}	
	
	@Override
	public int getInternalColor() {
		return internalColorValue;
	}

	public boolean hasInternalColor() {
		return internalColorSet;
	}

	public void setInternalColorEnabled(boolean enable) {
		// Disabling removes IC so the saved dictionary matches the flag. Enabling only sets the
		// flag and leaves internalColorValue and IC as they were.
		internalColorSet = enable;
		if (!enable)
			dict.remove("IC");
		invalidate();		
	}
	
	@Override
	public void setInternalColor(int color) {
		// Only RGB is taken from the argument; alpha is the line colour's alpha. For example, with
		// line colour 0x80FF0000, a colour of 0xFF00FF00 is stored as 0x8000FF00.
		internalColorSet = true;
		int alpha = Color.alpha(getColor());
		internalColorValue = Color.argb(alpha, Color.red(color), Color.green(
				color), Color.blue(color));
		if (dict != null)
			dict.put("IC", AnnotationBuilder.toColorArray(color));
		invalidate();
	}
	
	@Override
	public void setAlpha(int alpha) {
		// Gives the interior colour the same alpha as the line colour before the base class
		// applies it.
		internalColorValue = Color.argb(
				alpha, 
				Color.red(internalColorValue), 
				Color.green(internalColorValue), 
				Color.blue(internalColorValue));
		super.setAlpha(alpha);
	}
	
	@Override
	public void drawAppearance(Canvas c, boolean forExport) {
		// Draws the cached picture only; nothing appears while the annotation is invisible or
		// before a picture exists.
		if (!isInvisible() && getDrawingPicture() != null) {	
	        c.drawPicture(getDrawingPicture());
		}
	}

	@Override
	protected void readFromDictionary(PdfDictionary dict,
			RenderContext renderContext, AppearanceResources resources,
			Destinations destination, float pageHeight) throws PDFException {
		// When parseColorArray throws InvalidColorException, the annotation is treated as having no
		// interior color.
		try {
			// A missing IC entry passes null to parseColorArray.
			PdfArray icArray = (PdfArray) dict.get("IC");
			int color = AnnotationBuilder.parseColorArray(icArray);
			internalColorSet = true;
			// Alpha comes from getColor() as it stands now, before super.readFromDictionary runs
			// at the end of this method.
			internalColorValue = Color.argb(Color.alpha(getColor()), Color.red(color), Color.green(color), Color.blue(color));
		} catch (InvalidColorException e) {
			internalColorSet = false;
		}
		
		// Only a Measure of Type Measure with Subtype RL or no Subtype is read. Otherwise the unit
		// and number lists keep their previous values.
		PdfDictionary measureDict = (PdfDictionary) dict.get("Measure");
		if (measureDict != null) {
			PdfObject measureType = measureDict.get("Type");
			PdfObject measureSubType = measureDict.get("Subtype");
			if (measureType != null && measureType.isName("Measure")) {
				if (measureSubType == null || measureSubType.isName("RL")) {
					PdfObject rObj = measureDict.get("R");
					if (rObj != null && rObj instanceof PdfString) {
						measureUnit = ((PdfString)rObj).getString();						
					}
					PdfObject xObj = measureDict.get("X");
					if (xObj != null && xObj instanceof PdfArray) {
						xNumbers = PdfNumberEntry.readEntries((PdfArray) xObj);
						// Each list is followed by its derived value: X gives the scale factor, D
						// gives the decimal pattern, and A derives nothing.
						updateScaleFactor();
					}
					PdfObject dObj = measureDict.get("D");
					if (dObj != null && dObj instanceof PdfArray) {
						dNumbers = PdfNumberEntry.readEntries((PdfArray) dObj);
						updateValueFormat();
					}
					PdfObject aObj = measureDict.get("A");
					if (aObj != null && aObj instanceof PdfArray) {
						aNumbers = PdfNumberEntry.readEntries((PdfArray) aObj);						
					}
				}
			}			
		}
		
		// The base class reads its entries only after this class's entries are set.
		super.readFromDictionary(dict, renderContext, resources, destination, pageHeight);
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
		syncMeasureDictionary();
	}

	public Vector getXNumbers() {
		return xNumbers;
	}

	/**
	 * A null or empty X list leaves scaleFactor unchanged.
	 */
	protected void updateScaleFactor() {
		if (xNumbers != null){
			if (xNumbers.size() > 0){
				PdfNumberEntry xn = (PdfNumberEntry) xNumbers.get(0);
				scaleFactor = xn.getValue();
			}
		}
	}
	
	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Refreshes the scale factor before writing, so the Measure X entry and scaleFactor describe
	 * the same list.
	 */
	public void setXNumbers(Vector xNumbers) {
		this.xNumbers = xNumbers;
		updateScaleFactor();
		syncMeasureDictionary();
	}	
	
	public Vector getDNumbers() {
		return dNumbers;
	}

	protected void updateValueFormat() {
		// Returns early on a null or empty list, keeping the current pattern.
		if (dNumbers == null || dNumbers.size() <= 0)
			return;

		 // getting last D entry
		PdfNumberEntry numberDict = (PdfNumberEntry) dNumbers.get(dNumbers
				.size() - 1);
		// An "F" (fraction) entry is formatted as a fraction by formatMeasure, so the decimal
		// pattern is left as it was.
		if (PdfUtil.isEqual("F", numberDict.getFormat()))
			return;

		String valueFormatText = "0";
		int denominator = numberDict.getDenominator();
		// Decimals are the digit count of the denominator minus one. Denominator 100 gives "100",
		// so 2 decimals and the pattern "0.00"; denominator 1 gives the pattern "0".
		int decimals = new String(denominator + "").length() - 1;
		if (decimals > 0) {
			valueFormatText += ".";
		}
		for (int i = 0; i < decimals; i++) {
			valueFormatText += "0";
		}
		valueFormat = new DecimalFormat(valueFormatText);
	}
	
	public void setDNumbers(Vector dNumbers) {
		this.dNumbers = dNumbers;
		updateValueFormat();		
		syncMeasureDictionary();
	}
	
	public Vector getANumbers() {
		return aNumbers;
	}

	public void setANumbers(Vector aNumbers) {
		this.aNumbers = aNumbers;
		syncMeasureDictionary();
	}
	
	/**
	 * Builds a Measure skeleton with Type, Subtype RL and empty X, D and A arrays when none
	 * exists, then rewrites all four entries. A PDFException is only logged, leaving Measure
	 * partly updated.
	 */
	protected void syncMeasureDictionary() {
		try {
			PdfDictionary measureDict = (PdfDictionary) dict.get("Measure");
			if (measureDict == null) {
				measureDict = new PdfDictionary();
				measureDict.put("Type", new PdfName("Measure"));
				measureDict.put("Subtype", new PdfName("RL"));
				measureDict.put("X", new PdfArray());
				measureDict.put("D", new PdfArray());
				measureDict.put("A", new PdfArray());
				dict.put("Measure", measureDict);
			}
			// Overwrites R and the three arrays on every call, even when only one list changed.
			measureDict.put("R", new PdfString(getMeasureUnit()));
			PdfNumberEntry.writeEntries(getXNumbers(), measureDict.get("X"));
			PdfNumberEntry.writeEntries(getDNumbers(), measureDict.get("D"));
			PdfNumberEntry.writeEntries(getANumbers(), measureDict.get("A"));
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}		
	}

	/**
	 * Each entry multiplies the running value by its factor. Every entry but the last prints its
	 * whole part and passes the fraction on. For example, 5.5 with entries ft (factor 1) and in
	 * (factor 12): 5.5 prints "5" plus the ft label, then 0.5 × 12 = 6 is formatted with
	 * valueFormat plus the in label.
	 */
	protected String formatMeasure(float value, Vector numberEntries) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < numberEntries.size(); i++) {
			PdfNumberEntry numberEntry = (PdfNumberEntry) numberEntries.get(i);
			// Factors stack: the value given to entry i has been multiplied by the factors of
			// entries 0 through i.
			value *= numberEntry.getValue();			
			// The label is prefix, unit label and suffix joined with no separator and appended
			// straight after the number.
			String measureUnit = PdfUtil.textOf(numberEntry.getPrefix()) + numberEntry.getUnitLabel() + PdfUtil.textOf(numberEntry.getSuffix());
			
			if (i + 1 == numberEntries.size()) { // last value
				if (PdfUtil.isEqual(numberEntry.getFormat(), "F")) {
					// Above 1, the result is the whole part, a space, then the remainder in units
					// of the denominator, reduced by the gcd.
					if (value > 1) { // greater than 1 -> whole part followed by a fraction
						// Example: 2.375 with denominator 8 gives round(0.375 × 8) = 3, so "2
						// 3/8". 2.5 gives 4, with gcd 4, so "2 1/2".
						int numerator = (int) Math.round((value - Math.floor(value)) * numberEntry.getDenominator());
						if (numerator > 0) {						
							// A remainder that rounds up to a whole unit, such as 2.97 × 8 giving
							// 8, carries into the whole part, giving "3".
							if (numerator != numberEntry.getDenominator()) {
								int gcd = gcd(numerator, numberEntry.getDenominator());
								if (gcd == numberEntry.getDenominator()) gcd = 1;
								result.append(((int) value) + " " + numerator / gcd + "/" + numberEntry.getDenominator() / gcd + measureUnit);							
							} else {
								result.append(((int) value + 1) + measureUnit);
							}
						} else {
							result.append(((int) value) + measureUnit);
						}
					} else {
						// At or below 1 there is no whole part. For example, 0.25 with denominator
						// 4 gives "1/4", exactly 1 gives "1", and a value that rounds to 0 gives
						// "0".
						int numerator = Math.round(value * numberEntry.getDenominator());
						if (numerator > 0) {
							if (numerator != numberEntry.getDenominator()){
								int gcd = gcd(numerator, numberEntry.getDenominator());
								if (gcd == numberEntry.getDenominator()) gcd = 1;								
								result.append(numerator / gcd + "/" + numberEntry.getDenominator() / gcd + measureUnit);								
							} else {
								result.append("1" + measureUnit);
							}
						} else {
							result.append("0" + measureUnit);
						}						
					}					
				} else { // decimal
					// Decimal output uses valueFormat, which comes from the last D entry whatever
					// list is passed in.
					result.append(valueFormat.format(value) + measureUnit);
				}
			} else {
				// no fractional part
				result.append(((int) value) + measureUnit);
				// Only the fractional part moves on to the next, finer unit.
				value = (float) (value - Math.floor(value));
			}
		}
		// Trims leading and trailing spaces from the joined labels.
		return result.toString().trim();		
	}
	
	/**
	 * Euclid's algorithm; gcd(4, 8) runs as gcd(8, 4), then gcd(4, 0), giving 4.
	 */
	private int gcd(int p, int q) {
		return q == 0 ? p : gcd(q, p % q);
	}
	
	/**
	 * Reads the first two names of the array as head and tail. A name not in endingTypeNames
	 * leaves that slot at 0, which is None.
	 */
	protected int[] readEndingTypes(PdfArray endingTypes) throws PDFException {
		int[] headTail = new int[2];
		int type;
		
		PdfArray le = endingTypes;
		
		PdfName lineEnding = (PdfName) le.get(0);
		type = indexOfEndingType(lineEnding.getName());
		if (type != -1)
			headTail[0] = type;

		lineEnding = (PdfName) le.get(1);
		type = indexOfEndingType(lineEnding.getName());
		if (type != -1)
			headTail[1] = type;
		
		return headTail;

	}
	
	protected int readEndingType(PdfName pdfName) throws PDFException {
		return indexOfEndingType(pdfName.getName());
	}
	
	/**
	 * Despite the parameter names, the head is drawn at point (xMin, xMax) and aimed at (yMin,
	 * yMax). The tail is drawn at (yMin, yMax) and aimed back at (xMin, xMax). The result has the
	 * head in slot 0 and the tail in slot 1, and a slot stays null for None or an unknown type.
	 */
	protected Path[] buildEndingPaths(int head, int tail,
			float xMin, float yMin,	float xMax, float yMax) {
		Path headPath = null;
		Path tailPath = null;
		Path[] paths = new Path[2];

		float size = endingSize(head, xMin, yMin, xMax, yMax);
		if (head == 1) {
			// Square and circle fill a box of side size centred on the head point, with size 6 ×
			// border width.
			RectF rect = new RectF(xMin - size / 2, xMax - size / 2, xMin + size / 2, xMax + size / 2);
			headPath = new Path();
			headPath.addRect(rect, Path.Direction.CW);
			paths[0] = headPath;			
		} else if (head == 2) {
			RectF rect = new RectF(xMin - size / 2, xMax - size / 2, xMin + size / 2, xMax + size / 2);
			headPath = new Path();
			headPath.addArc(rect, 0, 360);
			paths[0] = headPath;
		} else if (head == 3) {
			// Diamond corners lie half a size left, above, right and below the point.
			float a = size / 2;
			headPath = new Path();
			headPath.moveTo(xMin - a, xMax);
			headPath.lineTo(xMin, xMax - a);
			headPath.lineTo(xMin + a, xMax);
			headPath.lineTo(xMin, xMax + a);
			headPath.lineTo(xMin - a, xMax);
			headPath.close();
			paths[0] = headPath;			
		} else if (head == 4) {
			// Arrow tips sit on the head point, with the barbs reaching back toward the tail
			// point.
			headPath = buildArrowPath(xMin, xMax, yMin, yMax, false);
			paths[0] = headPath;
		} else if (head == 5) {
			headPath = buildArrowPath(xMin, xMax, yMin, yMax, true);
			paths[0] = headPath;
		} else if (head == 6) {
			headPath = buildTickPath(xMin, xMax, yMin, yMax);
			paths[0] = headPath;
		}

		// The tail repeats the head cases with the two points swapped, so its arrows point the
		// other way.
		size = endingSize(tail, xMin, yMin, xMax, yMax);
		if (tail == 1) {
			RectF rect = new RectF(yMin - size / 2, yMax - size / 2, yMin + size / 2, yMax + size / 2);
			tailPath = new Path();
			tailPath.addRect(rect, Path.Direction.CW);
			paths[1] = tailPath;
		} else if (tail == 2) {
			RectF rect = new RectF(yMin - size / 2, yMax - size / 2, yMin + size / 2, yMax + size / 2);
			tailPath = new Path();
			tailPath.addArc(rect, 0, 360);
			paths[1] = tailPath;
		} else if (tail == 3) {
			float a = size / 2;
			tailPath = new Path();
			tailPath.moveTo(yMin - a, yMax);  
			tailPath.lineTo(yMin, yMax - a);
			tailPath.lineTo(yMin + a, yMax);
			tailPath.lineTo(yMin, yMax + a);
			tailPath.lineTo(yMin - a, yMax);
			tailPath.close();
			paths[1] = tailPath;
		} else if (tail == 4) {
			tailPath = buildArrowPath(yMin, yMax, xMin, xMax, false);
			paths[1] = tailPath;
		} else if (tail == 5) {
			tailPath = buildArrowPath(yMin, yMax, xMin, xMax, true);
			paths[1] = tailPath;
		} else if (tail == 6) {
			tailPath = buildTickPath(yMin, yMax, xMin, xMax);
			paths[1] = tailPath;
		}

		return paths;			
	}


	/**
	 * Same shapes and point layout as buildEndingPaths, but both endings are appended to one
	 * PDFPath instead of returned as separate Paths.
	 */
	protected void addEndingPaths(int head, int tail,
			float xMin, float yMin,	float xMax, float yMax, PDFPath path) {
		float size = endingSize(head, xMin, yMin, xMax, yMax);
		if (head == 1) {
			path.addRect(xMin - size / 2, xMax - size / 2, xMin + size / 2, xMax + size / 2);
		} else if (head == 2) {
			// A circle here is drawn at radius size / 2 around the point rather than as an arc in
			// a box.
			path.addCircle(xMin, xMax, size / 2);
		} else if (head == 3) {
			float a = size / 2;
			path.moveTo(xMin - a, xMax);
			path.lineTo(xMin, xMax - a);
			path.lineTo(xMin + a, xMax);
			path.lineTo(xMin, xMax + a);
			path.lineTo(xMin - a, xMax);
			path.close();
		} else if (head == 4) {
			addArrowToPath(xMin, xMax, yMin, yMax, false, path);
		} else if (head == 5) {
			addArrowToPath(xMin, xMax, yMin, yMax, true, path);
		} else if (head == 6) {
			addTickToPath(xMin, xMax, yMin, yMax, path);
		}

		size = endingSize(tail, xMin, yMin, xMax, yMax);
		if (tail == 1) {
			path.addRect(yMin - size / 2, yMax - size / 2, yMin + size / 2, yMax + size / 2);
		} else if (tail == 2) {
			path.addCircle(yMin, yMax, size / 2);
		} else if (tail == 3) {
			float a = size / 2;
			path.moveTo(yMin - a, yMax);  
			path.lineTo(yMin, yMax - a);
			path.lineTo(yMin + a, yMax);
			path.lineTo(yMin, yMax + a);
			path.lineTo(yMin - a, yMax);
			path.close();
		} else if (tail == 4) {
			addArrowToPath(yMin, yMax, xMin, xMax, false, path);
		} else if (tail == 5) {
			addArrowToPath(yMin, yMax, xMin, xMax, true, path);
		} else if (tail == 6) {
			addTickToPath(yMin, yMax, xMin, xMax, path);
		}
	}
	
	/**
	 * Adds a single ending at the first point (xStart, xStop), aimed at the second point (yStart,
	 * yStop), as the head case does.
	 */
	protected void addEndingPath(int type, float xStart, float yStart,
			float xStop, float yStop, PDFPath path) {

		float size = endingSize(type, xStart, yStart, xStop, yStop);
		if (type == 1) {
			path.addRect(xStart - size / 2, xStop - size / 2, xStart + size / 2, xStop + size / 2);
		} else if (type == 2) {
			path.addCircle(xStart, xStop, size / 2);
		} else if (type == 3) {
			float a = size / 2;
			path.moveTo(xStart - a, xStop);
			path.lineTo(xStart, xStop - a);
			path.lineTo(xStart + a, xStop);
			path.lineTo(xStart, xStop + a);
			path.lineTo(xStart - a, xStop);
			path.close();
		} else if (type == 4) {
			addArrowToPath(xStart, xStop, yStart, yStop, false, path);
		} else if (type == 5) {
			addArrowToPath(xStart, xStop, yStart, yStop, true, path);
		} else if (type == 6) {
			addTickToPath(xStart, xStop, yStart, yStop, path);
		}
	}
	
	/**
	 * Adds a single ending at the second point (yMin, yMax), aimed at the first, as the tail case
	 * does.
	 */
	protected void addEndingPathAt(int type, float xMin, float yMin,
			float xMax, float yMax, PDFPath path) {
		
		float size = endingSize(type, xMin, yMin, xMax, yMax);
		if (type == 1) {
			path.addRect(yMin - size / 2, yMax - size / 2, yMin + size / 2, yMax + size / 2);
		} else if (type == 2) {
			path.addCircle(yMin, yMax, size / 2);
		} else if (type == 3) {
			float a = size / 2;
			path.moveTo(yMin - a, yMax);
			path.lineTo(yMin, yMax - a);
			path.lineTo(yMin + a, yMax);
			path.lineTo(yMin, yMax + a);
			path.lineTo(yMin - a, yMax);	
			path.close();
		} else if (type == 4) {
			addArrowToPath(yMin, yMax, xMin, xMax, false, path);
		} else if (type == 5) {
			addArrowToPath(yMin, yMax, xMin, xMax, true, path);
		} else if (type == 6) {
			addTickToPath(yMin, yMax, xMin, xMax, path);
		}
	}
	
	/**
	 * Draws a tick 10 units long centered on (xMin, yMin), at right angles to the line toward
	 * (xMax, yMax): (ux, uy) is the line's direction turned by 90°. A horizontal line gives ux = 0
	 * and uy = ±5, so the tick is vertical. The length does not scale with border width, unlike
	 * the arrows.
	 */
	private Path buildTickPath(float xMin, float yMin, float xMax, float yMax) {
		Path path = new Path();

		float lineLength = 10;
		float h = yMax - yMin;
		float k = xMin - xMax;
		float len = (float) Math.sqrt(h * h + k * k);
		float ux = h / len * lineLength / 2;
		float uy = k / len * lineLength / 2;

		path.moveTo(xMin - ux, yMin - uy);
		path.lineTo(xMin + ux, yMin + uy);	
		return path;
	}
	
	/**
	 * Same tick geometry as buildTickPath, appended to the PDFPath instead of returned.
	 */
	private void addTickToPath(float xMin, float yMin, float xMax, float yMax, PDFPath path) {		
		float lineLength = 10;
		float h = yMax - yMin;
		float k = xMin - xMax;
		float len = (float) Math.sqrt(h * h + k * k);
		float ux = h / len * lineLength / 2;
		float uy = k / len * lineLength / 2;

		path.moveTo(xMin - ux, yMin - uy);
		path.lineTo(xMin + ux, yMin + uy);
	}

	/**
	 * The tip is at (strokeX, strokeY). The anchor is a vector of length 10 × border width
	 * pointing toward (xMax, yMax), and rotating it by +30° and −30° gives the two barb ends.
	 */
	private Path buildArrowPath(float strokeX, float strokeY, float xMax, float yMax, boolean closed) {
		PointF arrowAnchor = new PointF();

		if (strokeX != xMax) {
			// Slope form: x = ±sqrt(size² / (m² + 1)) keeps the vector length at size. For
			// example, with border width 1 toward (10, 0) from (0, 0), m is 0 and the anchor is
			// (10, 0).
			float m = (yMax - strokeY) / (xMax - strokeX);
			float arrowSize = 10 * getBorderWidth();	
			arrowAnchor.x = (float) Math.sqrt(Math.pow(arrowSize, 2) / (Math.pow(m, 2) + 1)) * signOf(xMax - strokeX);
			arrowAnchor.y = m * arrowAnchor.x;
		} else {
			// Vertical lines skip the slope to avoid dividing by zero. If both points coincide,
			// signOf gives 0 and the arrow collapses to its tip.
			arrowAnchor.x = 0;
			arrowAnchor.y = (10 * getBorderWidth()) * signOf(yMax - strokeY);
		}
		
		Matrix m = new Matrix();		
		// Rotating (10, 0) by 30° gives about (8.66, 5), and by −30° gives about (8.66, −5).
		m.setRotate((float) Math.toDegrees(Math.PI/6));

		float[] buf = {arrowAnchor.x, arrowAnchor.y};
		m.mapPoints(buf);

		PointF arrowAnchor1 = new PointF(buf[0], buf[1]);

		m.setRotate((float) Math.toDegrees(-Math.PI/6));		
		float[] buf2 = {arrowAnchor.x, arrowAnchor.y};
		m.mapPoints(buf2);

		PointF arrowAnchor2 = new PointF(buf2[0], buf2[1]);
				
		Path arrowPath = new Path();
		// The closed arrow is a triangle through the tip; the open arrow is a V with the tip in
		// the middle.
		if (closed) {
			arrowPath.moveTo(strokeX, strokeY);
			arrowPath.lineTo(arrowAnchor1.x + strokeX, arrowAnchor1.y + strokeY);
			arrowPath.lineTo(arrowAnchor2.x + strokeX, arrowAnchor2.y + strokeY);
			arrowPath.lineTo(strokeX, strokeY);
			arrowPath.close();			
		} else {
			arrowPath.moveTo(arrowAnchor1.x + strokeX, arrowAnchor1.y + strokeY);
			arrowPath.lineTo(strokeX, strokeY);
			arrowPath.lineTo(arrowAnchor2.x + strokeX, arrowAnchor2.y + strokeY);	
		}		
		return arrowPath;
	}
	
	/**
	 * Same arrow geometry as buildArrowPath, with the points appended to the PDFPath.
	 */
	private void addArrowToPath(float strokeX, float strokeY, float xMax, float yMax, boolean closed, PDFPath path) {
		PointF arrowAnchor = new PointF();

		if (strokeX != xMax) {
			float m = (yMax - strokeY) / (xMax - strokeX);
			float arrowSize = 10 * getBorderWidth();	
			arrowAnchor.x = (float) Math.sqrt(Math.pow(arrowSize, 2) / (Math.pow(m, 2) + 1)) * signOf(xMax - strokeX);
			arrowAnchor.y = m * arrowAnchor.x;
		} else {
			arrowAnchor.x = 0;
			arrowAnchor.y = (10 * getBorderWidth()) * signOf(yMax - strokeY);
		}
		
		Matrix m = new Matrix();		
		m.setRotate((float) Math.toDegrees(Math.PI/6));

		float[] buf = {arrowAnchor.x, arrowAnchor.y};
		m.mapPoints(buf);

		PointF arrowAnchor1 = new PointF(buf[0], buf[1]);

		m.setRotate((float) Math.toDegrees(-Math.PI/6));		
		float[] buf2 = {arrowAnchor.x, arrowAnchor.y};
		m.mapPoints(buf2);

		PointF arrowAnchor2 = new PointF(buf2[0], buf2[1]);	
				
		if (closed) {
			path.moveTo(strokeX, strokeY);
			path.lineTo(arrowAnchor1.x + strokeX, arrowAnchor1.y + strokeY);
			path.lineTo(arrowAnchor2.x + strokeX, arrowAnchor2.y + strokeY);
			path.lineTo(strokeX, strokeY);
		} else {
			path.moveTo(arrowAnchor1.x + strokeX, arrowAnchor1.y + strokeY);
			path.lineTo(strokeX, strokeY);
			path.lineTo(arrowAnchor2.x + strokeX, arrowAnchor2.y + strokeY);	
		}		
	}

	/**
	 * Returns the full width of an ending. Square, circle, diamond and butt use 6 × border width,
	 * and arrows use twice the smaller side of their triangle's bounds.
	 */
	private float endingSize(int type, float xMin, float yMin, float xMax, float yMax) {
		float size = 0;
		switch (type) {
			case 0 : // None
				// None gets 1, but no None shape is drawn with it.
				size = 1;
				break;
			case 1 : // Square
			case 2 : // Circle
			case 3 : // Diamond
			case 6 : // Butt
				size = 6 * getBorderWidth();
				break;
			case 4 : // OpenArrow
			case 5 : // ClosedArrow
				Path arrow = buildArrowPath(xMin, xMax, yMin, yMax, true);
				RectF bounds = new RectF();
				arrow.computeBounds(bounds, true);
				// For the (0, 0) toward (10, 0) triangle with border width 1, the bounds are about
				// 8.66 by 10, so the size is about 17.32.
				size = Math.min(bounds.width(), bounds.height()) * 2;
				break;
		}
		return size;
	}

	/**
	 * Gives each arrow anchor the direction toward the other point.
	 */
	protected int signOf(float value) {
		if (value < 0) {
			return -1;
		} else if (value > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Fills the shape with the interior colour when filled is true and one is set, then strokes it
	 * in the line colour when one is set, so the border stays on top of the interior.
	 */
	protected void paintShape(Canvas c, Path p, boolean filled) {
		Paint drawPaint = getBorderPaint();
		drawPaint.setAntiAlias(true);
		if (filled && hasInternalColor()) {
			drawPaint.setColor(getInternalColor());
			drawPaint.setStyle(Paint.Style.FILL);
			c.drawPath(p, drawPaint);
		}
		if (isColorSet()) {
			drawPaint.setColor(getColor());
			drawPaint.setStyle(Paint.Style.STROKE);
			c.drawPath(p, drawPaint);
		}
	}

	/**
	 * Strokes both endings in the line colour, then draws them again except for OpenArrow. That
	 * second pass fills with the interior colour when one is set; otherwise it repeats the stroke.
	 */
	protected void drawEndings(Canvas device) {
		// A fresh Paint, so it uses the default stroke width rather than the border width.
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(getColor());
				
		if (headPath != null)
			device.drawPath(headPath, p);
		if (tailPath != null)
			device.drawPath(tailPath, p);
		
		if (hasInternalColor()) {
			p.setStyle(Paint.Style.FILL);
			p.setColor(getInternalColor());
		}
		
		// open arrows are not filled
		if (headPath != null && headType != 4) {
			device.drawPath(headPath, p);
		}
		if (tailPath != null && tailType != 4) {
			device.drawPath(tailPath, p);
		}
	}

	/**
	 * Both colors give FILLANDSTROKE, interior color alone gives FILL, and otherwise the style
	 * stays STROKE. A dash pattern is copied only from a PdfDashPathEffect.
	 */
	protected PDFPaint createPaint() {
		PDFPaint p = new PDFPaint();

		// The stroke colour is always set; the fill colour below is set only with an interior
		// colour.
		p.setStrokeWidth(getBorderWidth());
		p.setStrokeColor(getColor());
		p.setStyle(PDFPaint.Style.STROKE);

		PathEffect pe = getBorderPaint().getPathEffect();
		if (pe instanceof PdfDashPathEffect){
			p.setDashStyle(((PdfDashPathEffect)pe).getIntervals(), ((PdfDashPathEffect)pe).getPhase());
		}

		if (hasInternalColor() && isColorSet()){
			p.setStyle(PDFPaint.Style.FILLANDSTROKE);
		}
		else if (hasInternalColor()){
			p.setStyle(PDFPaint.Style.FILL);
		}
		else if (isColorSet()){
			p.setStyle(PDFPaint.Style.STROKE);
		}

		if (hasInternalColor())
			p.setFillColor(getInternalColor());

		return p;			
	}

	/**
	 * Writes LE only when the style names a head or a tail, putting None in the missing slot. The
	 * names are copied as given.
	 */
	protected static void writeLineEndings(AnnotationStyle style, PdfDictionary dict) {
		String head = style.getValue("head");
		String tail = style.getValue("tail");

		// With neither value present, any existing LE entry in the dictionary is left untouched.
		if (head != null || tail != null) {
			PdfArray lineEndings = new PdfArray();
			if (head != null){
				lineEndings.add(new PdfName(head));
			}else{
				lineEndings.add(new PdfName("None"));
			}
			if (tail != null){
				lineEndings.add(new PdfName(tail));
			}else{
				lineEndings.add(new PdfName("None"));
			}	

			dict.put("LE", lineEndings);
		}
	}

}
