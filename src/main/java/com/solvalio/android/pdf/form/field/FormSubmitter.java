/*
 * Sends a form's values to the URL of a submit-form action by HTTP POST and reports the server's
 * answer. The body is built right away on the caller's thread, so export errors reach the caller
 * as PDFException. The request itself runs on a new thread. Its result goes to the SubmitHandler
 * on the activity's UI thread, or on that worker thread when there is no activity.
 */
package com.solvalio.android.pdf.form.field;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.io.SubmitHandler;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the values of a form to the URL of a submit-form action by HTTP POST, in the format that
 * the action's flags ask for: URL-encoded name=value pairs (ExportFormat), XML (XFDF) or, by
 * default, FDF. The server's answer goes to the SubmitHandler, on the activity's UI thread.
 */
public class FormSubmitter
{
	/** Flag bit 2: send the fields that have no value too. */
	public static final int INCLUDE_NO_VALUE_FIELDS = 1 << 1;
	/** Flag bit 3: send as an HTML form (URL-encoded). */
	public static final int EXPORT_FORMAT = 1 << 2;
	/** Flag bit 6: send as XML. */
	public static final int XFDF = 1 << 5;

	public static void submit(SubmitFormAction action, AcroForm form, final SubmitHandler handler, final String version,
			final Activity activity, String docName) throws PDFException
	{
		final String contentType;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try
		{
			// ExportFormat wins over XFDF when both bits are set; with neither, FDF is sent with
			// docName as its file name.
			if ((action.getFlags() & EXPORT_FORMAT) != 0)
			{
				StringBuffer sb = new StringBuffer();
				FieldContainer.appendFields(sb, form.getFields(), (action.getFlags() & INCLUDE_NO_VALUE_FIELDS) != 0);
				body.write(sb.toString().getBytes("UTF-8")); //$NON-NLS-1$
				contentType = "application/x-www-form-urlencoded"; //$NON-NLS-1$
			}
			else if ((action.getFlags() & XFDF) != 0)
			{
				form.exportXML(body);
				contentType = "application/vnd.adobe.xfdf"; //$NON-NLS-1$
			}
			else
			{
				form.exportFDF(body, docName);
				contentType = "application/vnd.fdf"; //$NON-NLS-1$
			}
		}
		catch (IOException e)
		{
			throw new PDFException(e.getMessage());
		}
		final String url = action.getURL();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The status stays -1 when the request fails before a response code is read, and
				// the exception message becomes the answer.
				int status = -1;
				String answer;
				try
				{
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setDoOutput(true);
					con.setRequestMethod("POST"); //$NON-NLS-1$
					con.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
					con.setRequestProperty("User-Agent", "Solvalio/" + version); //$NON-NLS-1$ //$NON-NLS-2$
					OutputStream out = con.getOutputStream();
					body.writeTo(out);
					out.close();
					status = con.getResponseCode();
					// For codes from 400 up the error stream is read; when it is null the loop is
					// skipped and the answer is empty.
					InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; in != null && (n = in.read(buf)) > 0;)
						bos.write(buf, 0, n);
					answer = bos.toString("UTF-8"); //$NON-NLS-1$
					con.disconnect();
				}
				catch (IOException e)
				{
					answer = e.getMessage();
				}
				final int code = status;
				final String text = answer;
				Runnable report = new Runnable()
				{
					@Override
					public void run()
					{
						handler.submitted(code, text);
					}
				};
				// With no handler the request is still sent, but nothing is reported.
				if (handler == null)
					return;
				if (activity != null)
					activity.runOnUiThread(report);
				else
					report.run();
			}
		}).start();
	}
}
