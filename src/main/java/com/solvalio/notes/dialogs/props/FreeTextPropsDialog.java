/*
 * Adds font name, font size, text colour and contents fields. Both addFields and apply cast the
 * annotation to FreeTextBox, so it must be one.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.FreeTextBox;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a free text box: colour and width of its border, opacity, font, font size,
 * text colour and text.
 */
public class FreeTextPropsDialog extends AnnotationPropsDialog
{
	public FreeTextPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}

	/**
	 * None of these has an initializer, since addFields sets them inside the base constructor and
	 * an initializer would reset them afterwards.
	 */
	private EditText etFont;
	private EditText etSize;
	private EditText etTextColor;
	private EditText etText;

	@Override
	protected void addFields(BaseAnnotation annot)
	{
		FreeTextBox box = (FreeTextBox) annot;
		etFont = addField("font", box.getFontName()); //$NON-NLS-1$
		etSize = addField("fontsize", String.valueOf(box.getFontSize())); //$NON-NLS-1$
		etTextColor = addField("textcolor", colorText(box.getTextColor())); //$NON-NLS-1$
		etText = addField("text", box.getContents()); //$NON-NLS-1$
	}

	@Override
	protected void apply(BaseAnnotation annot)
	{
		// Size and text colour are parsed before super.apply, so a bad value stops the save before
		// anything is changed. The font name is trimmed, but the contents are kept as typed.
		float size = number(etSize);
		int textColor = Color.parseColor(text(etTextColor));
		super.apply(annot);
		FreeTextBox box = (FreeTextBox) annot;
		box.setFont(text(etFont));
		box.setFontSize(size);
		box.setTextColor(textColor);
		box.setContents(etText.getText().toString());
	}
}
