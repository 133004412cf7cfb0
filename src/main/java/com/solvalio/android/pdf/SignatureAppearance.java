/*
 * Holds the settings read when a signed field is drawn. The class has only getters, so every
 * instance keeps its initial values: no image or gesture, both centred, null left and right texts,
 * compression 0, opacity 1, and every text part visible.
 */
package com.solvalio.android.pdf;

import android.graphics.Bitmap;

import com.solvalio.android.pdfProcess.PDFPath;

/**
 * How a signed field looks: an optional image and hand-drawn gesture, and two text columns, the
 * signer's name on the left and "Digitally signed by", the certificate's distinguished name and the
 * date on the right, each part shown or hidden. Empty texts are generated from the certificate.
 */
public class SignatureAppearance {
	/**
	 * Placement of the image or of the gesture inside the field.
	 */
	public enum Position {
		CENTER, LEFT, RIGHT
	}

	private Bitmap image;
	private Position imagePosition = Position.CENTER;
	private int imageCompression;
	private float imageTransparency = 1f;
	/**
	 * Held as a PDFPath, with a placement of its own that is separate from the image's.
	 */
	private PDFPath customGesture;
	private Position customGesturePosition = Position.CENTER;
	private String textLeft;
	private String textRight;
	/**
	 * Switches for the name, misc, digitally-signed and date parts of the text; all start true.
	 */
	private boolean visibleName = true;
	private boolean visibleMisc = true;
	private boolean visibleDigitallySigned = true;
	private boolean visibleDate = true;
	/**
	 * Switches for the parts of the distinguished name text, one per getter; all start true.
	 */
	private boolean visibleCommonName = true;
	private boolean visibleOrgUnit = true;
	private boolean visibleOrgName = true;
	private boolean visibleLocal = true;
	private boolean visibleState = true;
	private boolean visibleCountry = true;
	private boolean visibleEmail = true;

	public Bitmap getImage() {
		return image;
	}

	public Position getImagePosition() {
		return imagePosition;
	}

	public int getImageCompression() {
		return imageCompression;
	}

	/**
	 * The image's opacity, 0 (invisible) to 1 (opaque).
	 */
	public float getImageTransparency() {
		return imageTransparency;
	}

	public PDFPath getCustomGesturePDF() {
		return customGesture;
	}

	public Position getCustomGesturePosition() {
		return customGesturePosition;
	}

	public String getTextLeft() {
		return textLeft;
	}

	public String getTextRight() {
		return textRight;
	}

	public boolean isVisibleName() {
		return visibleName;
	}

	public boolean isVisibleMisc() {
		return visibleMisc;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}

	public boolean isVisibleDate() {
		return visibleDate;
	}

	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}

	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}

	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	public boolean isVisibleState() {
		return visibleState;
	}

	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	public boolean isVisibleEmail() {
		return visibleEmail;
	}
}
