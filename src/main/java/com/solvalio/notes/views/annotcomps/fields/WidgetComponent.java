/*
 * Turns a tap on a form widget into a change of its field. Read-only fields and push buttons are
 * left alone, choice fields open a pick list, and check boxes and radio buttons are set directly.
 * Every successful change is reported through QPDFNotesView.annotChanged, while a PDFException is
 * logged and nothing is reported.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.CheckBoxField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.android.pdf.form.field.PushButtonField;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget. A tap edits the field: a combo or list box offers its
 * choices, a check box toggles, a radio button is turned on (its siblings go off); a push button
 * only runs its actions, which the touch handler does. The field's value and the widgets'
 * appearances change, and the page is drawn again.
 */
public class WidgetComponent extends AnnotComponent
{
	public WidgetComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	public WidgetAnnotation getWidget()
	{
		return (WidgetAnnotation) annot;
	}

	/**
	 * Read-only fields are not changed.
	 */
	@Override
	public void singleTap(MotionEvent e)
	{
		FormField field = getWidget().getField();
		if (field.isReadOnly() || field instanceof PushButtonField)
		{
			return;
		}
		try
		{
			// Fields that are neither choice nor check box fields fall through unchanged here;
			// TextFieldComponent handles text fields itself.
			if (field instanceof ChoiceFormField)
			{
				chooseValue((ChoiceFormField) field);
			}
			else if (field instanceof CheckBoxField)
			{
				((CheckBoxField) field).setChecked(getWidget(), field instanceof RadioButtonField || !((CheckBoxField) field).isChecked());
				QPDFNotesView.annotChanged(WidgetComponent.this);
			}
		}
		catch (PDFException ex)
		{
			DebugFlags.logError(ex);
		}
	}

	/**
	 * Lists the choices by their display names; the one picked becomes the value (its export
	 * value).
	 */
	private void chooseValue(final ChoiceFormField field)
	{
		// The names are copied into an array once, so the index the dialog returns picks the same
		// name the list shows.
		final Object[] names = field.getDisplayOptions().toArray();
		CharSequence[] items = new CharSequence[names.length];
		for (int i = 0; i < names.length; i++)
		{
			items[i] = String.valueOf(names[i]);
		}
		new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					String export = field.getExportValue(String.valueOf(names[which]));
					// When getExportValue returns null, the display name itself is applied, so a
					// choice without an export entry is stored as shown.
					field.applyValue(export != null ? export : String.valueOf(names[which]), true, true, null);
					QPDFNotesView.annotChanged(WidgetComponent.this);
				}
				catch (PDFException ex)
				{
					DebugFlags.logError(ex);
				}
			}
		}).show();
	}
}
