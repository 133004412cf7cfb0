package com.solvalio.viewer.ui.dialogs;

import java.io.File;

import com.solvalio.android.common.Strings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.PdfViewerController;

/**
 * Asks for the folder and name of the signed copy, then signs the field into it.
 */
public class SignDialog extends SaveAsDialog
{
	private final SignatureField field;
	private final SigningInformation signingInfo;

	public SignDialog(SignatureField field, SigningInformation signingInfo, PdfViewerController controller, File initialFolder, String suggestedName, File currentFile)
	{
		super(controller, initialFolder, suggestedName);
		this.field = field;
		this.signingInfo = signingInfo;
		setTitle(Strings.get("sign")); //$NON-NLS-1$
	}

	@Override
	protected void save(String path)
	{
		controller.signDocument2(signingInfo, field, path);
	}
}
