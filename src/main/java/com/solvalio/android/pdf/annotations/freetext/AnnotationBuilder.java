/*
 * Static conversions used when annotations move between PDF objects, Android graphics and the
 * node-tree text form. Colours go from ints to RGB arrays, and are read back from gray, RGB or
 * CMYK arrays. In node text, colours are stored as #RRGGBB, numbers through NUMBER_FORMAT, flags
 * as comma-separated names, and border styles as words paired with their PDF letters; each parse
 * method is the counterpart of a writer. createAppearance turns the normal appearance of an AP
 * dictionary into drawables.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.AnnotationAppearance;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.xml.AnnotationStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Helpers shared by the annotation classes: colours and rectangles between PDF arrays and node
 * text, border paints and dictionaries, flags, and the appearance of an AP dictionary.
 */
public class AnnotationBuilder
{
	/**
	 * Numbers in node text: up to four decimals, '.' as separator, no grouping
	 */
	public static final NumberFormat NUMBER_FORMAT = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)); //$NON-NLS-1$
	/**
	 * A second name for the same instance, not a separate format.
	 */
	public static final NumberFormat numberFormat = NUMBER_FORMAT;

	/**
	 * Flag names of node text, by bit (1, 2, 4, ...)
	 */
	private static final String[] FLAG_NAMES = {"invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/**
	 * Border style names of node text, by the first letter of the BS /S name
	 */
	private static final String[] BORDER_STYLES = {"S", "solid", "D", "dash", "B", "bevelled", "I", "inset", "U", "underline"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/**
	 * @return An RGB array with components 0..1
	 */
	public static PdfArray toColorArray(int color)
	{
		PdfArray a = new PdfArray();
		// Alpha is dropped; e.g. 0xFF808080 gives about [0.502, 0.502, 0.502].
		a.add(new PdfNumber(Color.red(color) / 255f));
		a.add(new PdfNumber(Color.green(color) / 255f));
		a.add(new PdfNumber(Color.blue(color) / 255f));
		return a;
	}

	/**
	 * Reads a gray, RGB or CMYK colour array as an opaque colour.
	 * @throws InvalidColorException when the array is missing, empty or not a colour
	 */
	public static int parseColorArray(PdfArray array) throws InvalidColorException
	{
		try
		{
			// A null array counts as empty and falls through to the exception.
			int n = array == null ? 0 : array.size();
			float[] c = new float[n];
			for (int i = 0; i < n; i++)
				c[i] = (float) array.get(i).numberValue();
			// Gray 0.5 gives round(127.5) = 128 in all three channels.
			if (n == 1)
				return Color.rgb(Math.round(c[0] * 255), Math.round(c[0] * 255), Math.round(c[0] * 255));
			if (n == 3)
				return Color.rgb(Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
			// CMYK uses (1-c)(1-k) per channel, so [0, 1, 1, 0] gives pure red and any k of 1
			// gives black.
			if (n == 4)
				return Color.rgb(Math.round((1 - c[0]) * (1 - c[3]) * 255), Math.round((1 - c[1]) * (1 - c[3]) * 255), Math.round((1 - c[2]) * (1 - c[3]) * 255));
		}
		catch (PDFException e)
		{
		}
		// Reached for two components, for five or more, or for a non-numeric entry, since the
		// PDFException is swallowed above.
		throw new InvalidColorException("No colour"); //$NON-NLS-1$
	}

	public static int toColor(PdfArray array) throws InvalidColorException
	{
		return parseColorArray(array);
	}

	/**
	 * A stroke paint for a border style dictionary: width W (1 when missing), dashes D for style D.
	 */
	public static Paint createBorderPaint(PdfDictionary bs) throws PDFException
	{
		PdfObject w = bs.get("W"); //$NON-NLS-1$
		// A missing /W means width 1.
		float width = w == null ? 1 : (float) w.numberValue();
		PdfObject s = bs.get("S"); //$NON-NLS-1$
		// The dash array is used only when /S is D and /D is an array; otherwise only the width is
		// passed.
		if (s != null && s.isName("D") && bs.get("D") instanceof PdfArray) //$NON-NLS-1$ //$NON-NLS-2$
			return GraphicsUtil.createPaint(width, GraphicsUtil.toFloatArray((PdfArray) bs.get("D"))); //$NON-NLS-1$
		return GraphicsUtil.createPaint(width);
	}

	/**
	 * The normal appearance (N) of an AP dictionary: a drawable for a stream, a table of drawables
	 * by state for a dictionary; null when there is none.
	 */
	public static AnnotationAppearance createAppearance(PdfDictionary ap, RenderContext renderContext, AppearanceResources resources, RectF rect) throws PDFException
	{
		PdfObject n = ap.get("N"); //$NON-NLS-1$
		// A single stream means one appearance for every state.
		if (n instanceof PdfStream)
			return new AnnotationAppearance(new AppearanceDrawable((PdfStream) n, renderContext, resources));
		if (!(n instanceof PdfDictionary))
			return null;
		Hashtable<String, AppearanceDrawable> states = new Hashtable<String, AppearanceDrawable>();
		for (Enumeration<String> e = ((PdfDictionary) n).keys(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			PdfObject state = ((PdfDictionary) n).get(key);
			// Non-stream entries are skipped, so the table may end up empty, but it is never null
			// here.
			if (state instanceof PdfStream)
				states.put(key, new AppearanceDrawable((PdfStream) state, renderContext, resources));
		}
		return new AnnotationAppearance(states);
	}

	/**
	 * Adds a child node holding text (contents, default style, default appearance).
	 */
	public static void addAttribute(AnnotationStyle node, String name, String text)
	{
		// Written as a child node with text, just as addChildElement does.
		addChildElement(node, name, text);
	}

	public static void addChildElement(AnnotationStyle node, String name, String text)
	{
		AnnotationStyle child = new AnnotationStyle(name);
		child.setText(text);
		node.addChild(child);
	}

	/**
	 * Sets a colour attribute as #RRGGBB.
	 */
	public static void addColorAttribute(AnnotationStyle node, String name, int color)
	{
		// Alpha is masked off and six hex digits are forced, so 0x80FF0000 becomes #FF0000 and
		// 0xFF becomes #0000FF.
		node.setAttribute(name, String.format("#%06X", color & 0xFFFFFF)); //$NON-NLS-1$
	}

	/**
	 * Adds the entries of the dictionary that have a node form: InkList as an inklist child with a
	 * gesture child ("x,y;x,y;...") per stroke.
	 */
	public static void addProperties(AnnotationStyle node, PdfDictionary dict) throws PDFException
	{
		PdfObject inkList = dict.get("InkList"); //$NON-NLS-1$
		if (inkList instanceof PdfArray)
		{
			AnnotationStyle list = new AnnotationStyle("inklist"); //$NON-NLS-1$
			for (int i = 0; i < ((PdfArray) inkList).size(); i++)
			{
				// Each stroke is cast to an array of alternating x and y values.
				PdfArray g = (PdfArray) ((PdfArray) inkList).get(i);
				StringBuilder sb = new StringBuilder();
				// Coordinates are taken in pairs and an odd trailing value is dropped; e.g. [10 20
				// 30.5 40] gives "10,20;30.5,40;" with a trailing semicolon.
				for (int j = 0; j + 1 < g.size(); j += 2)
					sb.append(NUMBER_FORMAT.format(g.get(j).numberValue())).append(',').append(NUMBER_FORMAT.format(g.get(j + 1).numberValue())).append(';');
				addChildElement(list, "gesture", sb.toString()); //$NON-NLS-1$
			}
			node.addChild(list);
		}
	}

	/**
	 * The flag names of the set bits, separated by commas
	 */
	public static String flagsString(BaseAnnotation annot)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FLAG_NAMES.length; i++)
		{
			// Bit i maps to FLAG_NAMES[i], so flags 6 gives "hidden,print"; bits above the ninth
			// are not written.
			if ((annot.getFlags() & (1 << i)) != 0)
				sb.append(sb.length() > 0 ? "," : "").append(FLAG_NAMES[i]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	public static PdfObject parseFlags(String flags)
	{
		int f = 0;
		for (int i = 0; i < FLAG_NAMES.length; i++)
		{
			// Spaces are removed and commas added at both ends, so each name matches whole and
			// "noview" is not found inside "togglenoview". E.g. "hidden, print" gives 6; matching
			// is case-sensitive, and unknown names are ignored.
			if (("," + flags.replace(" ", "") + ",").contains("," + FLAG_NAMES[i] + ",")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				f |= 1 << i;
		}
		return new PdfInteger(f);
	}

	public static String getBorderStyleName(PdfDictionary bs) throws PDFException
	{
		PdfObject s = bs.get("S"); //$NON-NLS-1$
		// A missing /S counts as S.
		String name = s == null ? "S" : s.stringValue(); //$NON-NLS-1$
		for (int i = 0; i < BORDER_STYLES.length; i += 2)
		{
			if (BORDER_STYLES[i].equals(name))
				return BORDER_STYLES[i + 1];
		}
		// An unknown style letter also comes out as solid.
		return BORDER_STYLES[1];
	}

	/**
	 * A border style dictionary from node attributes; null when none is given.
	 */
	public static PdfDictionary createBorderStyle(String style, String width, String dashes)
	{
		// When all three are absent, no dictionary is made at all.
		if (style == null && width == null && dashes == null)
			return null;
		PdfDictionary bs = new PdfDictionary();
		// Only odd indices, the words, are compared, and a match writes the PDF letter before it;
		// "dash" gives /S /D, and an unknown word writes no /S.
		for (int i = 1; style != null && i < BORDER_STYLES.length; i += 2)
		{
			if (BORDER_STYLES[i].equals(style))
				bs.put("S", new PdfName(BORDER_STYLES[i - 1])); //$NON-NLS-1$
		}
		if (width != null)
			bs.put("W", new PdfNumber(Double.parseDouble(width))); //$NON-NLS-1$
		if (dashes != null)
			bs.put("D", toNumberArray(dashes)); //$NON-NLS-1$
		return bs;
	}

	/**
	 * Reads #RRGGBB as an RGB array.
	 */
	public static PdfObject parseColor(String color)
	{
		// Color.parseColor throws IllegalArgumentException for text it does not know, and any
		// alpha it reads is dropped by toColorArray.
		return toColorArray(Color.parseColor(color.trim()));
	}

	/**
	 * Reads "x1,y1,x2,y2" as an array of four numbers.
	 */
	public static PdfArray parseRect(String rect)
	{
		// The count is not checked, so text with other than four numbers gives an array of that
		// length.
		return toNumberArray(rect);
	}

	/**
	 * Reads "x,y"; null when the text is not a point.
	 */
	public static PointF parsePoint(String point)
	{
		try
		{
			String[] xy = point.split(","); //$NON-NLS-1$
			// Any failure, including null text, a missing comma or a bad number, gives null;
			// values after y are ignored, so "1,2,3" gives (1,2).
			return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads numbers separated by commas, semicolons or spaces as an array.
	 */
	public static PdfArray toNumberArray(String numbers)
	{
		PdfArray a = new PdfArray();
		// Runs of separators count as one, and empty text gives an empty array; a token that is
		// not a number throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(numbers, ",; \t\r\n"); //$NON-NLS-1$
		while (st.hasMoreTokens())
			a.add(new PdfNumber(Double.parseDouble(st.nextToken())));
		return a;
	}

	public static PdfDictionary createBorderEffect(String style, int intensity)
	{
		PdfDictionary be = new PdfDictionary();
		// The style name and intensity are written as given, without checking them.
		be.put("S", new PdfName(style)); //$NON-NLS-1$
		be.put("I", new PdfInteger(intensity)); //$NON-NLS-1$
		return be;
	}
}
