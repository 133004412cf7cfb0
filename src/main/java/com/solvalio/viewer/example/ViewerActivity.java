/*
 * Starts the viewer and opens a document after the first layout. The view mode comes from an
 * Intent extra, and the file path from the Intent's data URI. Configuration changes are passed on
 * to the viewer's controller.
 */
package com.solvalio.viewer.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.QPDFViewerView;

/**
 * The example app: the viewer in edit mode, opening the PDF file its Intent names (a new blank
 * document when it names none). The Intent's "viewMode" extra picks another page layout.
 */
public class ViewerActivity extends Activity
{
	/**
	 * Its value must be the exact name of a VIEW_MODE constant.
	 */
	public static final String EXTRA_VIEW_MODE = "viewMode"; //$NON-NLS-1$

	private QPDFNotesView viewer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String mode = getIntent().getStringExtra(EXTRA_VIEW_MODE);
		// VIEW_MODE.valueOf throws IllegalArgumentException for a name that matches no constant.
		viewer = new QPDFNotesView(this, true, mode == null ? QPDFViewerView.VIEW_MODE.VERTICAL_CONTINUOUS : QPDFViewerView.VIEW_MODE.valueOf(mode));
		setContentView(viewer);
		// Only the path of the data URI is used, so a URI that is not a file URI yields a path
		// that does not point to the file.
		final String path = getIntent().getData() == null ? null : getIntent().getData().getPath();
		// Opened once the viewer has its size, so the first page fits its width.
		viewer.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (path == null)
				{
					viewer.getController().newDocument();
				}
				else
				{
					viewer.getController().openFile(path);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Passes rotation and similar changes on, so the controller can lay out the pages again.
		viewer.getController().onConfigurationChanged(newConfig);
	}
}
