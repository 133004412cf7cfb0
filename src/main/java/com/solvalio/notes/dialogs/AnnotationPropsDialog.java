package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.common.Strings;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of an annotation: its colour (#RRGGBB) and line width. OK applies them to the
 * annotation and draws its page again.
 */
public abstract class AnnotationPropsDialog extends Dialog implements View.OnClickListener
{
	protected final AnnotComponent component;
	protected final boolean newAnnot;
	protected final LinearLayout layout;
	protected final EditText etColor;
	protected final EditText etWidth;

	public AnnotationPropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity);
		this.component = component;
		this.newAnnot = newAnnot;
		BaseAnnotation annot = (BaseAnnotation) component.getAnnot();
		setTitle(Strings.get("properties")); //$NON-NLS-1$
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		etColor = addField("color", String.format("#%06X", annot.getColor() & 0xFFFFFF)); //$NON-NLS-1$ //$NON-NLS-2$
		etWidth = addField("width", String.valueOf(annot.getBorderWidth())); //$NON-NLS-1$
		etWidth.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		setContentView(layout);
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

	/**
	 * Writes the fields into the annotation; invalid values are left out.
	 */
	protected void apply(BaseAnnotation annot)
	{
		try
		{
			annot.setColor(Color.parseColor(etColor.getText().toString().trim()));
			annot.setBorderWidth(Float.parseFloat(etWidth.getText().toString().trim()));
		}
		catch (IllegalArgumentException e)
		{
			DebugFlags.logError(e);
		}
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
		apply((BaseAnnotation) component.getAnnot());
		component.getPageView().getPage().getDocument().setIsDocumentModified(true);
		component.getPageView().getController().getPageOverlayManager().updateRect(null, component.getPageView());
		component.invalidate();
	}
}
