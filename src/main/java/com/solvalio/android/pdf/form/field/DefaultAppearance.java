/*
 * Finds the DA string nearest to a field by walking up its Parent chain. It parses the string's Tf
 * font operator and its g, rg or k colour operator into a font name, a size and an Android colour.
 * getFont builds the font object from the form's font resources on first use and caches it. When
 * no DA is found the defaults stay: Helv, size 0, black and not valid.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

/**
 * The default appearance (DA) of a field or widget, such as "/Helv 12 Tf 0 g": its font name and
 * size, its colour operator and the font that the name stands for in the form's font resources.
 * DA is inherited from the parent fields; a size of 0 means auto size.
 */
public class DefaultAppearance
{
	private String appearanceString;
	private String fontName = "Helv"; //$NON-NLS-1$
	private float fontSize;
	private String colorString = ""; //$NON-NLS-1$
	private int color = Color.BLACK;
	private boolean valid;
	private Font font;
	private PdfDictionary fontResources;
	private AppearanceResources resources;
	private RenderContext context;

	public DefaultAppearance()
	{
	}

	public DefaultAppearance(PdfDictionary dict, AppearanceResources resources, RenderContext context, Object fontResources) throws PDFException
	{
		this.resources = resources;
		this.context = context;
		// Font resources of any other type are dropped, so getFont falls back to the standard and
		// default fonts.
		this.fontResources = fontResources instanceof PdfDictionary ? (PdfDictionary) fontResources : null;
		// The field's own DA wins; a parent's DA is used only when every dictionary below it has
		// none.
		for (PdfDictionary d = dict; d != null && appearanceString == null; d = (PdfDictionary) d.get("Parent")) //$NON-NLS-1$
		{
			PdfObject da = d.get("DA"); //$NON-NLS-1$
			if (da != null)
				appearanceString = da.getStringValue();
		}
		if (appearanceString != null)
			parse(appearanceString);
	}

	private void parse(String da)
	{
		String[] tokens = da.trim().split("\\s+"); //$NON-NLS-1$
		for (int i = 0; i < tokens.length; i++)
		{
			String op = tokens[i];
			// Tf takes the two tokens before it as name and size, and with several Tf the last one
			// wins; a non-numeric size makes parseFloat throw NumberFormatException.
			if (op.equals("Tf") && i >= 2) //$NON-NLS-1$
			{
				fontName = tokens[i - 2].startsWith("/") ? tokens[i - 2].substring(1) : tokens[i - 2]; //$NON-NLS-1$
				fontSize = Float.parseFloat(tokens[i - 1]);
				valid = true;
				continue;
			}
			// g takes one operand (gray), rg three (RGB), k four (CMYK)
			int n = op.equals("g") ? 1 : op.equals("rg") ? 3 : op.equals("k") ? 4 : 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// An operator with too few tokens before it is ignored; colorString keeps the operands
			// and the operator, such as 0 1 1 0 k.
			if (n > 0 && i >= n)
			{
				colorString = String.join(" ", java.util.Arrays.copyOfRange(tokens, i - n, i + 1)); //$NON-NLS-1$
				float[] c = new float[4];
				for (int j = 0; j < n; j++)
					c[j] = Float.parseFloat(tokens[i - n + j]);
				// Gray 0.5 gives rgb 128,128,128, since 127.5 rounds up; CMYK 0 1 1 0 gives
				// 255,0,0, each channel being (1-c)(1-k).
				if (n == 1)
					c[1] = c[2] = c[0];
				else if (n == 4)
					for (int j = 0; j < 3; j++)
						c[j] = (1 - c[j]) * (1 - c[3]);
				color = Color.rgb(Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
			}
		}
	}

	/** The font that the DA names, at the DA size: from the font resources, else the standard font of that name, else the default font. */
	public Font getFont()
	{
		if (font == null)
		{
			try
			{
				PdfObject fd = fontResources == null ? null : fontResources.get(fontName);
				if (fd instanceof PdfDictionary)
					font = new FontFactory().loadFont((PdfDictionary) fd, fontSize, context, resources, 0);
			}
			catch (PDFException e)
			{
			}
			// A failed load is swallowed, so a broken font dictionary also falls through to the
			// standard font.
			if (font == null)
				font = FontFactory.getStandardFont(fontName, fontSize);
			if (font == null)
				font = FontFactory.getDefaultFont().deriveFont(fontSize);
		}
		return font;
	}

	public String getAppearanceString()
	{
		return appearanceString;
	}

	public String getFontName()
	{
		return fontName;
	}

	public float getFontSize()
	{
		return fontSize;
	}

	public String getColorString()
	{
		return colorString;
	}

	/** The colour that the DA sets, black when it sets none. */
	public int getColor()
	{
		return color;
	}

	/** True when the DA names a font and size (Tf). */
	public boolean isValid()
	{
		return valid;
	}
}
