package com.solvalio.android.pdfProcess.signature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.resources.Messages;
import com.solvalio.viewer.util.ViewUtils;

import java.awt.font.TextAttribute;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Signature dictionary that reserves space for the signature contents and byte range,
 * and draws the visible signature appearance.
 */
public class SignatureDictionary extends PdfDictionary {

	private long contentsOffset 		= 0;

	private long byteRangeOffset		= 0;

	private SigningInformation signingInfo;

	/**
	 * Minimum signature size in bytes. The hex placeholder is twice this size.
	 */
	private final int defaultContentsSize = 1248;

	private int contentsSize			= defaultContentsSize;

	private final int padding = 64;	// Extra space reserved in the contents placeholder

	private String signerName;
	private String commonName;
	private String orgUnit;
	private String orgName;
	private String localityName;
	private String stateName;
	private String countryName;
	private String email;

	/**
	 * Fixed 30-byte slot that writeSignatureValue overwrites in place. Its length is what matters,
	 * not its digits.
	 */
	private static String byteRangePlaceholder = "[0 00000000 00000000 00000000]";

	/**
	 * 'k' gives hours 1–24, and minutes and seconds are unpadded, e.g. 9:05:07 prints as "9:5:7".
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd k:m:s z"); //$NON-NLS-1$

	public SignatureDictionary(SigningInformation signingInfo) {
		this.signingInfo = signingInfo;

		put("Type", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Filter", new PdfName("Adobe.PPKLite"));//$NON-NLS-1$ //$NON-NLS-2$
		put("SubFilter", new PdfName("adbe.pkcs7.detached"));//$NON-NLS-1$ //$NON-NLS-2$

		// Custom properties go in first, so the standard keys put below replace any custom entry
		// with the same name. Every value must be a String or the cast fails.
		Hashtable customProperties = signingInfo.getCustomProperties();
		if (customProperties != null) {
			Set<String> keySet = customProperties.keySet();
			for (String propName : keySet)
				put(propName, new PdfString((String) customProperties.get(propName)));
		}

		// Must run before "Name" is put, since that reads signerName. Name is null when the
		// certificate lacks the attribute.
		loadCertificateInfo();

		put("Name", new PdfString(signerName)); //$NON-NLS-1$

		put("M", PdfRectUtil.toPdfDate(new Date())); //$NON-NLS-1$

		if (!ViewUtils.isEmpty(signingInfo.getLocation()))
			put("Location", new PdfString(signingInfo.getLocation())); //$NON-NLS-1$

		if (!ViewUtils.isEmpty(signingInfo.getReason()))
			put("Reason", new PdfString(signingInfo.getReason())); //$NON-NLS-1$

		if (!ViewUtils.isEmpty(signingInfo.getContactInformation()))
			put("ContactInfo", new PdfString(signingInfo.getContactInformation())); //$NON-NLS-1$

		put("Prop_AuthType", new PdfName("Password")); //$NON-NLS-1$ //$NON-NLS-2$

		//build properties dictionary
		PdfDictionary propsDict = new PdfDictionary();
		propsDict.put("Name", new PdfName("Example.PPK")); //$NON-NLS-1$ //$NON-NLS-2$
		propsDict.put("Date", new PdfString("July 10th, 2007")); //$NON-NLS-1$ //$NON-NLS-2$
		propsDict.put("R", new PdfInteger(1)); //$NON-NLS-1$
		propsDict.put("OS", new PdfString(System.getProperty("os.name"))); //$NON-NLS-1$ //$NON-NLS-2$

		PdfDictionary propBuildDict = new PdfDictionary();
		propBuildDict.put("Filter", propsDict); //$NON-NLS-1$
		put("Prop_Build", propBuildDict); //$NON-NLS-1$
	}

	private void loadCertificateInfo() {
		X509Certificate cert = (X509Certificate) signingInfo.getSignerCertificate();

		try {
			X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);

			Vector tempList = subject.getValues(X509Name.CN);
			// Only the first value of each attribute is kept. A missing attribute leaves its field
			// null, and an encoding failure leaves every field null.
			if( tempList.size() > 0 ) {
				signerName = ViewUtils.asString( tempList.get(0) );
				commonName = signerName;
			}

			tempList = subject.getValues(X509Name.OU);
			if( tempList.size() > 0 )
				orgUnit = ViewUtils.asString(tempList.get( 0 ) );

			tempList = subject.getValues(X509Name.O);
			if( tempList.size() > 0 )
				orgName = ViewUtils.asString( tempList.get(0) );

			tempList = subject.getValues(X509Name.L);
			if( tempList.size() > 0 )
				localityName = ViewUtils.asString( tempList.get(0) );

			tempList = subject.getValues(X509Name.ST);
			if( tempList.size() > 0 )
				stateName = ViewUtils.asString( tempList.get(0) );

			tempList = subject.getValues(X509Name.C);
			if( tempList.size() > 0 )
				countryName = ViewUtils.asString( tempList.get(0) );

			tempList = subject.getValues(X509Name.EmailAddress);
			if( tempList.size() > 0 )
				email = ViewUtils.asString( tempList.get(0) );
		} catch( CertificateEncodingException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * @see PdfDictionary#writeTo(OutputWriter, SecurityHandler, int, int)
	 */
	@Override
	public void writeTo (OutputWriter pw, SecurityHandler securityHandler, int objNum, int generation) throws IOException, PDFException {
		pw.writeString("<<\n"); //$NON-NLS-1$

		Enumeration keys = entries.keys ();
		while (keys.hasMoreElements ())
		{
			String key = (String) keys.nextElement ();
			// Contents and ByteRange are skipped here and written last as fixed-width placeholders
			// so their offsets can be recorded and overwritten in place later.
			if("Contents".equalsIgnoreCase(key)) //$NON-NLS-1$
				continue;

			if("ByteRange".equalsIgnoreCase(key)) //$NON-NLS-1$
				continue;

			PdfObject obj = (PdfObject) entries.get (key);

			PdfName.writeName (pw, key);

			pw.write (' ');

			obj.writeTo (pw, securityHandler, objNum, generation);

			pw.writeString("\n"); //$NON-NLS-1$
		}

		try {
			// A trial signature is made only to learn its length, so the placeholder is large
			// enough. contentsSize counts bytes, so the placeholder holds twice as many hex
			// digits.
			SignatureDigest digest = new SignatureDigest(signingInfo, null, "SHA256", false);
			byte[] b = digest.getSignature();
			contentsSize = Math.max(defaultContentsSize, b.length);
			contentsSize += padding;
		} catch (GeneralSecurityException e1) {
			throw new PDFException("Error writing signature: " + e1.getMessage()); //$NON-NLS-1$
		}

		PdfName.writeName (pw, "Contents");  //$NON-NLS-1$
		pw.write(' ');
		// Recorded at the '<', which writeSignatureValue relies on when computing the byte range.
		contentsOffset = pw.getPosition();
		pw.write('<');
		for (int i=0; i<contentsSize; i++) {
			pw.write(zeroPlaceholder);
		}
		pw.write('>');
		pw.write( '\n' );

		PdfName.writeName (pw, "ByteRange");
		// No space follows the name, because the placeholder itself begins with '['.
		byteRangeOffset = pw.getPosition();
		pw.writeString(byteRangePlaceholder);

		pw.writeString("\n>>"); //$NON-NLS-1$
	}

	public ContentStreamBuilder drawAppearance( PDFDocument doc, SignatureWidget wdgt, SignatureAppearance appearanceToDraw, PDFPage pageToDrawTo) throws PDFException {

		float width  = 0;				// Width of the bounding box.
		float height = 0;				// Height of the bounding box.

		PdfArray rectArray = (PdfArray) wdgt.getDict().get("Rect");	// Bounding box for appearance rendering.
		RectF rectObj = PdfRectUtil.createRect(rectArray);			// Use rectObj to aid us with computation of width and height.
		if (rectObj != null) {
			width = rectObj.width();
			height = rectObj.height();
		}
		else
			return null;

		//must have width and height
		if (width == 0 || height == 0)
			return null;

		//create page for content stream builder
		RectF mediaBox = new RectF(0, 0, width, height);
		if(pageToDrawTo == null)
			pageToDrawTo = new ContentStreamBuilder(doc, null, mediaBox);

		//determine the output rotation
		PdfDictionary mkDict = (PdfDictionary) wdgt.getDict().getResolved("MK");	//appearance characteristics
		if(mkDict != null)
		{
			PdfInteger mkRotation = (PdfInteger) mkDict.get("R");
			// An R of 90 or 270 swaps width and height so the layout below is done in the rotated
			// frame.
			if(mkRotation != null)
			{
				//check the rotation of the signature
				if(mkRotation.intValue()%180 != 0)
				{
					//rotate width and height
					float temp = width;
					width = height;
					height = temp;

					//rotate the media box as well
					temp = mediaBox.width();
					mediaBox.set(0, 0, mediaBox.height(), temp);
				}

				//set the rotation of the page
				pageToDrawTo.setPageRotation(mkRotation.intValue());
			}
		}

		//set up the first half/second half rects
		RectF firstHalf;
		RectF secondHalf;

		// A wide box puts the two text columns side by side, and a tall or square box stacks them.
		if (width > height) {
			//side by side
			firstHalf = new RectF(0, 0, mediaBox.width()/2f, mediaBox.height());
			secondHalf = new RectF(mediaBox.width()/2f, 0, mediaBox.width(), mediaBox.height());
		} else {
			//one above the other
			firstHalf = new RectF(0, 0, mediaBox.width(), mediaBox.height()/2f);
			secondHalf = new RectF(0, mediaBox.height()/2f, mediaBox.width(), mediaBox.height());
		}

		Bitmap drawingImage = appearanceToDraw.getImage();
		if(drawingImage != null)
		{
			drawImage(pageToDrawTo, drawingImage, new RectF(0, 0, width, height), appearanceToDraw);
			// The bitmap is recycled once drawn, so any later use of this Bitmap object fails.
			drawingImage.recycle();
		}

		PDFPath customGesPath = appearanceToDraw.getCustomGesturePDF();
		if (customGesPath != null) {
			SignatureAppearance.Position pos = appearanceToDraw.getCustomGesturePosition();
			drawPath(pageToDrawTo, customGesPath, new RectF(0, 0, width, height), pos);
		}

		String textCol1[] = { appearanceToDraw.getTextLeft() };
		String textCol2[] = { appearanceToDraw.getTextRight() };

		// retrieve or generate text if appproriate for left column
		if( ViewUtils.isEmpty( textCol1[0] )) {
			// The left column falls back to the signer name, or is dropped when the name is
			// hidden.
			if( appearanceToDraw.isVisibleName() )
				textCol1[0] = signerName;
			else
				textCol1 = null;
		}

		// retrieve or generate text as appropriate for right column
		if( !appearanceToDraw.isVisibleMisc() )
			textCol2 = null;
		else if( ViewUtils.isEmpty( textCol2[0] ) ) {
			ArrayList textArrList = new ArrayList();

			//display "Digitally signed by" line
			if ( appearanceToDraw.isVisibleDigitallySigned() )
				textArrList.add( (Messages.getString("DigitallySignedBy")) + " " + signerName + "\n");

			// display Distinguished name
			String distName = buildDistinguishedName( appearanceToDraw );
			if( !ViewUtils.isEmpty( distName ))
				textArrList.add( distName + "\n" );

			// Display date if date is selected
			if ( appearanceToDraw.isVisibleDate() )
				textArrList.add(Messages.getString("Date") + ": " + (dateFormat.format (new Date(System.currentTimeMillis ()))));

			if( textArrList.size() > 0 ) {
				textCol2 = new String[ textArrList.size() ];
				for( int i = 0; i < textArrList.size(); i++ )
					textCol2[i] = (String) textArrList.get( i );
			} else
				textCol2 = null;
		}

		// 20 and 8 are only starting font sizes. drawText grows or shrinks them to fill the box.
		if(textCol1 != null)
			drawText(textCol1, pageToDrawTo, firstHalf, 20);
		if(textCol2 != null)
			drawText(textCol2, pageToDrawTo, secondHalf, 8);

		//check if it's a content stream builder, and try and build
		if(pageToDrawTo instanceof ContentStreamBuilder)
			return (ContentStreamBuilder)pageToDrawTo;
		else return null;
	}

	public PdfDictionary createAppearance( PDFDocument doc, SignatureWidget wdgt, SignatureAppearance appearanceToDraw, PDFPage pageToDrawTo) throws PDFException {
		PdfDictionary appDictToDraw;
		ContentStreamBuilder drawContentBuilder;

		drawContentBuilder = drawAppearance(doc, wdgt, appearanceToDraw, pageToDrawTo);

		//build appearance dictionary
		if(drawContentBuilder != null)
			appDictToDraw = drawContentBuilder.buildDictionary();
		else
			appDictToDraw = null;

		return appDictToDraw;
	}

	private void drawImage(PDFPage page, Bitmap signBitmap, RectF sigRect, SignatureAppearance appearance) throws PDFException
	{
		float imgWidth;
		float imgHeight;

		PDFCanvas canvas = page.createCanvas();

		// Fit to width only for a landscape bitmap relatively wider than the box. E.g. 200x100
		// into 100x100 gives ratio 2 > 1, so the image is 100x50 with a 25-pixel vertical margin.
		if(signBitmap.getWidth() >= signBitmap.getHeight() && (signBitmap.getWidth()*1f/signBitmap.getHeight() > sigRect.width()*1f/sigRect.height()))
		{
			//image is landscape and relatively wider than the box: fit to width
			imgWidth = sigRect.width();
			imgHeight = (int)(signBitmap.getHeight()*sigRect.width()*1.0/signBitmap.getWidth());
		} else {
			//otherwise fit to height
			imgHeight = sigRect.height();
			imgWidth = (int)(signBitmap.getWidth()*sigRect.height()*1.0/signBitmap.getHeight());
		}

		//determine offsets for y dimension
		int dy = (int) ((sigRect.height() - imgHeight) / 2f + sigRect.top);
		int dx = 0;

		//determine offsets for x dimension
		if(appearance.getImagePosition() == SignatureAppearance.Position.CENTER)
			dx = (int) ((sigRect.width() - imgWidth)/2f + sigRect.left);
		else if(appearance.getImagePosition() == SignatureAppearance.Position.LEFT)
			dx = 0;
		else
			dx = (int) (sigRect.width() - imgWidth + sigRect.left);

		ImageParam param = new ImageParam(appearance.getImageCompression());
		// The y offset is negated for the PDF coordinate direction. Transparency is scaled from
		// 0–1 to a 0–255 alpha value.
		canvas.drawBitmap(signBitmap, dx, -dy, imgWidth, imgHeight, param, (int)(appearance.getImageTransparency()*255f));
	}

	/**
	 * Draws path onto boxRect position in a box on pg. Resizes to fit with ratio maintained.
	 * @param pg The page
	 * @param customGesPath The path to draw.
	 * @param boxRect The bounding box for the path.
	 * @param pos The position.
	 * @throws PDFException
	 */
	private void drawPath(PDFPage pg, PDFPath customGesPath, RectF boxRect, SignatureAppearance.Position pos) throws PDFException {
		float scale = 0;
		int dx = 0;
		int dy = 0;

		// The scale keeps the aspect ratio. E.g. bounds 50x20 in a 100x100 box give scale 2, a
		// 100x40 result and dy = 30.
		RectF bounds = customGesPath.getBounds();

		//determine how to fit the path to the page
		scale = Math.min(boxRect.width() / bounds.width(), boxRect.height() / bounds.height());

		//center the scaled path in the box
		if(boxRect.width() > (bounds.width() * scale))
			dx = (int) ((boxRect.width()-(bounds.width()*scale))/2f);
		if(boxRect.height() > (bounds.height() * scale))
			dy = (int) ((boxRect.height()-(bounds.height()*scale))/2f);

		//set up matrix
		Matrix matrix = new Matrix();
		// Pre-operations apply to points in reverse order: scale first, then shift by the page
		// height, then offset by dx and -dy.
		matrix.preTranslate(dx, -dy);	//translate right by dx, and UP by dy. note that this is relative to the pdf coordinate system
		matrix.preTranslate(0, pg.getDisplayHeight());	//move the origin by the page height
		matrix.preScale(scale, scale);	//scale both by same

		//create pdfcanvas, transform, draw
		PDFCanvas canvas = pg.createCanvas();

		canvas.concatCanvasMatrix(matrix);	//apply the transformation. note that this is concatenated with the original transformation

		//draw
		PDFPaint paint = new PDFPaint();
		paint.setStyle(PDFPaint.Style.STROKE);
		paint.setStrokeColor(Color.BLACK);
		canvas.drawPath(customGesPath, paint);
	}

	/**
	 * Builds the distinguished name text from the certificate fields selected in the appearance.
	 *
	 * @param sigAppearance the appearance that selects the visible fields
	 *
	 * @return the fields separated by commas
	 */
	private String buildDistinguishedName( SignatureAppearance sigAppearance ) {
		StringBuffer distinguishedName = new StringBuffer();

		if( sigAppearance.isVisibleCommonName() && !ViewUtils.isEmpty( commonName ))
			distinguishedName.append( "cn=" + commonName + ", " );

		if( sigAppearance.isVisibleOrgUnit() && !ViewUtils.isEmpty( orgUnit ))
			distinguishedName.append( "ou= " + orgUnit + ", " );

		if( sigAppearance.isVisibleOrgName() && !ViewUtils.isEmpty( orgName ))
			distinguishedName.append( "o= " + orgName + ", " );

		if( sigAppearance.isVisibleLocal() && !ViewUtils.isEmpty( localityName ))
			distinguishedName.append( "l= " + localityName + ", " );

		if( sigAppearance.isVisibleState() && !ViewUtils.isEmpty( stateName ))
			distinguishedName.append( "st= " + stateName + ", " );

		if( sigAppearance.isVisibleCountry() && !ViewUtils.isEmpty( countryName ))
			distinguishedName.append( "c= " + countryName + ", " );

		if( sigAppearance.isVisibleEmail() && !ViewUtils.isEmpty( email ))
			distinguishedName.append( "email= " + email + ", " );

		// Drops the trailing ", ". The result is empty when no field is selected or none has a
		// value.
		if( distinguishedName.length() > 2 )
			distinguishedName.delete( distinguishedName.length() - 2, distinguishedName.length() );

		return distinguishedName.toString();
	}

	private void drawText(String[] text, PDFPage pg, RectF boxRect, float boxTextSize) throws PDFException
	{
		PDFFontStandard fnt = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, boxTextSize);
		PDFCanvas canvas = pg.createCanvas();

		Paint paint = new Paint();
		paint.setTypeface(fnt.getTypeFace());
		paint.setTextSize(boxTextSize);

		StringBuilder textString = new StringBuilder();
		for (int i = 0; i < text.length; i++) {
			textString.append(text[i]);
		}
		String textStr = textString.toString();

		Vector<String> wordLines = new Vector<String>();

		wordLines = wrapText(textStr, paint, boxRect, fnt.getTypeFace());

		// These helpers leave their result only in the paint's text size. Their reassignment of
		// wordLines does not reach this method, hence the rewrap below.
		if (fitsHeight(wordLines, paint, boxRect))
			enlargeTextToFit(wordLines, paint, boxRect, fnt.getTypeFace(), textStr);
		else
			shrinkTextToFit(wordLines, paint, boxRect, fnt.getTypeFace(), textStr);

		wordLines = wrapText(textStr, paint, boxRect, fnt.getTypeFace());

		Paint.FontMetrics metrics = paint.getFontMetrics();

		float height = Math.abs(metrics.ascent) + Math.abs(metrics.descent);
		float totalHeight = height * wordLines.size();

		// center the lines vertically in the box
		float firstBaseline = ((boxRect.height() -  totalHeight) / 2f) + Math.abs(metrics.ascent);

		// Centers the block vertically. E.g. box height 40 with two 10-unit lines gives a first
		// baseline at 10 + ascent.
		float currentLine = firstBaseline;

		for (String word : wordLines) {
			canvas.drawText(word, Color.BLACK, boxRect.left, boxRect.top + currentLine, fnt.deriveFont(paint.getTextSize()));
			currentLine += height;
		}
	}

	private Vector<String> wrapText(String txt, Paint paint, RectF boxRect, Typeface tf) {

		// Split the text at line breaks
		final Vector textChunks = new Vector();
		textChunks.add(txt);

		// "\r\n" is split first; splitting on "\r" first would leave a "\n" that yields an extra
		// empty line.
		Vector lines = splitText("\n", splitText("\r", splitText("\r\n", textChunks)));

		Vector<String> newTextChunks = new Vector<String>();

		// For each line, break the text into pieces that fit
		// the width of the box, preferring line break boundaries
		for( int i = 0; i < lines.size(); i++ ) {
			String str = (String) lines.get( i );

			AttributedString text = new AttributedString(str);

			text.addAttribute(TextAttribute.FONT, tf);

			BreakIterator boundary = BreakIterator.getLineInstance();

			boundary.setText(text.getIterator());

			char[] strChars = str.toCharArray();

			int start = 0;
			// Each pass emits one chunk that fits the box width.
			while (start < str.length()) {
				int charactersPrinted = paint.breakText(strChars, start, strChars.length
						- start, boxRect.width(), null);

				// breakText returned 0 because not even one character fits, so the rest of this
				// line is dropped.
				if (start == (start + charactersPrinted))// No space for characters
					break;

				try {
					// A cut inside a word is moved back to the previous line-break boundary. It
					// stays mid-word only when backing up would leave an empty chunk.
					if (start + charactersPrinted < str.length()
							&& !boundary.isBoundary(start + charactersPrinted)) {
						int lastwb = boundary.preceding(start + charactersPrinted);
						if (lastwb > start) {
							charactersPrinted = lastwb - start;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				newTextChunks.add(str.substring(start,
						Math.min(start + charactersPrinted, str.length())));

				start += charactersPrinted;
			}
		}

		return newTextChunks;
	}

	/*
	 * Splits each string of the collection at the delimiter.
	 */
	protected Vector splitText (String delimiter, Vector col) {
		Vector strs = new Vector ();

		if (col != null) {
			for (int i = 0; i < col.size (); i++) {
				String str = (String) col.get (i);
				int strLength = str.length(), position = 0;
				// An empty string yields no piece, and a trailing delimiter adds no empty piece.
				// Empty lines between two delimiters are kept here, but wrapText emits nothing for
				// them.
				while (position < strLength) {
					int newLinePos = str.indexOf (delimiter, position);
					if (newLinePos == -1) {
						strs.add (str.substring (position));
						position = strLength;
					}
					else {
						strs.add (str.substring (position, newLinePos));
						position = newLinePos + delimiter.length();
					}
				}
			}

			return strs;
		}
		else
			return strs;
	}

	private void enlargeTextToFit(Vector<String> wordLines, Paint paint, RectF boxRect, Typeface tf, String textStr) {
		do {
			// The size grows by one until the wrapped text no longer fits, then steps back one
			// size.
			paint.setTextSize(paint.getTextSize() + 1);
			wordLines = wrapText(textStr, paint, boxRect, tf);
			String m = ""; //$NON-NLS-1$

			for (String word : wordLines) {
				m = m + word + ";"; //$NON-NLS-1$
			}
		} while (fitsHeight(wordLines, paint, boxRect));

		paint.setTextSize(paint.getTextSize() - 1);
		wordLines = wrapText(textStr, paint, boxRect, tf);
		String m = ""; //$NON-NLS-1$
		for (String word : wordLines) {
			m = m + word + ";"; //$NON-NLS-1$
		}
	}

	private void shrinkTextToFit(Vector<String> wordLines, Paint paint, RectF boxRect, Typeface tf, String textStr) {
		// The size shrinks by one point per pass until fitsHeight accepts the wrapped lines.
		do {
			paint.setTextSize(paint.getTextSize() - 1);
			wordLines = wrapText(textStr, paint, boxRect, tf);
		} while (!fitsHeight(wordLines, paint, boxRect));
		wordLines = wrapText(textStr, paint, boxRect, tf);
	}

	private boolean fitsWidth(Vector<String> wordLines, Paint paint, RectF boxRect) {
		boolean retval = false;
		float width = 0;
		for (String word : wordLines) {
			width = paint.measureText(word);
			retval = width + boxRect.left < boxRect.right;
			if (!retval)
				break;
		}
		return retval;
	}

	private boolean fitsHeight(Vector<String> wordLines, Paint paint, RectF boxRect) {
		boolean retval = false;
		float height = 0;

		Paint.FontMetrics metrics = paint.getFontMetrics();

		height = Math.abs(metrics.ascent) + Math.abs(metrics.descent);
		float totalHeight = height * wordLines.size();

		// The comparison is strict and relative to the box top, so text exactly filling the height
		// does not fit.
		retval = totalHeight + boxRect.top < boxRect.bottom;

		return retval;
	}

	public void writeSignatureValue (long writerOffset, PDFContent pc) throws PDFException {

		try {

			// Absolute file offset of the '<' that opens the Contents hex string. The offsets
			// recorded in writeTo are relative to the writer, so the base `writerOffset` is added.
			long cp1s = contentsOffset + writerOffset;
			// End of the excluded hole: each placeholder step wrote two hex digits, plus the '<'
			// and '>' delimiters. With the default size 1248 + 64 = 1312 bytes, that is 2624 + 2 =
			// 2626 bytes.
			long cp1e = cp1s + contentsSize*2 + 2;
			long cp2s = cp1e;
			// The length of the second signed range, from just after '>' to the end of the file.
			long cp2Length = pc.length () - cp2s;

			long byteRangeStart = byteRangeOffset + writerOffset;

			StringBuffer sb = new StringBuffer();
			sb.append("[0 ");
			sb.append(cp1s);
			sb.append(' ');
			sb.append(cp2s);
			sb.append(' ');
			sb.append(cp2Length);
			sb.append(" ]");

			// Pad with spaces to the length of the byte range placeholder
			int extra = byteRangePlaceholder.length() - sb.length();
			for (int i=0; i<extra; i++)
				sb.append(' ');

			// The ByteRange lies inside the hashed region, so it must hold its final value before
			// the digest reads the file.
			pc.setBytes(sb.toString().getBytes(), byteRangeStart);

			SignatureDigest digest = new SignatureDigest(signingInfo, null, "SHA256", false);

			// Hashes everything except the Contents hex string and its delimiters: bytes [0, cp1s)
			// and [cp2s, end).
			pc.writeContents (digest, 0, cp1s);

			pc.writeContents (digest, cp2s, pc.length () - cp2s);

			byte[] b = digest.getSignature();

			// output the signature in hex
			byte[] sigBytes = new byte[b.length*2];
			// Two lowercase hex digits per byte. Values below 16 get a literal '0' high digit and
			// v stays whole, e.g. 0x0a gives "0a" and 0xab gives "ab".
			for (int i=0; i<b.length; i++) {
				int v = b[i] & 0xFF;
				if (v < 16) {
					sigBytes[i*2] = '0';
				} else {
					sigBytes[i*2] = hexDigits[v >> 4];
					v = v & 0x0F;
				}
				sigBytes[i*2+1] = hexDigits[v];
			}

			// Written just after '<'. Any unused placeholder zeros after the signature are left in
			// place as padding.
			pc.setBytes (sigBytes, cp1s + 1);
		}
		catch (GeneralSecurityException gse) {
			throw new PDFException (gse.getMessage ());
		}
		catch (IOException ioe) {
			throw new PDFException (ioe.getMessage ());
		}
	}

	private static final byte zeroPlaceholder[] = { '0', '0' };
	private static final byte hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
