/*
 * Offers a single paste item, which passes the page view and the document point to the
 * controller's pasteAnnotation unchanged.
 */
package com.solvalio.notes.dialogs;

import android.graphics.PointF;
import android.widget.TextView;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The menu of a place on a page: paste the copied annotation there.
 */
public class PageContextMenuDialog extends MenuDialog
{
	private final TextView tvPaste;

	public PageContextMenuDialog(final QPDFNotesView viewer, final PDFPageView pageView, final PointF docPoint)
	{
		super(viewer.getContext());
		tvPaste = addItem("paste", new Runnable() //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				viewer.getController().pasteAnnotation(pageView, docPoint);
			}
		});
	}

	/**
	 * Lets the caller disable the paste item; a tap on a disabled item does nothing.
	 */
	public TextView getTvPaste()
	{
		return tvPaste;
	}
}
