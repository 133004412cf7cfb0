/*
 * Base for fields that hold one string value. Every applyValue mirrors the value into V, into the
 * XFA data node and into the widgets. The value is read from V (or inherited from the parent) on
 * load, replaced by DV on reset, and taken from XFA data or the template default. It is written
 * out as FDF /V, as an XFA value node or as URL-encoded submit data. Subclasses only choose how
 * the string becomes V and FDF syntax.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

/**
 * A field with one value in V (text fields and buttons): loading, setting, reset, submit, FDF and
 * XML of that value. Subclasses say how the value is written to V.
 */
public abstract class ValueField extends BaseFormField
{
	/**
	 * The current value; null goes together with no V entry in the dictionary.
	 */
	protected String value;

	protected ValueField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	/** The value as V holds it. */
	protected abstract PdfObject toPdfValue(String value);

	/** The value as an FDF writes it after /V. */
	protected abstract String toFdfValue(String value);

	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the value, refreshes the widgets and, when the document has scripts, runs the calculate
	 * scripts of the form.
	 */
	public void setValue(String value) throws PDFException
	{
		// applyValue runs first so the calculate scripts see the new value.
		applyValue(value);
		if (getScriptHandler() != null)
			getForm().getDocument().calculateNow(this);
	}

	public String getDefaultValue()
	{
		try
		{
			PdfObject dv = dict.get("DV");
			// A missing DV, or one that cannot be read as a string, gives null, which reset then
			// applies as clearing the value.
			return dv == null ? null : dv.getStringValue();
		}
		catch (PDFException e)
		{
			return null;
		}
	}

	@Override
	protected boolean isValueSet()
	{
		return !PdfUtil.isEmpty(value);
	}

	@Override
	public boolean isEmpty()
	{
		return !isValueSet();
	}

	@Override
	protected void applyValue(Object value) throws PDFException
	{
		// Any object is stored by its toString(); null clears both the field and V.
		this.value = value == null ? null : value.toString();
		if (this.value == null)
			dict.remove("V");
		else
			dict.put("V", toPdfValue(this.value));
		// The XFA data node is updated before the widgets, and applyXfa may cascade through
		// XfaForm.updateBindings to other globally bound fields.
		applyXfa(xfaDataNode);
		refreshWidgets();
	}

	@Override
	protected void loadSpecific(BaseFormField parent, PdfDictionary d) throws PDFException
	{
		// Own V first; otherwise the value is inherited from a ValueField parent.
		PdfObject v = d.get("V");
		if (v != null)
			value = v.getStringValue();
		else if (parent instanceof ValueField)
			value = ((ValueField) parent).getValue();
	}

	@Override
	public void reset() throws PDFException
	{
		super.reset();
		applyValue(getDefaultValue());
	}

	@Override
	public void refresh() throws PDFException
	{
		// Applies null, which removes V and clears the value.
		applyValue(null);
	}

	@Override
	protected void updateAppearance() throws PDFException
	{
		// Takes the XFA default Value only when the field has no value yet.
		if (xfaNode != null && isEmpty())
		{
			AnnotationStyle vNode = xfaNode.findChild("Value");
			if (vNode != null && vNode.getChildCount() > 0)
				applyValue(((AnnotationStyle) vNode.getChildren().get(0)).getText());
		}
	}

	@Override
	protected void applyXfaNodes(AnnotationStyle dataNode, AnnotationStyle xfaNode) throws PDFException
	{
		// A null data node leaves the value unchanged; the template node is not used.
		if (dataNode != null)
			applyValue(dataNode.getText());
	}

	@Override
	protected void applyXfa(AnnotationStyle dataNode)
	{
		if (dataNode != null)
		{
			dataNode.setText(value);
			form.getXfaRoot().updateBindings();
		}
	}

	@Override
	protected void updateXfa(AnnotationStyle parent, boolean isGlobalBind)
	{
		AnnotationStyle node = new AnnotationStyle(getSafeName());
		node.setText(value);
		parent.addChild(node);
	}

	@Override
	protected void fillNode(AnnotationStyle node)
	{
		if (value != null)
		{
			AnnotationStyle vn = new AnnotationStyle("value");
			vn.setText(value);
			node.addChild(vn);
		}
	}

	@Override
	protected void bindXfa(AnnotationStyle node) throws PDFException
	{
		// Counterpart of fillNode: a node with no value child clears the value.
		AnnotationStyle vn = node.getChild("value");
		applyValue(vn == null ? null : vn.getText());
	}

	@Override
	protected void writeBody(OutputWriter out) throws PDFException, IOException
	{
		// Nothing is written for a null value, so the FDF then has no /V for this field.
		if (value != null)
			out.write("/V " + toFdfValue(value) + "\n");
	}

	@Override
	protected void appendTo(StringBuffer sb, boolean includeNulls) throws UnsupportedEncodingException
	{
		// Example: name "a b" with value "x&y" gives a+b=x%26y; an unset value gives a+b= with
		// nothing after it.
		sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + (isValueSet() ? URLEncoder.encode(value, "UTF-8") : ""));
	}

	/** The text as a PDF literal string in ASCII: encoded as PdfString does, then escaped. */
	static String literal(String s)
	{
		// ISO-8859-1 maps each escaped byte to one char, which OutputWriter.writeString turns back
		// into the same byte.
		return new String(PdfString.escape(new PdfString(s).getRawBytes(), true, true), StandardCharsets.ISO_8859_1);
	}
}
