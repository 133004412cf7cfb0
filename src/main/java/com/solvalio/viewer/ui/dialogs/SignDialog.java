/*
 * Extends the save dialog so the saved copy is signed. It adds key store, password, reason and
 * location fields, and replaces save to build the signing information before asking the controller
 * to sign the field into the chosen path. Any failure is shown to the user and nothing is written.
 */
package com.solvalio.viewer.ui.dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import android.text.InputType;
import android.widget.EditText;

import com.solvalio.android.common.Strings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Signs a signature field into a copy of the document: the key store (a PKCS#12 file) and its
 * password, the reason and location of the signature, then the folder and name of the signed
 * copy. The first key of the key store signs, with its certificate chain. When no key store is
 * given, the signing information passed in is used.
 */
public class SignDialog extends SaveAsDialog
{
	private final SignatureField field;
	private final SigningInformation signingInfo;
	private final EditText etKeyStore;
	private final EditText etPassword;
	private final EditText etReason;
	private final EditText etLocation;

	public SignDialog(SignatureField field, SigningInformation signingInfo, PdfViewerController controller, File initialFolder, String suggestedName, File currentFile)
	{
		super(controller, initialFolder, suggestedName);
		this.field = field;
		this.signingInfo = signingInfo;
		setTitle(Strings.get("sign")); //$NON-NLS-1$
		// Indexes 0 to 3 put the new fields above the folder, name and OK views of the base
		// layout.
		etKeyStore = addField("keystore", 0); //$NON-NLS-1$
		etPassword = addField("password", 1); //$NON-NLS-1$
		// Masks the password as it is typed.
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etReason = addField("reason", 2); //$NON-NLS-1$
		etLocation = addField("location", 3); //$NON-NLS-1$
		if (signingInfo != null)
		{
			etReason.setText(signingInfo.getReason());
			etLocation.setText(signingInfo.getLocation());
		}
	}

	private EditText addField(String key, int index)
	{
		EditText et = new EditText(getContext());
		et.setHint(Strings.get(key));
		layout.addView(et, index);
		return et;
	}

	@Override
	protected void save(String path)
	{
		try
		{
			SigningInformation si = signingInfo;
			String ksPath = etKeyStore.getText().toString().trim();
			// A typed key store path takes precedence over the signing information passed in; with
			// neither available, loading the key store is still attempted.
			if (!ViewUtils.isBlank(ksPath) || si == null)
			{
				char[] password = etPassword.getText().toString().toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
				// The stream is closed in finally, even when load throws, for example because of a
				// wrong password.
				InputStream in = new FileInputStream(ksPath);
				try
				{
					ks.load(in, password);
				}
				finally
				{
					in.close();
				}
				String alias = null;
				// Stops at the first alias that is a key entry; certificate-only entries are
				// skipped.
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && alias == null;)
				{
					alias = e.nextElement();
					alias = ks.isKeyEntry(alias) ? alias : null;
				}
				// A key store without a private key shows a message and ends here without signing.
				if (alias == null)
				{
					ViewUtils.showMessage(controller.getActivity(), Strings.get("nokey")); //$NON-NLS-1$
					return;
				}
				// The key is unlocked with the same password as the store.
				si = new SigningInformation((PrivateKey) ks.getKey(alias, password), ks.getCertificateChain(alias));
			}
			// The typed reason and location always overwrite the values on the signing
			// information.
			si.setReason(etReason.getText().toString());
			si.setLocation(etLocation.getText().toString());
			controller.signDocument(si, field, path);
		}
		catch (Exception e)
		{
			// Failures such as a missing file, a wrong password or an error while signing are all
			// shown in one dialog.
			ViewUtils.showError(controller.getActivity(), e);
		}
	}
}
