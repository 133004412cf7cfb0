/*
 * Runs a local HTTP server from the JDK and submits the same form three times through
 * FormSubmitter.submit: URL-encoded values, URL-encoded values with empty fields included, then
 * FDF with a handler that receives the reply. The server's handler passes each request's content
 * type and body to the test through a queue, and the test waits on that queue with a timeout.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.io.SubmitHandler;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Submitting a form to a server on 127.0.0.1: URL-encoded when the flags ask, else FDF; the answer goes to the handler. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void submitsToTheServer() throws Exception {
		PDFDocument doc = FormsTest.form(tmp);
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(4);
		// Port 0 lets the system choose a free port, which is read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got.add(ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The declared length of 2 matches the two bytes of ok written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
			FormSubmitter.submit(new SubmitFormAction(null, url, FormSubmitter.EXPORT_FORMAT), doc.getAcroForm(), null, "1", null, "a.pdf");
			// Only fields that hold a value are sent, in field order, and the space in the street
			// value is encoded as +.
			assertEquals("application/x-www-form-urlencoded\nname=Bob&color=g&size=S&addr.street=Main+St", got.poll(10, TimeUnit.SECONDS));
			FormSubmitter.submit(new SubmitFormAction(null, url, FormSubmitter.EXPORT_FORMAT | FormSubmitter.INCLUDE_NO_VALUE_FIELDS), doc.getAcroForm(), null, "1", null, "a.pdf");
			// With INCLUDE_NO_VALUE_FIELDS, notes, code and agree are sent as empty values, while
			// fruits is still left out.
			assertEquals("application/x-www-form-urlencoded\nname=Bob&notes=&code=&color=g&agree=&size=S&addr.street=Main+St", got.poll(10, TimeUnit.SECONDS));
			final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
			FormSubmitter.submit(new SubmitFormAction(null, url, 0), doc.getAcroForm(), new SubmitHandler(null) {
				@Override
				public void submitted(int status, String answer) {
					answers.add(status + " " + answer);
				}
			}, "1", null, "a.pdf");
			// poll returns null after ten seconds, so a lost request fails the assertion instead
			// of hanging the test.
			String fdf = got.poll(10, TimeUnit.SECONDS);
			assertEquals("200 ok", answers.poll(10, TimeUnit.SECONDS));
			// Flags of 0 give FDF, and its /F entry carries the file name passed as the last
			// argument.
			assertTrue(fdf, fdf.startsWith("application/vnd.fdf\n%FDF-1.2") && fdf.contains("/T (name)\n/V (Bob)") && fdf.contains("/F (a.pdf)"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
