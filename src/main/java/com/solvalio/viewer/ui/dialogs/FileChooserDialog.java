/*
 * Browses folders in a dialog list and records the chosen file. showFolder rebuilds two lists kept
 * in step, the File entries and their shown names. A click on a folder entry lists that folder,
 * and a click on a file stores its path and closes the dialog.
 */
package com.solvalio.viewer.ui.dialogs;

import java.io.File;
import java.util.Vector;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.android.pdfProcess.content.PdfFileCollector;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Lists the folders and the PDF files of a folder, starting in the device's storage. Picking a
 * folder lists it (".." is the parent); picking a file closes the dialog with it as the selected
 * file (blank when the dialog is cancelled).
 */
public class FileChooserDialog extends Dialog implements AdapterView.OnItemClickListener
{
	/**
	 * Only the presence of "pdf" matters; no other extension lists any file.
	 */
	private final Vector<String> extensions;
	private final ListView list;
	/**
	 * Item i of the list is entries.get(i), so both lists must be filled in the same order.
	 */
	private final Vector<File> entries = new Vector<File>();
	/**
	 * Stays empty unless a file is clicked.
	 */
	private String selectedFile = ""; //$NON-NLS-1$

	public FileChooserDialog(Activity activity, Vector<String> extensions)
	{
		super(activity);
		this.extensions = extensions;
		list = new ListView(activity);
		list.setOnItemClickListener(this);
		setContentView(list);
		showFolder(ViewUtils.getAppDir());
	}

	public String getSelectedFile()
	{
		return selectedFile;
	}

	/**
	 * Folders first, then the files; PdfFileCollector picks the PDF files out of the folder.
	 */
	public void showFolder(File dir)
	{
		setTitle(dir.getPath());
		entries.clear();
		Vector<String> names = new Vector<String>();
		// A root folder has no parent and so gets no ".." entry.
		if (dir.getParentFile() != null)
		{
			entries.add(dir.getParentFile());
			names.add(".."); //$NON-NLS-1$
		}
		File[] files = dir.listFiles();
		// listFiles returns null for a folder that cannot be read, which leaves only the ".."
		// entry.
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				entries.add(files[i]);
				names.add(files[i].getName() + "/"); //$NON-NLS-1$
			}
		}
		Vector<String> folder = new Vector<String>();
		folder.add(dir.getPath());
		// PdfFileCollector receives a list holding just this folder's path and returns path
		// strings, each cast when read.
		Vector found = extensions.contains("pdf") ? PdfFileCollector.filterPdfFiles(folder) : new Vector(); //$NON-NLS-1$
		for (Object path : found)
		{
			File f = new File((String) path);
			entries.add(f);
			names.add(f.getName());
		}
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		File f = entries.get(position);
		// The ".." entry is a directory too, so clicking it moves up a level.
		if (f.isDirectory())
		{
			showFolder(f);
		}
		else
		{
			selectedFile = f.getPath();
			dismiss();
		}
	}
}
