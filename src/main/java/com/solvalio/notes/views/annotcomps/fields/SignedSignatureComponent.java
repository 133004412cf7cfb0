/*
 * On a tap, shows the details of a signed field through ViewUtils.showInfo: a localized validity
 * state, then the signer name, date and time, location and reason, each on its own line.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.common.Strings;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a signed signature field: a tap shows who signed, when, where and why, and
 * whether the signature is valid.
 */
public class SignedSignatureComponent extends WidgetComponent
{
	public SignedSignatureComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e)
	{
		SignatureField field = (SignatureField) getWidget().getField();
		SignatureValidity validity = field.getSignatureValidity();
		// A missing validity, or one that is neither all valid nor not valid, maps to the unknown
		// key; isAllValid is checked first, so it wins if both checks hold.
		String state = validity == null ? "signatureunknown" : validity.isAllValid() ? "signaturevalid" : validity.isNotValid() ? "signaturenotvalid" : "signatureunknown"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ViewUtils.showInfo(getController().getActivity(), Strings.get(state) + "\n" + field.getSignName() + "\n" + field.getSignDateTime() + "\n" + field.getSignLocation() + "\n" + field.getSignReason()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
