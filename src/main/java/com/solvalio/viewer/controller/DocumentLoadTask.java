/*
 * Loads a PDF on a worker thread and shows it once it is read. onPreExecute closes the open
 * document on the UI thread, doInBackground builds a PDFSource from the single parameter and has
 * the controller create the document, and onPostExecute either reports the kept error or opens the
 * document and moves to the requested page or position. The path and error fields are written in
 * the background and read only afterwards, in onPostExecute.
 */
package com.solvalio.viewer.controller;

import java.io.InputStream;

import android.os.AsyncTask;

import com.solvalio.android.common.DocumentPosition;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Opens a document from a path or a stream: the current one is closed, the new one is read off
 * the UI thread (the controller's password dialog waits there), then shown at fit width, at the
 * given page (zero-based) or position. A failure is shown to the user and leaves no document open.
 */
public class DocumentLoadTask extends AsyncTask<Object, Void, PDFDocument>
{
	private final PdfViewerController controller;
	/**
	 * Zero-based; it is converted to a one-based page number only when navigating.
	 */
	private final int pageIndex;
	/**
	 * When set, it decides the page and the point and zoom shown, and it takes precedence over
	 * pageIndex.
	 */
	private final DocumentPosition position;
	/**
	 * Stays null when the document comes from a stream, so the controller is then given a null
	 * path.
	 */
	private String path;
	/**
	 * Set only when loading throws; the task's result is null in that case.
	 */
	private Throwable error;

	public DocumentLoadTask(PdfViewerController controller)
	{
		this(0, null, controller);
	}

	public DocumentLoadTask(int pageIndex, PdfViewerController controller)
	{
		this(pageIndex, null, controller);
	}

	public DocumentLoadTask(DocumentPosition position, PdfViewerController controller)
	{
		// position must not be null, because its page index is read here.
		this(position.pageIndex, position, controller);
	}

	private DocumentLoadTask(int pageIndex, DocumentPosition position, PdfViewerController controller)
	{
		this.pageIndex = pageIndex;
		this.position = position;
		this.controller = controller;
	}

	@Override
	protected void onPreExecute()
	{
		// Runs before the background work starts, so the old document is already closed while the
		// new one is being read.
		controller.closeDocument();
	}

	@Override
	protected PDFDocument doInBackground(Object... params)
	{
		try
		{
			PDFSource source;
			// params[0] is the only parameter read: an InputStream, or otherwise a String path,
			// where any other type fails the cast and is caught below.
			if (params[0] instanceof InputStream)
			{
				source = new InputStreamPDFSource((InputStream) params[0], null);
			}
			else
			{
				path = (String) params[0];
				source = new FilePDFSource(path);
			}
			return controller.createDocument(source, controller, controller.getActivity());
		}
		catch (Throwable e)
		{
			// Any Throwable, including an Error, is kept for onPostExecute instead of reaching the
			// thread.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(PDFDocument doc)
	{
		if (doc == null)
		{
			ViewUtils.showError(controller.getActivity(), error);
			return;
		}
		controller.setDocumentPath(path);
		// The path is set before the document is opened.
		controller.openDocument(doc, -1);
		if (position != null)
		{
			// pageIndex + 1 turns the zero-based index into the one-based page number. The mode
			// argument is 4 only when the stored zoom is positive.
			controller.goToPageWithZoom(pageIndex + 1, position.x, position.y, position.zoom > 0 ? 4 : 0, position.zoom);
		}
		else if (pageIndex > 0)
		{
			// Index 0 causes no extra move; the view stays where openDocument left it.
			controller.goToPage(pageIndex + 1);
		}
	}
}
