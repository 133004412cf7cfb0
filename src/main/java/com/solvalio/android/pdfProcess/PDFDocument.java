/*
 * Ties a PDFSource to the reader, pages and writer: opening reads all the bytes into a
 * DocumentReader, takes its trailer, sets up decryption when /Encrypt is present and then walks
 * the /Pages tree into a flat list of PDFPage. The form, its JavaScript handler, destinations and
 * layers are built when first asked for and then kept. Saving first lets pages and XFA data write
 * their changes into the objects, then hands the document to DocumentWriter; saveDocument writes
 * to a temporary file that replaces the source file, and signDocument writes a copy, then fills
 * the signature into the written bytes.
 */
package com.solvalio.android.pdfProcess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import android.app.Activity;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.FormDocument;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfDocument;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.security.StandardSecurityHandler;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.signature.SignatureDictionary;
import com.solvalio.android.pdfViewer.render.LayerManager;
import com.solvalio.notes.javascript.handler.JSHandler;
import com.solvalio.notes.javascript.host.ScriptHost;

/**
 * A PDF document: its pages, read from a source (a file or a stream) or made new, and written
 * back whole when saved (a file read with a signed field: kept, with the changes appended). Encrypted documents are opened with the password that IPassword gives
 * and stay encrypted the same way when saved.
 */
public class PDFDocument implements PdfDocument {
	private static final String VERSION = "1.0"; //$NON-NLS-1$

	private PDFSource source;
	private DocumentReader reader;
	private PdfDictionary trailer;
	private SecurityHandler securityHandler;
	/**
	 * Unencrypted documents get every permission bit set; openEncrypted replaces this with the
	 * handler's permissions.
	 */
	private PDFPermissions permissions = new PDFPermissions(-1, true);
	private Vector<PDFPage> pages = new Vector<PDFPage>();
	private Vector<DocumentChangeListener> listeners = new Vector<DocumentChangeListener>();
	/**
	 * Set by appendNewPage and fireDocumentEvent, cleared by saveDocument or
	 * setIsDocumentModified.
	 */
	private boolean modified;
	private LayerManager layerManager;
	private Destinations destinations;
	private FormDocument acroForm;
	/**
	 * True once getAcroForm has tried to build the form, even when that failed, so the form is
	 * tried only once.
	 */
	private boolean formRead;
	private boolean containsJavaScript;
	private JSHandler jsHandler;

	public PDFDocument(String path, IPassword password) throws PDFException {
		// A path opens with no activity, so the script host's activity is left as it was.
		this(new FilePDFSource(path), password, null);
	}

	/** The activity that opens the document is the one its form scripts post back to. */
	public PDFDocument(PDFSource source, IPassword password, Activity activity) throws PDFException {
		this.source = source;
		if (activity != null) {
			// setActivity is static, so the activity of the document opened last is the one
			// scripts use.
			ScriptHost.setActivity(activity);
		}
		try {
			// All the source's bytes are read into memory at once; an I/O failure is rethrown as a
			// PDFException.
			reader = new DocumentReader(source.getBytes(), this);
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
		trailer = reader.getTrailer();
		// The /Encrypt dictionary is resolved before the reader has a security handler, so its own
		// strings are read as they stand in the file.
		PdfObject encrypt = trailer.get("Encrypt"); //$NON-NLS-1$
		if (encrypt instanceof PdfDictionary) {
			openEncrypted((PdfDictionary) encrypt, password);
		}
		// The catalog and pages are first read only after decryption is set up; read earlier,
		// their strings would stay cached undecrypted.
		addPages((PdfDictionary) getCatalog().get("Pages")); //$NON-NLS-1$
	}

	/** A new document without pages. */
	public PDFDocument() throws PDFException {
		// A stream source with no stream: its name is Untitled.pdf, it has no path and its bytes
		// are empty. reader stays null, so the writer numbers objects from 1 and writes version
		// 1.7.
		source = new InputStreamPDFSource(null, null);
		trailer = new PdfDictionary();
		PdfDictionary catalog = new PdfDictionary();
		catalog.put("Type", new PdfName("Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary root = new PdfDictionary();
		root.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		root.put("Kids", new PdfArray()); //$NON-NLS-1$
		root.put("Count", new PdfInteger(0)); //$NON-NLS-1$
		// The pages root gets its reference here, which appendNewPage later uses as each new
		// page's /Parent.
		catalog.putIndirect("Pages", root); //$NON-NLS-1$
		trailer.putIndirect("Root", catalog); //$NON-NLS-1$
	}

	/**
	 * The empty password is tried first; else the user is asked once and each password given is
	 * tried. A cancelled prompt (only empty passwords) or wrong ones end the opening.
	 */
	private void openEncrypted(PdfDictionary encrypt, IPassword password) throws PDFException {
		PdfArray ids = (PdfArray) trailer.get("ID"); //$NON-NLS-1$
		// The first string of /ID goes to the handler with the /Encrypt dictionary; with no /ID,
		// or a non-string first entry, null is passed.
		PdfObject id = ids == null ? null : ids.get(0);
		StandardSecurityHandler handler = new StandardSecurityHandler(encrypt, id instanceof PdfString ? ((PdfString) id).getRawBytes() : null);
		// A document that opens with the empty password never asks for one.
		if (!handler.authenticate("")) { //$NON-NLS-1$
			String[] entered = password == null ? null : password.getPasswords();
			boolean given = false, ok = false;
			// Stops at the first password that authenticates; empty entries are never tried and do
			// not count as given. Example: {"", "abc"} with a wrong "abc" gives "Wrong password";
			// {""} or no passwords gives the message that a password is needed.
			for (int i = 0; entered != null && i < entered.length && !ok; i++) {
				boolean empty = entered[i] == null || entered[i].length() == 0;
				given |= !empty;
				ok = !empty && handler.authenticate(entered[i]);
			}
			if (!ok) {
				throw new PDFException(given ? "Wrong password" : "A password is needed to open this document"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		securityHandler = handler;
		// Whether the owner password matched is kept with the handler's permission bits.
		permissions = new PDFPermissions(handler.getPermissions(), handler.isOwnerPassword());
		reader.setSecurityHandler(handler);
	}

	private void addPages(PdfDictionary node) throws PDFException {
		PdfArray kids = node == null ? null : (PdfArray) node.get("Kids"); //$NON-NLS-1$
		// Walks the tree depth first in /Kids order, so pages keep document order; a kid with
		// /Kids is an inner node, any other a page. Example: Kids [A, N] with N's Kids [B, C]
		// gives pages A, B, C.
		for (int i = 0; kids != null && i < kids.size(); i++) {
			PdfDictionary kid = (PdfDictionary) kids.get(i);
			if (kid.containsKey("Kids")) { //$NON-NLS-1$
				addPages(kid);
			} else {
				pages.add(new PDFPage(this, kid));
			}
		}
	}

	/** The version of this library. */
	public static String getVersion() {
		return VERSION;
	}

	public PdfDictionary getCatalog() throws PDFException {
		return (PdfDictionary) trailer.get("Root"); //$NON-NLS-1$
	}

	PdfDictionary getTrailer() {
		return trailer;
	}

	DocumentReader getReader() {
		return reader;
	}

	SecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	public PDFPermissions getPermissions() {
		return permissions;
	}

	public int getPageCount() {
		return pages.size();
	}

	public PDFPage getPage(int index) {
		return pages.get(index);
	}

	int indexOf(PDFPage page) {
		// -1 when the page is not in the list.
		return pages.indexOf(page);
	}

	/** Adds a page of this size (in points) at the end. */
	public PDFPage appendNewPage(float width, float height) throws PDFException {
		// The new page goes directly under the root of the page tree, even when that has inner
		// nodes.
		PdfDictionary root = (PdfDictionary) getCatalog().get("Pages"); //$NON-NLS-1$
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Page")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Parent", root.getReference()); //$NON-NLS-1$
		PdfArray box = new PdfArray();
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(0));
		box.add(new PdfNumber(width));
		box.add(new PdfNumber(height));
		dict.put("MediaBox", box); //$NON-NLS-1$
		dict.put("Resources", new PdfDictionary()); //$NON-NLS-1$
		((PdfArray) root.get("Kids")).addIndirect(dict); //$NON-NLS-1$
		// The root's /Count covers all pages, so it is the list's size plus the page being added.
		root.put("Count", new PdfInteger(pages.size() + 1)); //$NON-NLS-1$
		PDFPage page = new PDFPage(this, dict);
		pages.add(page);
		modified = true;
		return page;
	}

	public String getName() {
		return source.getName();
	}

	/** The document's file, null when it was not read from one. */
	public File getFile() {
		return source instanceof FilePDFSource ? ((FilePDFSource) source).getFile() : null;
	}

	public PDFSource getPDFSource() {
		return source;
	}

	public void addDocumentListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	/** Tells the listeners of a change, which marks the document as modified. */
	public void fireDocumentEvent(DocumentEvent event) {
		modified = true;
		// Listeners are called on a copy of the list, so one of them may add or remove listeners
		// while it is told of the change.
		for (DocumentChangeListener l : new Vector<DocumentChangeListener>(listeners)) {
			l.documentChanged(event);
		}
	}

	public void setIsDocumentModified(boolean modified) {
		this.modified = modified;
	}

	public synchronized Destinations getDestinations() {
		// Made once and shared; synchronized so two threads get the same instance.
		if (destinations == null) {
			destinations = new Destinations(this);
		}
		return destinations;
	}

	/** The layers of the catalog's /OCProperties; when they cannot be read, every layer is shown. */
	public synchronized LayerManager getLayerManager() {
		// At most two tries: with /OCProperties, then with null. The loop stops as soon as one
		// succeeds, and null is returned when both fail.
		for (int i = 0; layerManager == null && i < 2; i++) {
			try {
				layerManager = new LayerManager(i == 0 ? (PdfDictionary) getCatalog().get("OCProperties") : null); //$NON-NLS-1$
			} catch (PDFException e) {
				// tried again without them
			}
		}
		return layerManager;
	}

	/** Writes the document over its own file: to a temporary file first, which then replaces it. */
	public void saveDocument() throws IOException, PDFException {
		File file = getFile();
		if (file == null) {
			throw new PDFException("The document has no file to save to"); //$NON-NLS-1$
		}
		// The temporary file sits next to the original, so the move stays within one directory.
		File temp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
		saveCopy(temp.getPath());
		// The original is replaced only after a complete write; when saveCopy throws, it is
		// untouched and the document stays marked modified.
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		modified = false;
	}

	/** Writes the document to another file; the document's own file is left as it is. */
	public void saveCopy(String path) throws IOException, PDFException {
		// Pages and XFA data first write their edits into the document's objects, which
		// DocumentWriter then serializes.
		for (PDFPage page : pages) {
			page.updateAnnotations();
		}
		if (acroForm != null && acroForm.getXfaRoot() != null) {
			acroForm.getXfaRoot().writeData();
		}
		// The stream is closed in finally, so a failed write does not leave the file open.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		try {
			// A new DocumentWriter for every save, since it keeps numbering state for a single
			// write.
			new DocumentWriter(this).write(out);
		} finally {
			out.close();
		}
	}

	/** The document's interactive form, built from the catalog's /AcroForm when first asked for; null when it has none. */
	public synchronized FormDocument getAcroForm() {
		if (!formRead) {
			// Set first: what the form's construction asks of the document sees no form yet.
			formRead = true;
			try {
				PdfObject acro = getCatalog().get("AcroForm"); //$NON-NLS-1$
				if (acro instanceof PdfDictionary) {
					acroForm = new FormDocument(this, (PdfDictionary) acro);
				}
			} catch (PDFException e) {
				// A failure is logged and leaves the form null; since formRead is already true, it
				// is not tried again.
				DebugFlags.logError(e);
			}
		}
		return acroForm;
	}

	/** Set once an action of the form holds JavaScript; the document then has a JSHandler. */
	public void setContainsJavaScript(boolean containsJavaScript) {
		this.containsJavaScript = containsJavaScript;
	}

	/** The handler that runs the document's JavaScript (found in its form's actions); null while it holds none. */
	public synchronized JSHandler getJSHandler() {
		// Builds the form first, since reading its actions is what may call setContainsJavaScript.
		getAcroForm();
		if (jsHandler == null && containsJavaScript) {
			// Made only once JavaScript has been found, then kept.
			jsHandler = new JSHandler(this);
		}
		return jsHandler;
	}

	/** Runs the calculate scripts of the form after source changed. */
	public void calculateNow(FormField source) {
		// A failure is logged and not passed to the caller.
		try {
			if (getAcroForm() != null) {
				getAcroForm().calculate(source);
			}
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
	}

	/**
	 * Draws all the form's fields into their pages and drops the form; the flags (read-only fields
	 * only, keep the form) are false where the viewer calls it, and nothing else is done for them.
	 */
	public void flattenFields(boolean onlyReadOnly, boolean keepForm) throws PDFException {
		if (getAcroForm() != null) {
			getAcroForm().flatten();
		}
	}

	/**
	 * Writes the document to path with the field signed: the field's /V becomes a signature
	 * dictionary and its normal appearance shows the signature, /ByteRange is the whole written file
	 * but the /Contents hole, and /Contents then holds the detached PKCS#7 signature (SHA-256) over
	 * those bytes. The document's own file is left as it was.
	 */
	public void signDocument(SignatureField field, SigningInformation si, String path) throws IOException, PDFException {
		// The field must be a SignatureWidget; any other SignatureField fails with a
		// ClassCastException.
		SignatureWidget sigField = (SignatureWidget) field;
		SignatureDictionary sig = new SignatureDictionary(si);
		// The appearance may be null; null is then passed instead of a reference to it.
		PdfDictionary appearance = sig.createAppearance(this, sigField, si.getAppearance(), null);
		// Both are wrapped in references made in memory, so DocumentWriter gives them new numbers
		// above the file's; a file already signed gets an incremental update, keeping its earlier
		// signatures' bytes.
		sigField.setSignatureValue(new PdfReference(sig), appearance == null ? null : new PdfReference(appearance));
		// the writer writes the file in one pass, so the offsets the dictionary records are file offsets
		saveCopy(path);
		// The whole written file is read back; writeSignatureValue overwrites its placeholders in
		// place, so the length and the offsets recorded in /ByteRange do not change.
		PDFContent signed = new PDFContent(Files.readAllBytes(new File(path).toPath()));
		sig.writeSignatureValue(0, signed);
		Files.write(new File(path).toPath(), signed.getBytes());
	}
}
