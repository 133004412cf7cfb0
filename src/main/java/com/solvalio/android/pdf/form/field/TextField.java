/*
 * Text form field (Tx): it adds to ValueField's single value the MaxLen limit, the text flags read
 * from the field flags, and small layout helpers for drawing the text. The value goes into V as a
 * PdfString and into FDF as an escaped literal through ValueField.literal. MaxLen is read when the
 * field loads and falls back to the parent's.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.fields.MultiLineField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Stack;

/**
 * A text field (FT Tx): single-line, multi-line, password or comb, with an optional MaxLen.
 */
public class TextField extends ValueField implements TextFormField, MultiLineField
{
	/**
	 * Masks that the is... methods below test against getFieldFlags().
	 */
	public static final int MULTILINE_FLAG = 1 << 12;
	public static final int PASSWORD_FLAG = 1 << 13;
	public static final int DO_NOT_SCROLL_FLAG = 1 << 23;
	public static final int COMB_FLAG = 1 << 24;

	/**
	 * Stays 0 when neither this dictionary nor a TextField parent gives MaxLen.
	 */
	private int maxLength;

	protected TextField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	protected void loadSpecific(BaseFormField parent, PdfDictionary d) throws PDFException
	{
		super.loadSpecific(parent, d);
		// An own MaxLen wins; otherwise whatever a TextField parent's getMaxLength() returns at
		// this point is inherited, so kids share their parent's limit.
		if (d.get("MaxLen") != null)
			maxLength = PdfUtil.toInt(d.get("MaxLen"));
		else if (parent instanceof TextField)
			maxLength = ((TextField) parent).getMaxLength();
	}

	@Override
	protected PdfObject toPdfValue(String value)
	{
		return new PdfString(value);
	}

	@Override
	protected String toFdfValue(String value)
	{
		return literal(value);
	}

	@Override
	public String getFieldType()
	{
		return "Tx";
	}

	@Override
	public String getFieldTypeDesc()
	{
		return "Text";
	}

	@Override
	public boolean isMultiLine()
	{
		return (getFieldFlags() & MULTILINE_FLAG) != 0;
	}

	public boolean isPassword()
	{
		return (getFieldFlags() & PASSWORD_FLAG) != 0;
	}

	public boolean isDoNotScroll()
	{
		return (getFieldFlags() & DO_NOT_SCROLL_FLAG) != 0;
	}

	@Override
	public boolean isComb()
	{
		return (getFieldFlags() & COMB_FLAG) != 0;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	/** The inset of the text from the widget edge. */
	public double paddingFor(double inset)
	{
		return inset;
	}

	/** The distance from one baseline to the next. */
	public double getLineOffset(double fontHeight)
	{
		return fontHeight;
	}

	/** The border width of the first widget (1 when it has none) plus the padding. */
	public double getBorderOffset(int padding)
	{
		// Example: a first widget with border width 2 and padding 3 gives 5; with no widgets, or a
		// width of 0, the same padding gives 1 + 3 = 4.
		double width = hasWidgets() ? ((WidgetAnnotation) widgets.get(0)).getBorderWidth() : 0;
		return (width > 0 ? width : 1) + padding;
	}

	/** The vertical alignment: 1 top for multi-line text, else the default given. */
	public int getAlignment(int defaultAlign)
	{
		return isMultiLine() ? 1 : defaultAlign;
	}
}
