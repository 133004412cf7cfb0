/*
 * On a tap, opens a dialog editor for a text field's widget unless the field is read-only. The
 * editor starts from the current value and takes its input type from the widget's multi-line and
 * password settings. Every inserted or replaced span passes through the widget's keystroke
 * processing. OK stores the text through setValue and reports the change.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.TextFieldWidget;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a text field's widget. A tap edits the field's text: each change typed goes
 * through the field's keystroke scripts (which may change or refuse it), within the field's
 * maximum length. OK sets the value; the widget's appearance is built again, with the value
 * that its format scripts give.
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
		final TextFieldWidget widget = (TextFieldWidget) getWidget();
		if (widget.getField().isReadOnly())
		{
			return;
		}
		final EditText et = new EditText(getContext());
		et.setText(widget.getTextField().getValue());
		et.setInputType(InputType.TYPE_CLASS_TEXT | (widget.isMultiLine() ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) | (widget.isPassword() ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		InputFilter keystroke = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				String change = source.subSequence(start, end).toString();
				// The typed span is passed both as the change and as the full change, together
				// with the old text and the insertion offset. When the result equals the change,
				// returning null keeps the typed text as it is; any other result replaces it.
				String result = widget.processKeystrokeValue(change, dest.toString(), change, dstart);
				return result.equals(change) ? null : result;
			}
		};
		// The keystroke filter runs before the length filter, so it is the processed text that is
		// cut to the maximum. A maximum of 0 or less sets no length limit.
		et.setFilters(widget.getMaxLength() > 0 ? new InputFilter[] { keystroke, new InputFilter.LengthFilter(widget.getMaxLength()) } : new InputFilter[] { keystroke });
		new AlertDialog.Builder(getContext()).setView(et).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					widget.getTextField().setValue(et.getText().toString());
					QPDFNotesView.annotChanged(TextFieldComponent.this);
				}
				catch (PDFException ex)
				{
					// A failing setValue is only logged; the dialog still closes, and no change is
					// reported.
					DebugFlags.logError(ex);
				}
			}
		}).show();
	}
}
