/*
 * Shows the outcome of a form submission in the viewer: submitted joins the status and the answer
 * text and passes them to ViewUtils.showInfo with the controller's activity.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.viewer.controller.PdfViewerController;
import com.solvalio.viewer.util.ViewUtils;

/**
 * Receives the server's answer to a form submission and shows it in the viewer.
 */
public class SubmitHandler {
	private final PdfViewerController controller;

	public SubmitHandler(PdfViewerController controller) {
		this.controller = controller;
	}

	/**
	 * Called on the UI thread with the HTTP status (-1 when the server could not be reached) and
	 * the answer's text or the error message.
	 */
	public void submitted(int status, String answer) {
		// A server that could not be reached shows as -1 followed by the error message.
		ViewUtils.showInfo(controller.getActivity(), status + ": " + answer); //$NON-NLS-1$
	}
}
