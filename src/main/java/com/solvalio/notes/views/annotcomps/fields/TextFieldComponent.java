package com.solvalio.notes.views.annotcomps.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.form.field.ValueField;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a text field's widget: a tap edits the field's text. The typed text goes
 * through the field's keystroke scripts (a script may change or reject it) before it becomes the
 * field's value.
 */
public class TextFieldComponent extends WidgetComponent
{
	public TextFieldComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e)
	{
		final ValueField field = (ValueField) getWidget().getField();
		if (field.isReadOnly())
		{
			return;
		}
		final EditText input = new EditText(getContext());
		input.setText(field.getValue());
		new AlertDialog.Builder(getContext()).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String text = input.getText().toString();
				String value = getWidget().processKeystroke(text, text, text.length());
				if (value.length() == 0 && text.length() > 0)
				{
					return;
				}
				try
				{
					field.setValue(value);
					fieldChanged();
				}
				catch (Exception ex)
				{
					ViewUtils.showError(getController().getActivity(), ex);
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
