/*
 * Replaces WidgetComponent's field editing with one call that opens the controller's sign dialog
 * for the field; the cast fails on any field that is not a SignatureField.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of an unsigned signature field: a tap opens the sign dialog for the field, which
 * takes the signer's key from a key store.
 */
public class SignatureWidgetComponent extends WidgetComponent
{
	public SignatureWidgetComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e)
	{
		getController().showSignDialog((SignatureField) getWidget().getField(), null);
	}
}
