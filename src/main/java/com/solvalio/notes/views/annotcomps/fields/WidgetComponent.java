package com.solvalio.notes.views.annotcomps.fields;

import java.util.Vector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.CheckBoxField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget. A tap ticks or clears a check box or radio button, and
 * offers the choices of a combo box or list; the field's value and its widgets' appearances
 * change, and the page is drawn again.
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

	@Override
	public void singleTap(MotionEvent e)
	{
		final FormField field = getWidget().getField();
		if (field.isReadOnly())
		{
			return;
		}
		try
		{
			if (field instanceof CheckBoxField)
			{
				((CheckBoxField) field).setChecked(getWidget(), !((CheckBoxField) field).isChecked());
				fieldChanged();
			}
			else if (field instanceof ChoiceFormField)
			{
				final Vector options = ((ChoiceFormField) field).getDisplayOptions();
				new AlertDialog.Builder(getContext()).setItems((CharSequence[]) options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							ChoiceFormField choice = (ChoiceFormField) field;
							choice.setValue(choice.getExportValue((String) options.get(which)));
							fieldChanged();
						}
						catch (Exception ex)
						{
							ViewUtils.showError(getController().getActivity(), ex);
						}
					}
				}).show();
			}
		}
		catch (Exception ex)
		{
			ViewUtils.showError(getController().getActivity(), ex);
		}
	}

	/**
	 * The document is marked changed and the page drawn again with the new appearance.
	 */
	protected void fieldChanged()
	{
		pageView.getPage().getDocument().setIsDocumentModified(true);
		getController().getPageOverlayManager().updateRect(null, pageView);
	}
}
