/*
 * Models a PDF stamp annotation whose look comes from a bitmap, an image path or a line of text
 * framed by a rounded border. Setting a stamp name maps it through setStandardStamp to display
 * text and colour, and setStampText can also size fresh bounds from that text. drawAppearance
 * paints on screen, and buildAppearanceStream writes the same three cases into a PDF content
 * stream, choosing among them in a different order. The base class's dict and rectangle are shared
 * by most methods. createNode and fillDict turn the appearance dictionary into base64-wrapped XML
 * and back, using the toNode, applyNode, createObject, applyData and hexToBytes helpers.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.RubberStamp;
import com.solvalio.android.pdf.annotations.appearance.AnnotationAppearance;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.TransformResult;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.viewer.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class RubberStampAnnotation extends BaseAnnotation implements RubberStamp {
	/**
	 * Reference height of the unscaled text layout: drawing divides the rectangle height by it,
	 * and setStampText uses it as the height of new bounds.
	 */
	private int stampHeight = 60;
	/**
	 * Margin added on each side of the measured text width in the unscaled layout, so the layout
	 * width is text width plus 30.
	 */
	private int padding = 15;
	/**
	 * Carried over to copies by copyTo and exposed through getScale and setScale.
	 */
	private float scale = 1;

	/**
	 * setStampText, drawStampText and buildAppearanceStream all measure text with this typeface,
	 * so their widths agree.
	 */
	private static final Typeface DEFAULT_TYPEFACE = Typeface.create("Arial", Typeface.BOLD_ITALIC);
	private Typeface typeface = DEFAULT_TYPEFACE;
	/**
	 * Measured in the same unscaled units as stampHeight and padding.
	 */
	private float textSize = 32;

	/**
	 * Display string of a text stamp. When it is null, no text or border is painted.
	 */
	private String text;

	private String contents;

	private String stampName;

	/**
	 * When set, drawAppearance paints only this bitmap. buildAppearanceStream uses it only if
	 * imagePath is null.
	 */
	private Bitmap bitmap;

	/**
	 * Read from the Rotate entry. drawStampText turns the canvas by its negation before laying out
	 * text.
	 */
	private int rotation;

	/**
	 * A non-null path makes hasImage true, stops setStampName from deriving text, and takes
	 * priority in buildAppearanceStream.
	 */
	private String imagePath;

	private String imageDetail;

	/**
	 * Appearance cached by buildAppearance or generateAppearance. When there is no bitmap, it is
	 * drawn beneath the text.
	 */
	private AppearanceDrawable drawable;

	public static final String STAMP_AS_IS = "As is"; //$NON-NLS-1$

	public static final String STAMP_APPROVED = "Approved"; //$NON-NLS-1$

	public static final String STAMP_CONFIDENTIAL = "CONFIDENTIAL"; //$NON-NLS-1$

	public static final String STAMP_DEPARTMENTAL = "DEPARTMENTAL"; //$NON-NLS-1$

	public static final String STAMP_DRAFT = "DRAFT"; //$NON-NLS-1$

	public static final String STAMP_EXPERIMENTAL = "EXPERIMENTAL"; //$NON-NLS-1$

	public static final String STAMP_EXPIRED = "EXPIRED"; //$NON-NLS-1$

	public static final String STAMP_FINAL = "FINAL"; //$NON-NLS-1$

	public static final String STAMP_FOR_COMMENT = "FOR COMMENT"; //$NON-NLS-1$

	public static final String STAMP_FOR_PUBLIC_RELEASE = "FOR PUBLIC RELEASE"; //$NON-NLS-1$

	public static final String STAMP_NOT_APPROVED = "NOT APPROVED"; //$NON-NLS-1$

	public static final String STAMP_NOT_FOR_PUBLIC_RELEASE = "NOT FOR PUBLIC RELEASE"; //$NON-NLS-1$

	public static final String STAMP_SOLD = "SOLD"; //$NON-NLS-1$

	public static final String STAMP_TOP_SECRET = "TOP SECRET"; //$NON-NLS-1$

	/**
	 * Names that setStandardStamp accepts as alternatives to the plain names such as "Draft".
	 */
	public static final String SB_AS_IS = "SBAsIs"; //$NON-NLS-1$

	public static final String SB_APPROVED = "SBApproved"; //$NON-NLS-1$

	public static final String SB_CONFIDENTIAL = "SBConfidential"; //$NON-NLS-1$

	public static final String SB_DEPARTMENTAL = "SBDepartmental"; //$NON-NLS-1$

	public static final String SB_DRAFT = "SBDraft"; //$NON-NLS-1$

	public static final String SB_EXPERIMENTAL = "SBExperimental"; //$NON-NLS-1$

	public static final String SB_EXPIRED = "SBExpired"; //$NON-NLS-1$

	public static final String SB_FINAL = "SBFinal"; //$NON-NLS-1$

	public static final String SB_FOR_COMMENT = "SBForComment"; //$NON-NLS-1$

	public static final String SB_FOR_PUBLIC_RELEASE = "SBForPublicRelease"; //$NON-NLS-1$

	public static final String SB_NOT_APPROVED = "SBNotApproved"; //$NON-NLS-1$

	public static final String SB_NOT_FOR_PUBLIC_RELEASE = "SBNotForPublicRelease"; //$NON-NLS-1$

	public static final String SB_SOLD = "SBSold"; //$NON-NLS-1$

	public static final String SB_TOP_SECRET = "SBTopSecret"; //$NON-NLS-1$

	/**
	 * Green is half transparent (alpha 128) while the others are opaque, and drawStampText gives
	 * the shadow this same alpha.
	 */
	private static final int COLOR_GREEN = Color.argb(128, 64, 174, 73);
	private static final int COLOR_RED = Color.argb(255, 239, 63, 35);
	private static final int COLOR_BLUE = Color.argb(255, 0, 114, 188);
	private static final int COLOR_GRAY = Color.argb(255, 217, 217, 217);

	private static final int AS_IS_COLOR = COLOR_RED;
	private static final int CONFIDENTIAL_COLOR = COLOR_RED;
	private static final int APPROVED_COLOR = COLOR_GREEN;
	private static final int DEPARTMENTAL_COLOR = COLOR_BLUE;
	private static final int DRAFT_COLOR = COLOR_RED;
	private static final int EXPERIMENTAL_COLOR = COLOR_BLUE;
	private static final int EXPIRED_COLOR = COLOR_RED;
	private static final int FINAL_COLOR = COLOR_RED;
	private static final int FOR_COMMENT_COLOR = COLOR_GREEN;
	private static final int FOR_PUBLIC_RELEASE_COLOR = COLOR_GREEN;
	private static final int NOT_APPROVED_COLOR = COLOR_RED;
	private static final int NOT_FOR_PUBLIC_RELEASE_COLOR = COLOR_RED;
	private static final int SOLD_COLOR = COLOR_BLUE;
	private static final int TOP_SECRET_COLOR = COLOR_RED;

	// element and attribute names of the XFDF appearance XML
	private static final String DICT_TAG = "DICT"; //$NON-NLS-1$
	/**
	 * Element names toNode writes and createObject reads back. Apart from STRING, createObject
	 * matches them ignoring case.
	 */
	private static final String STREAM_TAG = "STREAM"; //$NON-NLS-1$
	private static final String ARRAY_TAG = "ARRAY"; //$NON-NLS-1$
	private static final String NAME_TAG = "NAME"; //$NON-NLS-1$
	private static final String VAL_ATTR = "VAL"; //$NON-NLS-1$
	private static final String INT_TAG = "INT"; //$NON-NLS-1$
	private static final String BOOL_TAG = "BOOL"; //$NON-NLS-1$
	private static final String FIXED_TAG = "FIXED"; //$NON-NLS-1$
	private static final String DATA_TAG = "DATA"; //$NON-NLS-1$
	private static final String MODE_ATTR = "MODE"; //$NON-NLS-1$
	/**
	 * applyData accepts only the pairings RAW with HEX and FILTERED with ASCII.
	 */
	private static final String RAW_MODE = "RAW"; //$NON-NLS-1$
	private static final String FILTERED_MODE = "FILTERED"; //$NON-NLS-1$
	private static final String ENCODING_ATTR = "ENCODING"; //$NON-NLS-1$
	private static final String HEX_ENCODING = "HEX"; //$NON-NLS-1$
	private static final String ASCII_ENCODING = "ASCII"; //$NON-NLS-1$

	// element used for XFDF import
	private static final String STRING_TAG = "STRING";

	/**
	 * <p>
	 * Constructor for RubberStampAnnotation.
	 * </p>
	 *
	 * @param pageHeight
	 *            a float.
	 */
	public RubberStampAnnotation(float pageHeight) {
		super(pageHeight);

		// Default colour, which setStampText later replaces for text stamps.
		setColor(Color.RED);
		setPrintable(true); // Stamps are printable by default
	}

	/**
	 * <p>
	 * Constructor for RubberStampAnnotation.
	 * </p>
	 *
	 * @param imagePath_
	 *            a {@link java.lang.String} object.
	 * @param source
	 *            a {@link java.io.File} object.
	 * @param bitmap
	 *            a {@link android.graphics.Bitmap} object.
	 * @throws java.io.IOException
	 *             if any.
	 */

	public RubberStampAnnotation(String imagePath_, File source, Bitmap bitmap) throws IOException {
		// Passes a page height of 0 to the base class.
		this(0);

		String[] res;

		// If the resolved array has no path in slot 0, the given path is kept as is and no detail
		// is stored.
		res = ViewUtils.resolveImage(imagePath_, source);

		if (res[0] != null) {
			imagePath = res[0];
			imageDetail = res[1];
		} else {
			imagePath = imagePath_;
			imageDetail = null;
		}

		// The bitmap is kept even when a path is set. drawAppearance prefers the bitmap, while
		// buildAppearanceStream prefers the path.
		this.bitmap = bitmap;
	}

	public RubberStampAnnotation(Bitmap bitmap) {
		this(0);

		this.bitmap = bitmap;
	}

	/**
	 * <p>
	 * Constructor for RubberStampAnnotation.
	 * </p>
	 *
	 * @param stampText
	 *            a {@link java.lang.String} object.
	 * @param color
	 *            a int.
	 */
	public RubberStampAnnotation(String stampText, int color) {
		// Passing true sizes the bounds to fit the given text.
		this(0);

		//set this 'custom' rubber stamp's text and color
		setStampText(stampText, color, true);
	}

	/**
	 * Maps the current stamp name to its display text and colour, accepting either the plain name
	 * or the SB form. For example, "SBDraft" and "Draft" both give "DRAFT" in red. A name matching
	 * none of them is shown as written, in red.
	 */
	private void setStandardStamp(boolean setBounds) {
		String text = null;
		int color = Color.RED;

		String st = getStampName();

		if (PdfUtil.namesEqual(st, "Approved") || PdfUtil.namesEqual(st, SB_APPROVED)) {
			text = STAMP_APPROVED; // Approved
			color = APPROVED_COLOR;
		} else if (PdfUtil.namesEqual(st, "AsIs") || PdfUtil.namesEqual(st, SB_AS_IS)) {
			text = STAMP_AS_IS; // As is
			color = AS_IS_COLOR;
		} else if (PdfUtil.namesEqual(st, "Confidential") || PdfUtil.namesEqual(st, SB_CONFIDENTIAL)) {
			text = STAMP_CONFIDENTIAL; // Confidential
			color = CONFIDENTIAL_COLOR;
		} else if (PdfUtil.namesEqual(st, "Departmental") || PdfUtil.namesEqual(st, SB_DEPARTMENTAL)) {
			text = STAMP_DEPARTMENTAL; // Departmental
			color = DEPARTMENTAL_COLOR;
		} else if (PdfUtil.namesEqual(st, "Draft") || PdfUtil.namesEqual(st, SB_DRAFT)) {
			text = STAMP_DRAFT; // Draft
			color = DRAFT_COLOR;
		} else if (PdfUtil.namesEqual(st, "Experimental") || PdfUtil.namesEqual(st, SB_EXPERIMENTAL)) {
			text = STAMP_EXPERIMENTAL; // Experimental
			color = EXPERIMENTAL_COLOR;
		} else if (PdfUtil.namesEqual(st, "Expired") || PdfUtil.namesEqual(st, SB_EXPIRED)) {
			text = STAMP_EXPIRED; // Expired
			color = EXPIRED_COLOR;
		} else if (PdfUtil.namesEqual(st, "Final") || PdfUtil.namesEqual(st, SB_FINAL)) {
			text = STAMP_FINAL; // Final
			color = FINAL_COLOR;
		} else if (PdfUtil.namesEqual(st, "ForComment") || PdfUtil.namesEqual(st, SB_FOR_COMMENT)) {
			text = STAMP_FOR_COMMENT; // For Comment
			color = FOR_COMMENT_COLOR;
		} else if (PdfUtil.namesEqual(st, "ForPublicRelease") || PdfUtil.namesEqual(st, SB_FOR_PUBLIC_RELEASE)) {
			text = STAMP_FOR_PUBLIC_RELEASE; // For Public Release
			color = FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.namesEqual(st, "NotApproved") || PdfUtil.namesEqual(st, SB_NOT_APPROVED)) {
			text = STAMP_NOT_APPROVED; // Not Approved
			color = NOT_APPROVED_COLOR;
		} else if (PdfUtil.namesEqual(st, "NotForPublicRelease") || PdfUtil.namesEqual(st, SB_NOT_FOR_PUBLIC_RELEASE)) {
			text = STAMP_NOT_FOR_PUBLIC_RELEASE; // Not For Public Release
			color = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.namesEqual(st, "Sold") || PdfUtil.namesEqual(st, SB_SOLD)) {
			text = STAMP_SOLD; // Sold
			color = SOLD_COLOR;
		} else if (PdfUtil.namesEqual(st, "TopSecret") || PdfUtil.namesEqual(st, SB_TOP_SECRET)) {
			text = STAMP_TOP_SECRET; // Top Secret
			color = TOP_SECRET_COLOR;
		} else {
			text = st;
			color = COLOR_RED;
		}

		// Sets both text and colour, and resizes only when setBounds is true.
		this.setStampText(text, color, setBounds);
	}

	/**
	 * Stores the text and colour. When setBounds is true, it measures the text at textSize with
	 * the typeface and passes 1.2 times that width and stampHeight to setBounds from 0,0. For
	 * example, a 100-unit measurement gives 120 by 60.
	 */
	private void setStampText(String text, int color, boolean setBounds) {
		this.text = text;
		this.setColor(color);

		if (setBounds) {
			/* set initial bounds based on stampHeight and text */
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setTextSize(textSize);
			// Layouts later use text width plus 2 * padding, so 100 units of text becomes a
			// 130-unit source drawn into 120 units, a horizontal scale of about 0.92.
			int strWidth = (int) (1.2 * paint.measureText(text));
			setBounds(0, 0, strWidth, stampHeight);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void copyTo(BaseAnnotation copy) {
		// The base class copies shared state first. The cast throws ClassCastException if copy is
		// another annotation type.
		super.copyTo(copy);
		RubberStampAnnotation destAnnot = (RubberStampAnnotation) copy;
		destAnnot.setScale(this.getScale());
	}

	/**
	 * <p>
	 * Getter for the field <code>text</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public String getSubtype() {
		// The same subtype name that fillDict writes.
		return "Stamp";
	}

	/** {@inheritDoc} */
	@Override
	public void drawAppearance(Canvas canvas, boolean forExport) {
		// Only a bitmap stamp ignores the cached drawable and text. Otherwise the drawable and the
		// text are both painted, text on top.
		if (isInvisible())
			return;

		if (bitmap == null) {
			if (drawable != null) {
				try {
					// The drawable is drawn into the annotation rectangle. A PDFException is
					// logged, and the text is still drawn.
					drawable.draw(canvas, this.getRectangle());
				} catch (PDFException pdfe) {
					DebugFlags.logError(pdfe);
				}
			}
			if (text != null) {
				//print text stamps with the same look as onscreen
				drawStampText(canvas, text, getColor());
			}
		} else {
			// Scales bitmap pixels to the rectangle size with no translation, so the image starts
			// at the canvas origin.
			Matrix m = new Matrix();
			m.preScale(getRectangle().width() / bitmap.getWidth(),
					getRectangle().height() / bitmap.getHeight());
			canvas.drawBitmap(bitmap, m, null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Picture getDrawingPicture() {
		// No drawing picture in rubber stamp annotation
		return null;
	}


	/**
	 * Lays the stamp out in an unscaled box, then scales the canvas to the rectangle. For example,
	 * 200 units of text gives a 230 by 60 source, which a 115 by 30 rectangle scales by 0.5 on
	 * each axis.
	 */
	private void drawStampText(Canvas canvas, String text, int color) {
		float destWidth = rectangle.width();
		float destHeight = rectangle.height();
		// An empty rectangle would give zero scale factors, so nothing is drawn.
		if (destWidth <= 0 || destHeight <= 0) {
			return;
		}

		int topColor = color;
		// A light gray shadow that keeps the stamp colour's alpha, so half-transparent green also
		// gets a half-transparent shadow.
		int shadowColor = Color.argb(Color.alpha(color), Color.red(COLOR_GRAY),
				Color.green(COLOR_GRAY),Color.blue(COLOR_GRAY));

		// Saved before any rotation or scaling and restored at the end, so the caller's canvas is
		// unchanged.
		Matrix savedMatrix = canvas.getMatrix();
		if(rotation != 0){
			// The rotated size can come back with negative components, so absolute values are
			// taken before computing the scale.
			TransformResult result = PdfUtil.transform(-rotation, destWidth, destHeight);
			destWidth = Math.abs(result.size.x);
			destHeight = Math.abs(result.size.y);
			canvas.concat(result.matrix);			
		}

		Paint paint = GraphicsUtil.createPaint(4);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);

		//get source text's width
		int sourceWidth = (int)paint.measureText(text) + 2 * padding;
		// The height is fixed at stampHeight whatever the text, while the width follows the
		// measured text.
		int sourceHeight = stampHeight;

		//scale the source stamp size to the destination size
		canvas.scale(destWidth / (float)sourceWidth, 
				destHeight / (float)sourceHeight);

		//draw shadowed text
		paint.setColor(shadowColor);
		// Text starts one padding in from the left edge of the unscaled box.
		float textLeft = padding;
		// Baseline at 11/15 of the height, which is 44 for the default height of 60.
		float textBottom = 11.f * (float)sourceHeight / 15.f; //scale bottom based on height
		// Shadow offset by 3 right and 1 down in unscaled units, so it shrinks or grows with the
		// stamp.
		canvas.drawText(text, (int) textLeft + 3, (int) textBottom + 1, paint);
		//draw top text
		paint.setColor(topColor);
		// Top text reuses the same paint, so the border below also takes the stamp colour.
		canvas.drawText(text, (int) textLeft, (int) textBottom, paint);
		//draw outer rounded stroke
		RectF strokeRect = new RectF(2, 2, sourceWidth - 2,
				sourceHeight - 2);
		// Border inset by 2 units from the box edges, with a 25-unit corner radius before scaling.
		canvas.drawRoundRect(strokeRect, 25, 25, paint);

		//restore matrix when finished drawing stamp
		canvas.setMatrix(savedMatrix);
	}


	public void resetState() {
	}

	/**
	 * <p>
	 * Getter for the field <code>stampName</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getStampName() {
		return stampName;
	}

	/**
	 * <p>
	 * Getter for the field <code>contents</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getContents() {
		return contents;
	}

	/**
	 * <p>
	 * Setter for the field <code>contents</code>.
	 * </p>
	 *
	 * @param contents
	 *            a {@link java.lang.String} object.
	 */
	@Override
	public void setContents(String contents) {
		// Keeps the field and the Contents entry of an existing dict in step. A null value removes
		// the entry, and before a dict exists only the field changes.
		this.contents = contents;

		if (dict != null) {
			if (contents != null)
				dict.put("Contents", new PdfString(contents));
			else
				dict.remove("Contents");
		}
	}

	/**
	 * <p>
	 * Setter for the field <code>stampName</code>.
	 * </p>
	 *
	 * @param stampName
	 *            a {@link java.lang.String} object.
	 */
	@Override
	public void setStampName(String stampName) {
		// Also syncs the Name entry, and a non-null name may replace the text and colour through
		// setStandardStamp.
		this.stampName = stampName;

		if (dict != null) {
			if (stampName != null)
				dict.put("Name", new PdfName(stampName));
			else
				dict.remove("Name");
		}
		// A standard name gives the stamp its text and colour; a new stamp is also sized to them.
		if (stampName != null && bitmap == null && imagePath == null)
			setStandardStamp(getRectangle().isEmpty());
	}

	/**
	 * <p>
	 * Getter for the field <code>rotation</code>.
	 * </p>
	 *
	 * @return a int.
	 */
	@Override
	public int getRotation() {
		return rotation;
	}

	/**
	 * <p>
	 * Setter for the field <code>rotation</code>.
	 * </p>
	 *
	 * @param rotation
	 *            a int.
	 */
	@Override
	public void setRotation(int rotation) {
		// Updates only the field. The Rotate entry in dict is left as it was.
		this.rotation = rotation;
	}

	/** {@inheritDoc} */
	@Override
	protected void loadFromDict(PdfDictionary dict, RenderContext rc, AppearanceResources ar, Destinations destinations, float pageHeight) throws PDFException {
		// Fields are read straight from the dictionary, bypassing setStampName, so loading derives
		// no text or colour. A Name entry that is not a PdfName fails the cast.
		PdfName name;
		if ((name = (PdfName) dict.get("Name")) != null)
			stampName = name.getValue();

		rotation = PdfUtil.toInt(dict.get("Rotate"));
		contents = PdfUtil.getString(dict.get("Contents"));
		
		// Called after the stamp fields are set, so base loading already sees the stamp name,
		// rotation and contents.
		super.loadFromDict(dict, rc, ar, destinations, pageHeight);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultSubject() {
		return "Rubber Stamp"; //$NON-NLS-1$
	}
	
	@Override
	public void buildAppearanceStream(ContentStreamWriter csw, ContentStreamBuilder cs) throws PDFException {
		// Chooses the image path first, then a bitmap, then text. With no text, no content is
		// written.
		if (imagePath == null && bitmap != null) {
			cs.addBitmap(bitmap, csw, (int) getRectangle().width(), (int) getRectangle().height());
		} else if (imagePath != null) {
			cs.addImage(imagePath, imageDetail, csw, (int) getRectangle().width(), (int) getRectangle().height());
		} else if (text != null) {
			// The text stamp laid out as drawStampText does, in Helvetica
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setTextSize(textSize);
			// Uses the same integer-truncated width and padding as drawStampText, so the PDF
			// layout matches the screen. For example, 200 units of text in a 115 by 30 rectangle
			// gives sx 0.5 and sy 0.5.
			float sx = getRectangle().width() / ((int) paint.measureText(text) + 2 * padding);
			float sy = getRectangle().height() / stampHeight;
			Matrix m = new Matrix();
			// preTranslate followed by preScale applies the scale first, so this offset is in
			// rectangle units: 7.5 right and 22 (44 * 0.5) down for the example.
			m.preTranslate(padding * sx, -11.f * stampHeight / 15.f * sy);
			m.preScale(sx, sy);
			csw.drawText(text, getColor(), m, csw.getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, textSize)), textSize);
			PDFPaint border = new PDFPaint();
			border.setStyle(PDFPaint.Style.STROKE);
			border.setStrokeColor(getColor());
			// The 4-unit border width and 2-unit inset match the unscaled layout and are scaled
			// the same way.
			border.setStrokeWidth(4 * sy);
			csw.drawRect(border, 2 * sx, 2 * sy, getRectangle().width() - 4 * sx, getRectangle().height() - 4 * sy);
		}
	}

	@Override
	protected void invalidate() {
		// intentionally does nothing for rubber stamps
	}


	/** {@inheritDoc} */
	@Override
	protected void generateAppearance(AnnotationAppearance ap) {			
		// keep a reference to the generated appearance for drawing
		if (ap != null && ap.getContent() instanceof AppearanceDrawable)
			drawable = (AppearanceDrawable) ap.getContent();
	}

	/**
	 * Only an image path counts, so a stamp built from just a bitmap reports false.
	 */
	public boolean hasImage() {
		if (imagePath != null)
			return true;

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public PdfDictionary buildAppearance(PDFDocument pdfDocument, boolean isPrinting) {
		// After the base class builds the appearance dictionary, it is turned into a drawable so
		// drawAppearance shows what was built. On a PDFException the earlier drawable stays in
		// place.
		PdfDictionary ap = super.buildAppearance(pdfDocument, isPrinting);
		if (ap != null) {
			try {
				drawable = (AppearanceDrawable)AnnotationBuilder.createAppearance(ap, 
						new RenderContext(pdfDocument.getLayerManager()), null, getRectangle()).getContent();
			} catch (PDFException pdfe) {
			}
		}

		return ap;
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException {
		// Only the appearance is serialized here, as a base64 child of the "stamp" element.
		// Without a dict or an AP entry, the element is empty.
		AnnotationStyle root = new AnnotationStyle("stamp");
		
		if (dict != null) {
			PdfObject ap = dict.get("AP");
			if (ap != null) {
				// store the appearance dictionary base 64 encoded
				String encodedAp = Base64.encodeToString(toNode(ap, "AP").toString().getBytes(), Base64.DEFAULT);
				// The base64 text of toNode's XML tree for AP, converted to bytes with the
				// platform default charset.
				AnnotationStyle node = new AnnotationStyle("appearance");
				node.setText(encodedAp);
				root.addChild(node);
			}
		}
		
		return root;
	}

	/**
	 * Reverse of createNode: writes Subtype and Name into dict, then rebuilds AP from the base64
	 * XML. The KEY of "AP" that toNode stored on the root is what attaches the rebuilt dictionary
	 * under AP.
	 */
	protected static void fillDict(AnnotationStyle child, PdfDictionary dict) throws PDFException {

		dict.put("Subtype", new PdfName("Stamp"));		

		String stampName = child.getString("icon");
		if (stampName != null)
			dict.put("Name", new PdfName(stampName));

		AnnotationStyle ele = child.getChild("appearance");
		if (ele != null && ele.getValue() != null) {

			try {
				
				// Decodes with the platform default charset, matching the getBytes call in
				// createNode.
				String xmlAppearanceDict = new String(Base64.decode(ele.getValue(), Base64.DEFAULT));
				
				// Parse xml to PdfObject
				AnnotationStyle root = new AnnotationStyle();
				root.parse(xmlAppearanceDict);			
				applyNode(root, dict);
			} catch (Exception ex) {
				// Any failure while decoding, parsing or rebuilding is rethrown as a PDFException
				// carrying the cause.
				throw new PDFException("Exception in AnnotUtil.createAnnot parsing stamp appearance dictionary", ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Rebuilds one XML element into a PDF object and attaches it to compObj: keyed when the parent
	 * is a dictionary, appended when it is an array. A composite under a dictionary with no KEY is
	 * still filled from its children but never attached.
	 */
	private static void applyNode(AnnotationStyle node, PdfCompositeObject compObj) throws PDFException {

		if (PdfUtil.isEmpty(node.getName()))
			return;

		// A null result for an unrecognized tag falls into the scalar branch below.
		PdfObject obj = createObject(node);
		String key = node.getString("KEY"); //$NON-NLS-1$
		if (obj instanceof PdfCompositeObject) {

			if (obj instanceof PdfStream) {

				// Streams are attached as indirect objects, while other composites are attached
				// directly.
				if (compObj instanceof PdfDictionary && !PdfUtil.isEmpty(key)) {
					((PdfDictionary)compObj).putIndirect(key, obj);
				} else if (compObj instanceof PdfArray) {
					((PdfArray)compObj).addIndirect(obj);
				}

			} else {

				if (compObj instanceof PdfDictionary && !PdfUtil.isEmpty(key)) {
					((PdfDictionary)compObj).put(key, obj);
				} else if (compObj instanceof PdfArray) {
					((PdfArray)compObj).add(obj);
				}

			}

			// Children are applied only after obj is attached. DATA children supply stream bytes,
			// and all other children become entries of obj.
			Vector childElements = node.getChildren();
			for (int e = 0; e < childElements.size(); e++) {

				AnnotationStyle child = (AnnotationStyle)childElements.get(e);
				if (!DATA_TAG.equalsIgnoreCase(child.getName())) {
					applyNode(child, (PdfCompositeObject)obj);
				} else {
					applyData((PdfStream)obj, child);
				}
			}
		} else {

			if (compObj instanceof PdfArray) {
				((PdfArray)compObj).add(obj);
			} else if (compObj instanceof PdfDictionary && !PdfUtil.isEmpty(key)) {
				((PdfDictionary)compObj).put(key, obj);
			}
		}
	}

	/**
	 * Writes a PDF object as the element tree that applyNode reads back: DICT, STREAM (its
	 * decoded data as a RAW HEX DATA child), ARRAY, NAME, INT, FIXED, BOOL, STRING.
	 */
	private static AnnotationStyle toNode(PdfObject obj, String key) throws PDFException {
		// Resolves indirect references first, so the XML holds copies of the referenced objects,
		// not references.
		AnnotationStyle node;
		obj = obj.resolve();
		if (obj instanceof PdfDictionary) {
			node = new AnnotationStyle(obj instanceof PdfStream ? STREAM_TAG : DICT_TAG);
			for (java.util.Enumeration<String> e = ((PdfDictionary) obj).keys(); e.hasMoreElements();) {
				String k = e.nextElement();
				// Length, Filter and DecodeParms describe the encoded stream, while its bytes are
				// written decoded, so those keys are dropped.
				if (!(obj instanceof PdfStream) || !(k.equals("Length") || k.equals("Filter") || k.equals("DecodeParms"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					node.addChild(toNode(((PdfDictionary) obj).get(k), k));
			}
			if (obj instanceof PdfStream) {
				StringBuilder hex = new StringBuilder();
				for (byte b : ((PdfStream) obj).getBytes())
					hex.append(String.format("%02X", b & 0xFF)); //$NON-NLS-1$
				AnnotationStyle data = new AnnotationStyle(DATA_TAG);
				data.setAttribute(MODE_ATTR, RAW_MODE);
				data.setAttribute(ENCODING_ATTR, HEX_ENCODING);
				data.setText(hex.toString());
				node.addChild(data);
			}
		} else if (obj instanceof PdfArray) {
			node = new AnnotationStyle(ARRAY_TAG);
			for (int i = 0; i < ((PdfArray) obj).size(); i++)
				node.addChild(toNode(((PdfArray) obj).get(i), null));
		} else if (obj instanceof PdfString) {
			// The string goes in a NAME attribute, which is the attribute createObject's STRING
			// branch reads.
			node = new AnnotationStyle(STRING_TAG);
			node.setAttribute("NAME", obj.stringValue()); //$NON-NLS-1$
		} else {
			// Any scalar that is not a name, integer or boolean is written as FIXED. Numbers are
			// formatted with NUMBER_FORMAT, and everything else with stringValue.
			node = new AnnotationStyle(obj instanceof PdfName ? NAME_TAG : obj instanceof PdfInteger ? INT_TAG : obj instanceof PdfBoolean ? BOOL_TAG : FIXED_TAG);
			node.setAttribute(VAL_ATTR, obj instanceof PdfNumber ? AnnotationBuilder.NUMBER_FORMAT.format(obj.numberValue()) : obj.stringValue());
		}
		// Array elements get a null KEY, so applyNode appends them rather than keying them.
		node.setAttribute("KEY", key); //$NON-NLS-1$
		return node;
	}

	/**
	 * Builds an empty object for DICT, STREAM or ARRAY, or a scalar from the VAL attribute. STRING
	 * is matched with exact case, and any other tag is logged and yields null.
	 */
	private static PdfObject createObject(AnnotationStyle node) {

		if (DICT_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfDictionary();
		} else if (STREAM_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfStream();
		} else if (ARRAY_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfArray();
		} else if (NAME_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfName(node.getString(VAL_ATTR));
		} else if (INT_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfInteger(node.getInt(VAL_ATTR));
		} else if (FIXED_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfNumber(node.getFloat(VAL_ATTR));
		} else if (BOOL_TAG.equalsIgnoreCase(node.getName())) {
			return new PdfBoolean(node.getBoolean(VAL_ATTR, "true", "false", true)); //$NON-NLS-1$ //$NON-NLS-3$
		} else if (STRING_TAG.equals(node.getName())) {
			// just make a pdf string object
			return new PdfString(node.getString("NAME")); //$NON-NLS-1$
		}

		DebugFlags.log("No PDFObject for XFDF element " + node.getName()); //$NON-NLS-1$
		return null;
	}

	/**
	 * Fills a stream from a DATA element in one of two forms: hex of raw bytes, or filtered ASCII
	 * text taken as bytes. An element with no value, or any other mode and encoding, leaves the
	 * stream without data.
	 */
	private static void applyData(PdfStream stm, AnnotationStyle dataEle) throws PDFException {

		if (dataEle.getValue() == null)
			return;

		String modeVal = dataEle.getString(MODE_ATTR);
		String encodingVal = dataEle.getString(ENCODING_ATTR);
		if (RAW_MODE.equals(modeVal) && HEX_ENCODING.equals(encodingVal)) {
			stm.setRawData(hexToBytes(dataEle.getValue()));
		} else if (FILTERED_MODE.equals(modeVal) && ASCII_ENCODING.equals(encodingVal)) {
			stm.setFilteredData(dataEle.getValue().getBytes());
		} else {
			DebugFlags.log("XFDF import DATA element mode=" + modeVal + ", encoding=" + encodingVal + " not supported"); //$NON-NLS-1$ //$NON-NLS-3$
		}
	}

	/**
	 * Removes line breaks, then packs each pair of hex digits into one byte, so the input must
	 * have an even number of digits. For example, "0aFF" gives 0x0A and 0xFF.
	 */
	private static byte[] hexToBytes(String hex) {

		hex = hex.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
		hex = hex.replaceAll("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

}
