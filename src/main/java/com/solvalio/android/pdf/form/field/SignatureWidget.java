/*
 * Signature form field that mirrors the signature dictionary under /V in Java fields and builds a
 * verifier for it. loadSpecific reads /V: filter names, byte ranges, contents, date, names, DocMDP
 * flag, then calls loadSignature, which picks a verifier by subfilter and feeds it the bytes of
 * the source file. Setters change the field and, when /V is a dictionary, the matching /V entry
 * too. writeBody writes /V back out inline, and fillNode and bindXfa carry the same values to and
 * from XML attributes. clearSignature and reset drop /V, after which hasBeenSigned is false.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.CryptoSupport;
import com.solvalio.android.pdf.signature.Pkcs7Verifier;
import com.solvalio.android.pdf.signature.SignatureVerifier;
import com.solvalio.android.pdf.signature.UnavailableVerifier;
import com.solvalio.android.pdf.signature.UnsupportedVerifier;
import com.solvalio.android.pdf.signature.X509RsaSha1Verifier;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public class SignatureWidget extends BaseFormField implements SignatureField {
	/**
	 * SIG_TYPE is both the /FT value of the widget and the /Type written into /V.
	 */
	public static final String SIG_TYPE = "Sig";
	public static final String FIELD_TYPE = "Signature";
	// attribute names for XML export and import
	public static final String FILTER_KEY = "filter";
	public static final String SUB_FILTER_KEY = "subFilter";
	public static final String SIGN_NAME_KEY = "signName";
	public static final String SIGN_DATE_KEY = "signDate";
	public static final String SIGN_LOCATION_KEY = "signLocation";
	public static final String SIGN_REASON_KEY = "signReason";
	public static final String CERT_KEY = "cert";
	public static final String CONTENTS_KEY = "contents";

	/**
	 * Subfilter names that decide which verifier loadSignature builds.
	 */
	private static final String PKCS7_DETACHED = "adbe.pkcs7.detached";
	private static final String PKCS7_SHA1 = "adbe.pkcs7.sha1";
	private static final String X509_RSA_SHA1 = "adbe.x509.rsa_sha1";

	private String filterName;
	private String subFilterName;

	private PdfString contents;
	private PdfString cert;
	/**
	 * ByteRange objects read pairwise from /ByteRange; writeBody writes only the first two.
	 */
	private Vector byteRanges;
	private Date signDateTime;
	private String signLocation;
	private String signName;
	private String signReason;
	private String contactInfo;
	private SignatureVerifier verifier;
	/**
	 * Set by loadSpecific when a /Reference entry has TransformMethod DocMDP.
	 */
	private boolean signAuthor;

	static {
		// Runs once when the class loads, before any verifier can be built.
		CryptoSupport.init();
	}

	protected SignatureWidget(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources, RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	/**
	 * The new widget has no /V, so the setters that write into /V change only the fields until
	 * setSignatureValue adds one.
	 */
	public static SignatureWidget create(FormDocument formdoc, BaseFormField parent, String fieldName, RectF rect, float pageHeight, int rotation) throws PDFException {
		PdfDictionary wdgt = new PdfDictionary();
		wdgt.put("T", new PdfString(fieldName)); //$NON-NLS-1$
		wdgt.put("FT", new PdfName(SIG_TYPE)); //$NON-NLS-1$
		wdgt.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		wdgt.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		// A zero rectangle at the origin is written with page height 0; any other is converted
		// with pageHeight.
		if (rect.left == 0 && rect.top == 0 && rect.width() == 0 && rect.height() == 0) {
			wdgt.put("Rect", PdfRectUtil.createArray(rect, 0)); //$NON-NLS-1$
		} else {
			wdgt.put("Rect", PdfRectUtil.createArray(rect, pageHeight)); //$NON-NLS-1$
			// /MK /R is added only for a rotation not a multiple of 360: 90 gives R 90, 360 or 0
			// adds nothing.
			if (rotation % 360 != 0) {
				PdfDictionary appearanceCharacteristics = new PdfDictionary();
				appearanceCharacteristics.put("R", new PdfInteger(rotation)); //$NON-NLS-1$
				wdgt.put("MK", appearanceCharacteristics); //$NON-NLS-1$
			}
		}
		// annotation flag: print
		wdgt.put("F", new PdfInteger(4)); //$NON-NLS-1$
		// The field gets no resources, a fresh RenderContext, zero layout and field flags, and no
		// destinations.
		return new SignatureWidget(formdoc, parent, wdgt, null, new RenderContext(), 0, 0, null, true, null);
	}

	@Override
	public String getFieldType() {
		return SIG_TYPE;
	}

	// filter
	public String getFilter() {
		// An unset filter is taken from the parent while parents are SignatureWidgets; the first
		// parent of another type ends the search with null.
		if (this.filterName != null)
			return this.filterName;
		else if (getParent() != null && getParent() instanceof SignatureWidget) {
			return ((SignatureWidget) getParent()).getFilter();
		}
		return (null);
	}

	public void setFilter(String newFilter) {
		this.filterName = newFilter;
		// /V is only updated when it looks up to a dictionary; otherwise only the field changes.
		if (dict != null && dict.lookup("V") instanceof PdfDictionary) { //$NON-NLS-1$
			((PdfDictionary) dict.lookup("V")).put("Filter", new PdfName(newFilter)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// sub filter
	public String getSubFilter() {
		if (this.subFilterName != null)
			return this.subFilterName;
		else if (getParent() != null && getParent() instanceof SignatureWidget)
			return (((SignatureWidget) getParent()).getSubFilter());
		return (null);
	}

	public void setSubFilter(String newSubFilter) {
		this.subFilterName = newSubFilter;
		if (dict != null && dict.lookup("V") instanceof PdfDictionary) { //$NON-NLS-1$
			((PdfDictionary) dict.lookup("V")).put("SubFilter", new PdfName(newSubFilter)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void setContents(byte[] newContents) throws PDFException {
		// The field always gets a new PdfString; only /V tells null apart, by dropping /Contents.
		this.contents = new PdfString(newContents);
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				if (newContents != null) {
					sigDict.put("Contents", this.contents); //$NON-NLS-1$
				} else {
					sigDict.remove("Contents"); //$NON-NLS-1$
				}
			}
		}
	}

	public void setCert(byte[] newCert) throws PDFException {
		this.cert = new PdfString(newCert);
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				if (sigDict != null) {
					sigDict.put("Cert", this.cert); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public Date getSignDateTime() {
		return signDateTime;
	}

	@Override
	public void setSignDateTime(Date signDateTime) throws PDFException {
		this.signDateTime = signDateTime;
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				sigDict.put("M", PdfRectUtil.toPdfDate(signDateTime)); //$NON-NLS-1$
			}
		}
	}

	public PdfDictionary getValueDict(PdfDictionary dict) throws PDFException {
		// Casts the raw /V entry, so a /V that is not a dictionary throws ClassCastException in
		// every caller.
		return (PdfDictionary) dict.get("V"); //$NON-NLS-1$
	}

	@Override
	public String getSignLocation() {
		return signLocation;
	}

	@Override
	public void setSignLocation(String signLocation) throws PDFException {
		this.signLocation = signLocation;
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				sigDict.put("Location", new PdfString(signLocation)); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String getSignName() {
		return signName;
	}

	@Override
	public boolean isSignAuthor() {
		return signAuthor;
	}

	@Override
	public void setSignName(String signName) throws PDFException {
		this.signName = signName;
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				sigDict.put("Name", new PdfString(signName)); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String getSignReason() {
		return signReason;
	}

	@Override
	public void setSignReason(String signReason) throws PDFException {
		this.signReason = signReason;
		if (dict != null) {
			PdfDictionary sigDict = getValueDict(dict);
			if (sigDict != null) {
				sigDict.put("Reason", new PdfString(signReason)); //$NON-NLS-1$
			}
		}
	}

	// escapes backslashes and parentheses for a PDF literal string
	private static String escapeLiteral(String text) {
		// Backslashes are doubled first so the ones added for parentheses are not doubled again:
		// a(b)\ becomes a\(b\)\\.
		return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	@Override
	protected void writeBody(OutputWriter out) throws PDFException, IOException {
		// Each key is written only when its value is set; filter and subfilter may come from a
		// parent widget.
		if (this.dict == null)
			return;

		out.write("/V <<"); // start value object //$NON-NLS-1$
		out.write("\n/Type /" + SIG_TYPE); //$NON-NLS-1$

		if (getSignDateTime() != null) {
			// The date is written as a literal in parentheses without escapeLiteral.
			String sdt = PdfRectUtil.toPdfDate(this.getSignDateTime()).stringValue();
			out.write("\n/M" + " (" + sdt + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (getFilter() != null)
			out.write("\n/Filter /" + getFilter()); //$NON-NLS-1$
		if (getSubFilter() != null)
			out.write("\n/SubFilter /" + getSubFilter()); //$NON-NLS-1$
		if (getSignName() != null)
			out.write("\n/Name (" + escapeLiteral(getSignName()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		if (this.getSignLocation() != null)
			out.write("\n/Location (" + escapeLiteral(this.getSignLocation()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		if (this.getSignReason() != null)
			out.write("\n/Reason (" + escapeLiteral(this.getSignReason()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$

		// Cert is taken from /V. A value there that is not a string stops the whole write with an
		// exception.
		PdfObject cert = getValueDict(dict) == null ? null : getValueDict(dict).get("Cert"); //$NON-NLS-1$
		if (cert != null) {
			if (cert instanceof PdfString) {
				out.write("\n/Cert "); //$NON-NLS-1$
				out.write(((PdfString) cert).toHexString(true));
			} else {
				throw new PDFException("Unable to export certificate chain.");
			}
		}

		if (contents != null) {
			out.write("\n/Contents "); //$NON-NLS-1$
			out.write(contents.toHexString(true));
		}

		// Fewer than two ranges writes no /ByteRange. Ranges (0,100) and (200,50) give "/ByteRange
		// [0 100 200 50]"; a third range is not written.
		if (byteRanges != null && byteRanges.size() >= 2) {
			ByteRange br1 = (ByteRange) byteRanges.get(0);
			ByteRange br2 = (ByteRange) byteRanges.get(1);
			String byteRange = "\n/ByteRange [" + br1.getOffset() + " " + br1.getLength() + " " + br2.getOffset() + " " + br2.getLength() + "]";
			out.write(byteRange);
		}

		out.write("\n>>\n"); // close value object //$NON-NLS-1$
	}

	@Override
	protected void updateAppearance() throws PDFException {
	}

	@Override
	protected void updateXfa(AnnotationStyle parent, boolean checkTab) {
	}

	@Override
	protected void fillNode(AnnotationStyle fieldNode) {
		// Attributes are set even when the value is null; the date uses Date.toString, the form
		// bindXfa parses back.
		fieldNode.setAttribute(FILTER_KEY, getFilter());
		fieldNode.setAttribute(SUB_FILTER_KEY, getSubFilter());
		fieldNode.setAttribute(SIGN_NAME_KEY, getSignName());
		if (getSignDateTime() != null) {
			fieldNode.setAttribute(SIGN_DATE_KEY, getSignDateTime().toString());
		}
		fieldNode.setAttribute(SIGN_LOCATION_KEY, getSignLocation());
		fieldNode.setAttribute(SIGN_REASON_KEY, getSignReason());

		try {
			PdfObject certObj = getValueDict(dict) == null ? null : getValueDict(dict).get("Cert"); //$NON-NLS-1$
			if (certObj != null && certObj instanceof PdfString) {
				fieldNode.setAttribute(CERT_KEY, ((PdfString) certObj).toHexString(false));
			}
		} catch (PDFException e) {
			// an unreadable certificate is left out of the export
		}

		if (contents != null) {
			fieldNode.setAttribute(CONTENTS_KEY, contents.toHexString(false));
		}

		// Unlike writeBody, every range is exported, one Pair node each.
		if (byteRanges != null && byteRanges.size() > 0) {
			AnnotationStyle rangesNode = new AnnotationStyle("ByteRange");
			fieldNode.addChild(rangesNode);
			for (int ctr = 0; ctr < byteRanges.size(); ctr++) {
				AnnotationStyle pairNode = new AnnotationStyle("Pair");
				rangesNode.addChild(pairNode);
				ByteRange range = (ByteRange) byteRanges.get(ctr);
				pairNode.setAttribute("Offset", new Integer(range.getOffset()));
				pairNode.setAttribute("Length", new Integer(range.getLength()));
			}
		}
	}

	@Override
	protected void bindXfa(AnnotationStyle fieldNode) throws PDFException {
		// Only attributes present overwrite anything. Each one goes through its setter, so /V is
		// updated as well. Byte ranges and contact info are not read back.
		String filter = PdfUtil.toText(fieldNode.getAttribute(FILTER_KEY));
		if (filter != null) {
			this.setFilter(filter);
		}

		String subFilter = PdfUtil.toText(fieldNode.getAttribute(SUB_FILTER_KEY));
		if (subFilter != null) {
			this.setSubFilter(subFilter);
		}

		String signName = PdfUtil.toText(fieldNode.getAttribute(SIGN_NAME_KEY));
		if (signName != null) {
			this.setSignName(signName);
		}

		String signDateStr = PdfUtil.toText(fieldNode.getAttribute(SIGN_DATE_KEY)); // we don't want to touch existing date, if input is null
		if (signDateStr != null) {
			// The Date.toString form that fillNode writes. Text that fails to parse leaves the
			// existing date, and the error is printed only when debugging is on.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US); //$NON-NLS-1$
			try {
				this.setSignDateTime(sdf.parse(signDateStr));
			} catch (Throwable t) {
				if (DebugFlags.isEnabled())
					t.printStackTrace();
			}
		}

		String signLocation = PdfUtil.toText(fieldNode.getAttribute(SIGN_LOCATION_KEY));
		if (signLocation != null) {
			this.setSignLocation(signLocation);
		}

		String signReason = PdfUtil.toText(fieldNode.getAttribute(SIGN_REASON_KEY));
		if (signReason != null) {
			this.setSignReason(signReason);
		}

		// Cert and contents are hex text, decoded by hexToBytes.
		String certificate = PdfUtil.toText(fieldNode.getAttribute(CERT_KEY));
		if (certificate != null) {
			this.setCert(hexToBytes(certificate));
		}

		String sigContents = PdfUtil.toText(fieldNode.getAttribute(CONTENTS_KEY));
		if (sigContents != null) {
			this.setContents(hexToBytes(sigContents));
		}
	}

	@Override
	protected void applyXfaNodes(AnnotationStyle fieldNode, AnnotationStyle valueNode) throws PDFException {
	}

	@Override
	protected void applyXfa(AnnotationStyle valueNode) {
	}

	public static byte[] hexToBytes(String hexString) {
		// Two hex digits make one byte, high nibble first: "4A" gives 4*16+10 = 74. With an odd
		// length the last digit is dropped, so "4A7" gives one byte.
		byte[] bData = new byte[hexString.length() / 2];
		int bDataCtr = 0;
		for (int hexCtr = 0; hexCtr < hexString.length(); hexCtr += 2) {
			if (hexCtr + 1 >= hexString.length())
				break;
			char upper = hexString.charAt(hexCtr);
			char lower = hexString.charAt(hexCtr + 1);
			int result = Character.digit(upper, 16);
			result <<= 4;
			result |= Character.digit(lower, 16);
			bData[bDataCtr++] = (byte) result;
		}

		return bData;
	}

	@Override
	protected boolean isValueSet() {
		// Depends only on contents, not on the verifier or the other sign details.
		return !PdfUtil.isEmpty(contents);
	}

	@Override
	protected void appendTo(StringBuffer target, boolean export) throws UnsupportedEncodingException {
	}

	public Vector getByteRanges() {
		return this.byteRanges;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void loadSpecific(BaseFormField parent, PdfDictionary fielddict) throws PDFException {
		if (fielddict != null) {
			// Entries are cast directly, so a /V, /Filter, /SubFilter or /ByteRange of another
			// type throws ClassCastException.
			PdfDictionary valueDict = (PdfDictionary) fielddict.get("V"); //$NON-NLS-1$

			if (valueDict != null) {
				PdfName filterO = (PdfName) valueDict.get("Filter"); //$NON-NLS-1$
				if (filterO != null) {
					this.filterName = filterO.getName();
				}

				PdfName subfilterO = (PdfName) valueDict.get("SubFilter"); //$NON-NLS-1$
				if (subfilterO != null) {
					this.subFilterName = subfilterO.getName();
				}

				PdfArray byteRangeArray = (PdfArray) valueDict.get("ByteRange");//$NON-NLS-1$

				// byteRanges is always replaced, by an empty vector when /ByteRange is missing.
				// Pairs are read two at a time: [0 100 200 50] gives (0,100) and (200,50).
				Vector tempByteRanges = new Vector();
				if (byteRangeArray != null) {
					for (int ctr = 0; ctr < byteRangeArray.getSize(); ctr += 2) {
						PdfInteger offSetObj = (PdfInteger) byteRangeArray.getElement(ctr);
						PdfInteger length = (PdfInteger) byteRangeArray.getElement(ctr + 1);
						tempByteRanges.add(new ByteRange(offSetObj.getInt(), length.getInt()));
					}
				}
				this.byteRanges = tempByteRanges;

				// Must come after the subfilter and byte ranges are set, since loadSignature picks
				// and builds the verifier from them.
				loadSignature(valueDict);

				PdfString signDateObj = (PdfString) valueDict.get("M"); //$NON-NLS-1$
				if (signDateObj != null) {
					signDateTime = PdfRectUtil.parseDate(signDateObj.stringValue());
				}

				signLocation = valueDict.getString("Location"); //$NON-NLS-1$
				signReason = valueDict.getString("Reason"); //$NON-NLS-1$
				signName = valueDict.getString("Name"); //$NON-NLS-1$
				contactInfo = valueDict.getString("ContactInfo"); //$NON-NLS-1$
				// Reset before the scan so a reload without a DocMDP reference clears an earlier
				// true.
				signAuthor = false;

				// check to see if this signature is to author the document
				// - Reference/TransformMethod=DocMDP
				PdfArray refArray = (PdfArray) valueDict.get("Reference");
				// Missing entries and ones without TransformMethod are skipped; the first DocMDP
				// ends the scan.
				if (refArray != null) {
					for (int i = 0; i < refArray.getSize(); i++) {
						PdfDictionary refDict = (PdfDictionary) refArray.getElement(i);
						if (refDict == null)
							continue;

						PdfObject o = refDict.get("TransformMethod");
						if (o == null)
							continue;

						if (o.isName("DocMDP")) {
							signAuthor = true;
							break;
						}
					}
				}
			}
		}
	}

	public void loadSignature(PdfDictionary sigDict) throws PDFException {
		// Without /Contents the verifier is left as it was.
		this.contents = (PdfString) sigDict.get("Contents");

		if (this.contents != null) {
			if (PdfUtil.isSameText(subFilterName, PKCS7_DETACHED) || PdfUtil.isSameText(subFilterName, PKCS7_SHA1)) {
				try {
					// Both PKCS#7 subfilters use Pkcs7Verifier on the raw signature bytes and byte
					// ranges, then give it the document bytes.
					this.verifier = new Pkcs7Verifier(contents.getRawBytes(), byteRanges);
					this.verifier.setContent(getDocumentContent());
				} catch (Error e) {
					e.printStackTrace();
					this.verifier = new UnavailableVerifier();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else if (PdfUtil.isSameText(subFilterName, X509_RSA_SHA1)) {
				try {
					// The /Cert entry of the signature dictionary goes to the verifier as it is.
					this.verifier = new X509RsaSha1Verifier(sigDict.get("Cert"), this.contents.getRawBytes(), byteRanges);
					this.verifier.setContent(getDocumentContent());
				} catch (Error e) {
					this.verifier = new UnavailableVerifier();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else {
				// A null or unknown subfilter gets an UnsupportedVerifier carrying both names.
				verifier = new UnsupportedVerifier(this.filterName, this.subFilterName);
			}
		}
	}

	/**
	 * The bytes of the file the form was read from, which the verifiers check; null when there is
	 * none.
	 */
	private PDFContent getDocumentContent() throws IOException {
		// Null at any step of form, document or source gives null rather than an exception.
		if (form == null || form.getDocument() == null || form.getDocument().getPDFSource() == null)
			return null;
		return new PDFContent(form.getDocument().getPDFSource().getBytes());
	}

	/**
	 * A null vector still writes an empty /ByteRange array into /V, when there is one.
	 */
	public void setByteRanges(Vector byteRanges) {
		this.byteRanges = byteRanges;
		if (dict != null && dict.lookup("V") instanceof PdfDictionary) { //$NON-NLS-1$
			// Elements that are not ByteRange are skipped; each range adds offset then length.
			PdfArray byteRangesObj = new PdfArray();
			if (byteRanges != null) {
				for (int ctr = 0; ctr < byteRanges.size(); ctr++) {
					if (byteRanges.get(ctr) instanceof ByteRange) {
						ByteRange range = (ByteRange) byteRanges.get(ctr);
						byteRangesObj.addElement(new PdfInteger(range.getOffset()));
						byteRangesObj.addElement(new PdfInteger(range.getLength()));
					}
				}
			}
			((PdfDictionary) dict.lookup("V")).put("ByteRange", byteRangesObj); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void reset() throws PDFException {
		// Only sign details, contents and /V are cleared; filter names, byte ranges, contact info
		// and the verifier keep their values. hasBeenSigned still turns false because contents is
		// null.
		this.signDateTime = null;
		this.signLocation = null;
		this.signName = null;
		this.signReason = null;
		this.contents = null;

		if (dict != null) {
			dict.remove("V");
		}
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE;
	}

	public SignatureVerifier getVerifier() {
		return this.verifier;
	}

	@Override
	public SignatureValidity getSignatureValidity() {
		if (this.verifier != null) {
			return this.verifier.getValidity();
		}
		return null;
	}

	@Override
	public boolean hasBeenSigned() {
		if (this.contents != null && this.verifier != null) {
			return true;
		}
		return false;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Points /V at the given dictionary and reads the signature from it: filter names, byte ranges,
	 * sign details and verifier. An image replaces the normal appearance; without one /AP is
	 * removed.
	 */
	public void setSignatureValue(PdfReference sigDict, PdfReference imgRef) throws PDFException {
		// loadSpecific rereads the whole field dictionary, so every field and the verifier follow
		// the new /V.
		dict.put("V", sigDict);
		loadSpecific(getParent(), dict);

		// update the AP
		if (imgRef != null) {
			// An existing /AP keeps its other entries; only /N is replaced.
			PdfDictionary ap = (PdfDictionary) dict.get("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				dict.put("AP", ap);
			}
			ap.put("N", imgRef);
		} else {
			dict.remove("AP");
		}
	}

	@Override
	public boolean clearSignature() {
		// Acts only on a signed field, with contents and a verifier. Filter names and byte ranges
		// are kept, while /AP and /V are both removed.
		if (this.contents != null && this.verifier != null) {

			this.contents = null;
			this.verifier = null;
			this.signDateTime = null;
			this.signLocation = null;
			this.signName = null;
			this.signReason = null;
			this.contactInfo = null;
			this.signAuthor = false;

			if (this.dict != null) {
				this.dict.remove("AP");
				this.dict.remove("V");
			}
		}

		return false;
	}

	public boolean isUntrustedSignature() {
		// True only when signed, validity is known and the chain is not trusted; an unknown
		// validity gives false.
		if (hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain()) {
			return true;
		}
		return false;
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
	}

	@Override
	public void refresh() throws PDFException {
		// Refreshing a signature field drops its signature; see clearSignature for what is kept.
		clearSignature();
	}

	@Override
	public void setCustomProperty(String key, String value) throws PDFException {
		if (dict != null) {
			// Custom properties sit on the field dictionary itself, stored as strings, not in /V.
			dict.put(key, new PdfString(value));
		}
	}

	@Override
	public String getCustomProperty(String key) throws PDFException {
		if (dict != null) {
			PdfObject ro = dict.getRaw(key);
			if (ro != null) {
				return ro.asString();
			}
		}

		return null;
	}

	@Override
	public String getSignCustomProperty(String key) throws PDFException {
		String ret = null;
		if (dict != null) {
			// Unlike getCustomProperty, this reads the key from the /V signature dictionary and
			// gives null when there is no /V.
			PdfDictionary valueDict = (PdfDictionary) dict.get("V");
			if (valueDict != null) {
				ret = valueDict.getString(key);
			}
		}

		return ret;
	}
}
