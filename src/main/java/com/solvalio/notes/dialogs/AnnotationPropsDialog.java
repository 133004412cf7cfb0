/*
 * Lays out a label and a text box for each property in a vertical list, followed by an OK button.
 * Subclasses add fields through addFields and extend apply. The base constructor calls hasWidth
 * and addFields, so those overrides run before the subclass's own field initializers; any subclass
 * field that addFields sets must therefore have no initializer. On OK, onClick runs apply: an
 * IllegalArgumentException is shown and the dialog stays open; otherwise the dialog closes and
 * annotChanged is called.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.common.Strings;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of an annotation: its colour (#RRGGBB), line width (for kinds with a line) and
 * opacity (percent); each kind adds what else it has. OK applies them to the annotation and draws
 * it again; a value that does not parse keeps the dialog open with an error.
 */
public abstract class AnnotationPropsDialog extends Dialog implements View.OnClickListener
{
	protected final AnnotComponent component;
	protected final boolean newAnnot;
	protected final LinearLayout layout;
	private final EditText etColor;
	/**
	 * Null when hasWidth is false; apply then leaves the border width as it was.
	 */
	private final EditText etWidth;
	private final EditText etOpacity;

	public AnnotationPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity);
		setOwnerActivity(activity);
		this.component = component;
		this.newAnnot = newAnnot;
		BaseAnnotation annot = (BaseAnnotation) component.getAnnot();
		setTitle(Strings.get("properties")); //$NON-NLS-1$
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		etColor = addField("color", colorText(annot.getColor())); //$NON-NLS-1$
		etWidth = hasWidth() ? addField("width", String.valueOf(annot.getBorderWidth())) : null; //$NON-NLS-1$
		// Alpha runs from 0 to 255 and is shown as a rounded percent: 128 gives 128 * 100 / 255 =
		// 50.2, shown as 50.
		etOpacity = addField("opacity", String.valueOf(Math.round(annot.getAlpha() * 100 / 255f))); //$NON-NLS-1$
		addFields(annot);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * Whether the kind is drawn with a line whose width can be set.
	 */
	protected boolean hasWidth()
	{
		return true;
	}

	/**
	 * Adds the fields of the kind; called by the constructor, before the OK button.
	 */
	protected void addFields(BaseAnnotation annot)
	{
	}

	protected EditText addField(String key, String value)
	{
		TextView label = new TextView(getContext());
		label.setText(Strings.get(key));
		EditText et = new EditText(getContext());
		et.setText(value);
		layout.addView(label);
		layout.addView(et);
		return et;
	}

	protected static String colorText(int color)
	{
		// Only the low 24 bits are kept, so the alpha byte is dropped: 0x80FF0000 shows as
		// #FF0000.
		return String.format("#%06X", color & 0xFFFFFF); //$NON-NLS-1$
	}

	protected static String text(EditText et)
	{
		return et.getText().toString().trim();
	}

	protected static float number(EditText et)
	{
		return Float.parseFloat(text(et));
	}

	/**
	 * Writes the fields into the annotation.
	 *
	 * @throws IllegalArgumentException when a value does not parse.
	 */
	protected void apply(BaseAnnotation annot)
	{
		// All values are parsed before any is set, so a bad entry leaves the annotation unchanged.
		// Color.parseColor errors and the NumberFormatException from number are both
		// IllegalArgumentExceptions, which onClick catches.
		int color = Color.parseColor(text(etColor));
		float width = etWidth == null ? 0 : number(etWidth);
		// The percent is clamped to 0 to 100 and scaled back: 50 gives 127.5, rounded to 128, and
		// 150 gives 255.
		int alpha = Math.round(Math.max(0, Math.min(100, number(etOpacity))) * 255 / 100);
		annot.setColor(color);
		if (etWidth != null)
		{
			annot.setBorderWidth(width);
		}
		annot.setAlpha(alpha);
	}

	@Override
	public void onClick(View v)
	{
		BaseAnnotation annot = (BaseAnnotation) component.getAnnot();
		try
		{
			apply(annot);
		}
		catch (IllegalArgumentException e)
		{
			ViewUtils.showError(getOwnerActivity(), e);
			return;
		}
		// The dialog is closed before the page is redrawn and the component laid out again.
		dismiss();
		QPDFNotesView.annotChanged(component);
	}
}
