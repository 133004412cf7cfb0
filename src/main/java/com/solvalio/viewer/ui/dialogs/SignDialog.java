package com.solvalio.viewer.ui.dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.common.Strings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Signs a signature field into a copy of the document: the key store (PKCS#12) and its password,
 * the reason and location, and the folder and name of the signed copy. When the caller already
 * has the signing information, only the copy's place is asked.
 */
public class SignDialog extends SaveAsDialog
{
	private final SignatureField field;
	private final SigningInformation signingInfo;
	private final EditText etKeyStore, etPassword, etReason, etLocation;

	public SignDialog(SignatureField field, SigningInformation signingInfo, PdfViewerController controller, File initialFolder, String suggestedName, File currentFile)
	{
		super(controller, initialFolder, suggestedName);
		this.field = field;
		this.signingInfo = signingInfo;
		setTitle(Strings.get("sign")); //$NON-NLS-1$
		etKeyStore = addField("keystore"); //$NON-NLS-1$
		etPassword = addField("password"); //$NON-NLS-1$
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etReason = addField("reason"); //$NON-NLS-1$
		etLocation = addField("location"); //$NON-NLS-1$
		if (signingInfo != null)
		{
			etKeyStore.setVisibility(View.GONE);
			etPassword.setVisibility(View.GONE);
		}
	}

	@Override
	protected void save(String path)
	{
		try
		{
			SigningInformation si = signingInfo != null ? signingInfo : load(etKeyStore.getText().toString().trim(), etPassword.getText().toString().toCharArray());
			si.setReason(etReason.getText().toString());
			si.setLocation(etLocation.getText().toString());
			controller.signDocument2(si, field, path);
		}
		catch (Exception e)
		{
			ViewUtils.showError(controller.getActivity(), e);
		}
	}

	/**
	 * The first key of the key store, with its certificate chain.
	 */
	private static SigningInformation load(String path, char[] password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password);
		}
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
		{
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias))
			{
				return new SigningInformation((PrivateKey) ks.getKey(alias, password), ks.getCertificateChain(alias));
			}
		}
		throw new Exception(Strings.get("nokey")); //$NON-NLS-1$
	}
}
