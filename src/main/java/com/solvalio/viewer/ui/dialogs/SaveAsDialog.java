/*
 * Saves the document under a folder and file name the user types. Clicking OK checks the name,
 * adds ".pdf" if needed, dismisses the dialog and calls save, which subclasses override to write
 * the file differently.
 */
package com.solvalio.viewer.ui.dialogs;

import java.io.File;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.common.Strings;
import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Asks for a folder and a file name, then saves the document there (".pdf" is added when the
 * name has no such ending).
 */
public class SaveAsDialog extends Dialog implements View.OnClickListener
{
	protected final PdfViewerController controller;
	/**
	 * Protected so that subclasses can insert their own fields into the dialog.
	 */
	protected final LinearLayout layout;
	private final EditText etFolder;
	private final EditText etName;

	public SaveAsDialog(PdfViewerController controller, File initialFolder, String suggestedName)
	{
		super(controller.getActivity());
		this.controller = controller;
		setTitle(Strings.get("saveas")); //$NON-NLS-1$
		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		etFolder = new EditText(getContext());
		// Without a folder, the app folder from ViewUtils.getAppDir is proposed.
		etFolder.setText((initialFolder != null ? initialFolder : ViewUtils.getAppDir()).getPath());
		etName = new EditText(getContext());
		// A blank suggestion is replaced by the localized "untitled" text.
		etName.setText(ViewUtils.isBlank(suggestedName) ? Strings.get("untitled") : suggestedName); //$NON-NLS-1$
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(etFolder);
		layout.addView(etName);
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onClick(View v)
	{
		String name = etName.getText().toString().trim();
		// A blank name leaves the dialog open and saves nothing.
		if (ViewUtils.isBlank(name))
		{
			return;
		}
		// The check ignores case, so "Report.PDF" is kept as it is while "report" becomes
		// "report.pdf".
		if (!name.toLowerCase().endsWith(".pdf")) //$NON-NLS-1$
		{
			name += ".pdf"; //$NON-NLS-1$
		}
		// The dialog closes before the save runs, including when the save fails.
		dismiss();
		// The folder text is trimmed and joined with the name by File.
		save(new File(etFolder.getText().toString().trim(), name).getPath());
	}

	protected void save(String path)
	{
		controller.saveDocument(path);
	}
}
