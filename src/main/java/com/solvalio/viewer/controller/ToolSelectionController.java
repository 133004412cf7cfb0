package com.solvalio.viewer.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvalio.android.common.Strings;
import com.solvalio.viewer.listeners.DocumentListener;

/**
 * The viewer's toolbar and the tool chosen on it. The toolbar's buttons open, save, zoom and go
 * to a page; the ones that need a document are enabled while one is open.
 */
public class ToolSelectionController implements DocumentListener
{
	private final PdfViewerController controller;
	private final Toolbar toolbar;

	public ToolSelectionController(PdfViewerController controller)
	{
		this.controller = controller;
		toolbar = new Toolbar(controller.viewer.getContext());
		toolbar.setDocumentButtonsEnabled(false);
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	/**
	 * No tool stays chosen: the next touches scroll and select again.
	 */
	public void clearToolSelection()
	{
		controller.getTouchHandler().clearDrawingTool();
	}

	public void clearDoc()
	{
		toolbar.setDocumentButtonsEnabled(false);
	}

	public void beforeDocumentLoad()
	{
		clearToolSelection();
	}

	@Override
	public void zoomChanged(float newZoom)
	{
	}

	@Override
	public void documentOpened()
	{
		toolbar.setDocumentButtonsEnabled(true);
	}

	@Override
	public void documentSaved(String path)
	{
	}

	/**
	 * A row of buttons across the top of the viewer.
	 */
	public class Toolbar extends LinearLayout implements View.OnClickListener
	{
		private final Button ibOpen, ibSave, ibZoomIn, ibZoomOut, ibZoom, ibPage;

		Toolbar(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			ibOpen = addButton("open"); //$NON-NLS-1$
			ibSave = addButton("save"); //$NON-NLS-1$
			ibZoomOut = addButton("zoomout"); //$NON-NLS-1$
			ibZoomIn = addButton("zoomin"); //$NON-NLS-1$
			ibZoom = addButton("zoom"); //$NON-NLS-1$
			ibPage = addButton("page"); //$NON-NLS-1$
		}

		private Button addButton(String key)
		{
			Button b = new Button(getContext());
			b.setText(Strings.get(key));
			b.setMinWidth(0);
			b.setMinimumWidth(0);
			b.setOnClickListener(this);
			addView(b);
			return b;
		}

		void setDocumentButtonsEnabled(boolean enabled)
		{
			ibSave.setEnabled(enabled);
			ibZoomIn.setEnabled(enabled);
			ibZoomOut.setEnabled(enabled);
			ibZoom.setEnabled(enabled);
			ibPage.setEnabled(enabled);
		}

		public View getIbZoomIn()
		{
			return ibZoomIn;
		}

		public View getIbZoomOut()
		{
			return ibZoomOut;
		}

		@Override
		public void onClick(View v)
		{
			if (v == ibOpen)
			{
				controller.showOpenFileDialog();
			}
			else if (v == ibSave)
			{
				controller.showSaveDialog();
			}
			else if (v == ibZoomIn)
			{
				controller.zoomInAt(null);
			}
			else if (v == ibZoomOut)
			{
				controller.zoomOutAt(null);
			}
			else if (v == ibZoom)
			{
				controller.showZoomDialog();
			}
			else
			{
				controller.promptPageNumber();
			}
		}
	}
}
