/*
 * Models a line annotation whose two endpoints live in view coordinates with y growing downward,
 * and mirrors them into the PDF dictionary with y flipped against the page height. The dictionary
 * also gets the ending styles (LE), leader length and extension (LL, LLE), caption flag (Cap) and
 * intent (IT). Each geometry change runs buildPath, from which revalidateRectangle takes the
 * padded bounds and, for dimension lines, the measurement text. buildPath feeds the recorded
 * Picture and buildPdfPath feeds the appearance stream; both move the line by the leader length,
 * leave a caption gap, add endings and leader lines, and store the moved endpoints in the adjusted
 * fields that later drawing reads. createNode and applyProperties convert between the dictionary
 * and an AnnotationStyle node.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Line;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.TextMeasurer;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.util.GraphicsUtil;

public class LineAnnotation extends ShapeAnnotationBase implements Line {
	/**
	 * Endpoints use view coordinates, where y grows downward. The adjusted values are the
	 * endpoints after the leader shift: buildPath stores page coordinates and buildPdfPath stores
	 * coordinates relative to the rectangle, and whichever ran last wins.
	 */
	private float x1, x2, y1, y2, adjustedX1, adjustedX2, adjustedY1, adjustedY2;
	/**
	 * The sign of leaderLength picks the side the dimension line moves to, and buildLeaderPath
	 * follows that sign when it rotates the leader lines.
	 */
	private float leaderLength = 0f, leaderExtension = 0f;
	private String intent;
	private boolean intentArrow;
	private boolean intentDimension;
	private boolean caption;

	/**
	 * A single measurer is shared by every instance, for each text width measured through the
	 * default font.
	 */
	private static final TextMeasurer measureState;

	private static final Paint textPaint;
	private static final Matrix identityMatrix;

	static {
		measureState = new TextMeasurer();
		textPaint = GraphicsUtil.createPaint(1f);
		identityMatrix = new Matrix();
		identityMatrix.setScale(1f, 1f);
	}

	/**
	 * Passes a page height of 0, so the L entries store -y; for example y1 = 100 is written as
	 * -100.
	 */
	public LineAnnotation(String initialContents, float x1, float y1, float x2, float y2, String annotationIntent) {
		this(initialContents, x1, y1, x2, y2, annotationIntent, 0f);
	}

	/**
	 * The points are written to L before applyIntent runs, and the rectangle is built last, so the
	 * leader values a dimension intent sets are already in place.
	 */
	public LineAnnotation(String initialContents, float x1, float y1, float x2, float y2, String annotationIntent, float pageHeight) {
		super(pageHeight);

		this.initialContents = initialContents;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		syncLinePoints();

		// This also writes IT and, for dimension lines, the leader entries and the measure
		// dictionary.
		applyIntent(annotationIntent);

		// Builds the path once here to set the bounds and the adjusted endpoints before any
		// drawing.
		revalidateRectangle();
	}

	/**
	 * The target is cast to LineAnnotation, so passing any other annotation type throws
	 * ClassCastException. The ending styles go through the index setters, which also rewrite the
	 * target's LE array.
	 */
	@Override
	public void copyTo(BaseAnnotation ann) {
		super.copyTo(ann);

		LineAnnotation lAnn = (LineAnnotation) ann;
		lAnn.setLineStartIndex(getLineStartStyle());
		lAnn.setLineEndIndex(getLineEndStyle());
		lAnn.setCaption(hasCaption());
	}

	/**
	 * A null intent clears both flags and writes no IT entry. An intent other than the two known
	 * names is still written to IT, but it sets neither flag.
	 */
	private void applyIntent(String annotationIntent) {
		intent = annotationIntent;

		intentArrow = false;
		intentDimension = false;

		if (intent != null) {
			dict.put("IT", new PdfName(intent));

			if (PdfUtil.isEqual(intent, "LineArrow")) {
				intentArrow = true;
			} else if (PdfUtil.isEqual(intent, "LineDimension")) {
				intentDimension = true;

				// Dimension lines start with their line moved 15 units off the two endpoints and
				// leader lines reaching 5 units past it.
				leaderLength = 15f;
				leaderExtension = 5f;
				syncLeaderEntries();
				syncMeasureDictionary();
			}
		}
	}

	@Override
	public String getSubtype() {
		return ("Line");
	}

	@Override
	public float getX1() {
		return x1;
	}

	@Override
	public float getX2() {
		return x2;
	}

	@Override
	public float getY1() {
		return y1;
	}

	@Override
	public float getY2() {
		return y2;
	}

	public float getAdjustedX1() {
		return adjustedX1;
	}

	public float getAdjustedX2() {
		return adjustedX2;
	}

	public float getAdjustedY1() {
		return adjustedY1;
	}

	public float getAdjustedY2() {
		return adjustedY2;
	}

	public float getLeaderLength() {
		return leaderLength;
	}

	public float getLeaderExtension() {
		return leaderExtension;
	}

	/**
	 * Each setter compares floats exactly and does nothing when the value is unchanged, which
	 * skips the path rebuild and the rewrite of the dictionary.
	 */
	@Override
	public void setX1(float xPt) {
		if (xPt != x1) {
			x1 = xPt;
			revalidateRectangle();
			syncLinePoints();
		}
	}

	@Override
	public void setX2(float xPt) {
		if (xPt != x2) {
			x2 = xPt;
			revalidateRectangle();
			syncLinePoints();
		}
	}

	@Override
	public void setY1(float yPt) {
		if (yPt != y1) {
			y1 = yPt;
			revalidateRectangle();
			syncLinePoints();
		}
	}

	@Override
	public void setY2(float yPt) {
		if (yPt != y2) {
			y2 = yPt;
			syncLinePoints();
			revalidateRectangle();
		}
	}

	public void setEndPoint(float xPt, float yPt) {
		if (xPt != x2 || yPt != y2) {
			x2 = xPt;
			y2 = yPt;
			syncLinePoints();
			revalidateRectangle();
		}
	}

	/**
	 * One change check covers all four values, so moving both ends rebuilds the path only once.
	 */
	public void setPoints(float x1, float y1, float x2, float y2) {
		if (x1 != this.x1 || y1 != this.y1 || x2 != this.x2 || y2 != this.y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			syncLinePoints();
			revalidateRectangle();
		}
	}

	/**
	 * Rewrites the existing L array in place when it has four or more entries and otherwise
	 * replaces it. Each y is stored as pageHeight - y, so with a page height of 792, y1 = 100 is
	 * written as 692. A PDFException is logged and dropped.
	 */
	private void syncLinePoints() {
		if (dict == null) {
			return;
		}

		try {
			PdfArray a = (PdfArray) dict.get("L");
			if (a == null || a.size() < 4) {
				a = new PdfArray();
				a.add(new PdfNumber(x1));
				a.add(new PdfNumber(pageHeight - y1));
				a.add(new PdfNumber(x2));
				a.add(new PdfNumber(pageHeight - y2));
				dict.put("L", a);
			} else {
				PdfArray da = a;
				da.set(0, new PdfNumber(x1));
				da.set(1, new PdfNumber(pageHeight - y1));
				da.set(2, new PdfNumber(x2));
				da.set(3, new PdfNumber(pageHeight - y2));
			}
		} catch (PDFException e) {
			DebugFlags.logError(e);
		}
	}

	/**
	 * The length is written and the rectangle rebuilt on every call, even when the value is
	 * unchanged. A negative length moves the line to the other side.
	 */
	public void setLeaderLength(float length) {
		leaderLength = length;
		syncLeaderEntries();
		revalidateRectangle();
	}

	private void syncLeaderEntries() {
		if (dict != null && leaderLength != 0f || leaderExtension != 0f) {
			dict.put("LL", new PdfNumber(getLeaderLength()));
			dict.put("LLE", new PdfNumber(getLeaderExtension()));
		}
	}

	@Override
	public int getLineEndStyle() {
		return tailType;
	}

	/**
	 * LE is rebuilt from both current names on each call, so the head and tail entries always
	 * travel together.
	 */
	public void setLineEndIndex(int style) {
		tailType = style;
		revalidateRectangle();

		if (dict != null) {
			PdfArray a = new PdfArray();
			a.add(new PdfName(getLineStartName()));
			a.add(new PdfName(getLineEndName()));
			dict.put("LE", a);
		}
	}

	@Override
	public int getLineStartStyle() {
		return headType;
	}

	public void setLineStartIndex(int style) {
		headType = style;
		revalidateRectangle();

		if (dict != null) {
			PdfArray a = new PdfArray();
			a.add(new PdfName(getLineStartName()));
			a.add(new PdfName(getLineEndName()));
			dict.put("LE", a);
		}
	}

	/**
	 * Matches ending names without regard to case. A name that matches nothing, including null,
	 * falls back to index 0, which the path builders treat as no ending.
	 */
	@Override
	public void setLineEndStyle(String style) {
		int i, len = endingTypeNames.length;
		for (i = 0; i < len; i++) {
			if (endingTypeNames[i].equalsIgnoreCase(style)) {
				setLineEndIndex(i);
				return;
			}
		}

		setLineEndIndex(0);
	}

	@Override
	public void setLineStartStyle(String style) {
		int i, len = endingTypeNames.length;
		for (i = 0; i < len; i++) {
			if (endingTypeNames[i].equalsIgnoreCase(style)) {
				setLineStartIndex(i);
				return;
			}
		}

		setLineStartIndex(0);
	}

	public String getLineEndName() {
		return (endingTypeNames[tailType]);
	}

	public String getLineStartName() {
		return (endingTypeNames[headType]);
	}

	/**
	 * Builds the full outline in page view coordinates: the two line pieces around the caption
	 * gap, the endings, and the leader lines. It also stores the adjusted endpoints and headPath
	 * and tailPath, which getDrawingPicture fills.
	 */
	private Path buildPath() {
		float x1 = this.x1, x2 = this.x2, y1 = this.y1, y2 = this.y2;

		Path p = new Path();

		// If the coordinates are equal, we can just return the empty path
		if (x1 == x2 && y1 == y2) {
			// On this early return the adjusted endpoints and the ending paths keep whatever
			// values they held before.
			return (p);
		}

		// Moves both endpoints at right angles to the line. For a horizontal line running left to
		// right the angle is 0, so x stays the same and y drops by the leader length: with 15, y =
		// 100 becomes 85.
		if (leaderLength != 0) {
			float angle = angleBetween(x1, y1, x2, y2);
			x1 += (float) (leaderLength * Math.sin(angle));
			y1 -= (float) (leaderLength * Math.cos(angle));
			x2 += (float) (leaderLength * Math.sin(angle));
			y2 -= (float) (leaderLength * Math.cos(angle));
		}

		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;

		// The line is split at its middle when a caption is shown, so a gap is left for the text.
		Path p2 = buildTextGapPath(x1, y1, x2, y2);
		p.addPath(p2);

		// The endings are cleared first so that a line with no endings leaves no stale shapes for
		// the fill step.
		headPath = tailPath = null;

		if (tailType != 0 || headType != 0) {
			Path[] ends = buildEndingPaths(headType, tailType, x1, x2, y1, y2);
			headPath = ends[0];
			tailPath = ends[1];

			if (headPath != null) {
				p.addPath(headPath);
			}

			if (tailPath != null) {
				p.addPath(tailPath);
			}
		}

		// Leader lines start at the moved endpoints, and the builder works back toward the
		// original ones from there.
		if (leaderLength != 0f || leaderExtension != 0f) {
			p.addPath(buildLeaderPath(x1, y1, x2, y2, leaderLength, leaderExtension));
		}

		return (p);
	}

	/**
	 * Mirrors buildPath but works relative to the rectangle's left and top and writes into a
	 * PDFPath sized to the rectangle height. The adjusted endpoints it stores are therefore
	 * relative, and buildAppearanceStream relies on that.
	 */
	private PDFPath buildPdfPath() {
		float xi1 = x1, xi2 = x2, yi1 = y1, yi2 = y2;

		float x1 = xi1 - getRectangle().left, x2 = xi2 - getRectangle().left;
		float y1 = yi1 - getRectangle().top, y2 = yi2 - getRectangle().top;

		PDFPath p = new PDFPath(getRectangle().height());

		// If the coordinates are equal, we can just return the empty path
		if (x1 == x2 && y1 == y2) {
			return (p);
		}

		if (leaderLength != 0) {
			float angle = angleBetween(x1, y1, x2, y2);
			x1 += (float) (leaderLength * Math.sin(angle));
			y1 -= (float) (leaderLength * Math.cos(angle));
			x2 += (float) (leaderLength * Math.sin(angle));
			y2 -= (float) (leaderLength * Math.cos(angle));
		}

		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;

		addTextGapPath(x1, y1, x2, y2, p);

		headPath = tailPath = null;

		if (tailType != 0 || headType != 0) {
			addEndingPaths(headType, tailType, x1, x2, y1, y2, p);
		}

		if (leaderLength != 0f || leaderExtension != 0f) {
			// the leader and extension lines as buildPath draws them, one straight contour each
			PathMeasure leader = new PathMeasure(buildLeaderPath(x1, y1, x2, y2, leaderLength, leaderExtension), false);
			float[] start = new float[2], end = new float[2];
			// PathMeasure starts on the first contour and nextContour returns false after the
			// last, so each leader segment is replayed once as a move and a line.
			do {
				leader.getPosTan(0, start, null);
				leader.getPosTan(leader.getLength(), end, null);
				p.moveTo(start[0], start[1]);
				p.lineTo(end[0], end[1]);
			} while (leader.nextContour());
		}

		return (p);
	}

	/**
	 * Expects the adjusted endpoints in page coordinates, as buildPath leaves them; it subtracts
	 * the rectangle origin itself. The text is centred on the line's middle and lifted a third of
	 * the font height off the line.
	 */
	private void drawContents(Canvas canvas) {
		// Measure text
		Font f = FontFactory.getDefaultFont();
		float width = (float) f.measureWidth(this.getContents().toCharArray(), measureState);
		float height = (f.getHeight());
		PointF mid = new PointF(((adjustedX1 + adjustedX2) / 2) - rectangle.left, ((adjustedY1 + adjustedY2) / 2) - rectangle.top);
		PointF p1_2 = new PointF(adjustedX1 - rectangle.left, adjustedY1 - rectangle.top);

		PointF textMidToBaseline = new PointF();

		// Builds a vector of half the text width along the line, pointing toward the start point.
		// A vertical line has no slope, so that case takes the y axis directly.
		if (mid.x != p1_2.x) {
			float slope = (p1_2.y - mid.y) / (p1_2.x - mid.x);
			textMidToBaseline.x = (float) Math.sqrt(Math.pow(width / 2, 2) / (Math.pow(slope, 2) + 1)) * signOf(p1_2.x - mid.x);
			textMidToBaseline.y = (textMidToBaseline.x * slope);
		} else {
			textMidToBaseline.x = 0;
			textMidToBaseline.y = (width / 2) * signOf(p1_2.y - mid.y);
		}

		// The same direction scaled to a third of the font height; it is turned at right angles
		// below so it points away from the line.
		PointF textAboveToBaseline = new PointF();

		if (mid.x != p1_2.x) {
			float slope = (p1_2.y - mid.y) / (p1_2.x - mid.x);
			textAboveToBaseline.x = (float) Math.sqrt(Math.pow(height / 3, 2) / (Math.pow(slope, 2) + 1)) * signOf(p1_2.x - mid.x);
			textAboveToBaseline.y = (textAboveToBaseline.x * slope);
		} else {
			textAboveToBaseline.x = 0;
			textAboveToBaseline.y = (height / 3) * signOf(p1_2.y - mid.y);
		}

		// This angle runs from the start point toward the middle, so the text baseline runs from
		// start to end.
		float angle = angleBetween(p1_2.x, p1_2.y, mid.x, mid.y);
		Matrix rotMat = new Matrix();
		// A rotation of -90 degrees turns the along-line vector into the offset at right angles to
		// the line.
		rotMat.setRotate((float) Math.toDegrees(-Math.PI / 2));
		float[] ptsArr = new float[] { textAboveToBaseline.x, textAboveToBaseline.y };
		rotMat.mapPoints(ptsArr);
		PointF realTextAbove = new PointF(ptsArr[0], ptsArr[1]);

		mid.x += textMidToBaseline.x;
		mid.y += textMidToBaseline.y;

		mid.x += realTextAbove.x;
		mid.y += realTextAbove.y;

		// After this move the origin sits at the start of the text baseline, half the text width
		// back from the middle.
		canvas.translate(mid.x, mid.y);
		canvas.rotate((float) Math.toDegrees(angle));
		// PDF text space has y growing upward, so the y axis is flipped before the font draws into
		// the view canvas.
		canvas.scale(1, -1);

		f.drawText(PdfString.valueOf(f.encode(getContents(), false)), canvas, new GraphicsState(true), new Matrix());

	}

	/**
	 * The gap grows by half the text width plus 2 and then by the border width on each side of the
	 * middle. For example, text 40 wide with a border of 1 gives 22 + 1 = 23 per side, so the gap
	 * is 46 long. With no caption the offset stays zero and the two pieces meet at the middle.
	 */
	private Path buildTextGapPath(float x1, float y1, float x2, float y2) {
		PointF mid = new PointF(((x1 + x2) / 2), ((y1 + y2) / 2));
		PointF textMidToBaseline = new PointF();

		if (caption && getContents() != null) {
			Font f = FontFactory.getDefaultFont();
			// leave a space between line ending to start of text
			float width = (float) (f.measureWidth(this.getContents().toCharArray(), measureState) / 2.0 + 2.0);

			if (x1 != x2) {
				float slope = (y2 - y1) / (x2 - x1);
				textMidToBaseline.x = (float) Math.sqrt(Math.pow(width + getBorderWidth(), 2) / (Math.pow(slope, 2) + 1)) * signOf(x2 - x1);
				textMidToBaseline.y = (textMidToBaseline.x * slope);
			} else {
				textMidToBaseline.x = 0;
				textMidToBaseline.y = (width + getBorderWidth()) * signOf(y2 - y1);
			}
		}

		Path linePath = new Path();
		linePath.moveTo(x1, y1);
		// Two separate subpaths are made, so the gap is left unstroked instead of being bridged.
		linePath.lineTo(mid.x - textMidToBaseline.x, mid.y - textMidToBaseline.y);
		linePath.moveTo(mid.x + textMidToBaseline.x, mid.y + textMidToBaseline.y);
		linePath.lineTo(x2, y2);

		return linePath;
	}

	/**
	 * Same gap computation as buildTextGapPath, but it writes straight into the PDFPath passed in.
	 */
	private void addTextGapPath(float x1, float y1, float x2, float y2, PDFPath path) {
		PointF mid = new PointF(((x1 + x2) / 2), ((y1 + y2) / 2));
		PointF textMidToBaseline = new PointF();

		if (caption && getContents() != null) {
			Font f = FontFactory.getDefaultFont();
			// leave a space between line ending to start of text
			float width = (float) (f.measureWidth(this.getContents().toCharArray(), measureState) / 2.0 + 2.0);

			if (x1 != x2) {
				float slope = (y2 - y1) / (x2 - x1);
				textMidToBaseline.x = (float) Math.sqrt(Math.pow(width + getBorderWidth(), 2) / (Math.pow(slope, 2) + 1)) * signOf(x2 - x1);
				textMidToBaseline.y = (textMidToBaseline.x * slope);
			} else {
				textMidToBaseline.x = 0;
				textMidToBaseline.y = (width + getBorderWidth()) * signOf(y2 - y1);
			}
		}

		path.moveTo(x1, y1);
		path.lineTo(mid.x - textMidToBaseline.x, mid.y - textMidToBaseline.y);
		path.moveTo(mid.x + textMidToBaseline.x, mid.y + textMidToBaseline.y);
		path.lineTo(x2, y2);
	}

	/**
	 * Returns the direction from the first point to the second in radians, in the range 0 to 2π.
	 * For example, a delta of (-1, 1) gives atan(-1) + π = 3π/4. Equal points give 0.
	 */
	private float angleBetween(float x1, float y1, float x2, float y2) {
		float deltaX = x2 - x1;
		float deltaY = y2 - y1;

		float angle = 0;

		if (deltaX == 0f) {
			if (deltaY == 0f) {
				angle = 0; // undefined actually
			} else if (deltaY > 0) {
				angle = (float) (Math.PI / 2);
			} else {
				angle = (float) (3 * Math.PI / 2);
			}
		} else if (deltaY == 0) {
			if (deltaX > 0) {
				angle = 0;
			} else {
				angle = (float) Math.PI;
			}
		} else if (deltaX < 0) {
			// atan only covers -π/2 to π/2, so leftward vectors get π added and vectors pointing
			// up and to the right get 2π added.
			angle = (float) (Math.atan(deltaY / deltaX) + Math.PI);
		} else if (deltaY < 0) {
			angle = (float) (Math.atan(deltaY / deltaX) + 2 * Math.PI);
		} else {
			angle = (float) Math.atan(deltaY / deltaX);
		}

		return angle;
	}

	/**
	 * Returns two segments, one at each end. Each runs from the leader length back toward the
	 * original endpoint to the extension length past the moved line. For a line from left to right
	 * with leader 15 and extension 5, the leader vector (15, 0) turns +90 degrees to (0, 15), back
	 * onto the original y. The extension vector (5, 0) turns -90 degrees to (0, -5), past the
	 * moved line.
	 */
	private Path buildLeaderPath(float x1, float y1, float x2, float y2, float leaderLength, float leaderExtension) {
		PointF leader1to2 = new PointF();
		// sqrt(L² / (slope² + 1)) is the x part of a vector of length L along the line. Its sign
		// comes from the line direction, and y follows from the slope.
		if (x1 != x2) {
			float slope = ((y2 - y1) / (x2 - x1));
			leader1to2.x = (float) Math.sqrt(Math.pow(leaderLength, 2) / (Math.pow(slope, 2) + 1)) * signOf(x2 - x1);
			leader1to2.y = (leader1to2.x * slope);
		} else {
			leader1to2.x = 0;
			leader1to2.y = leaderLength * signOf(y2 - y1) * signOf(this.leaderLength);
		}

		float[] ptArr = { leader1to2.x, leader1to2.y };

		// Turning by the sign of the stored leader length times 90 degrees sends the leader back
		// toward the original endpoints on either side.
		Matrix rotMat = new Matrix();
		rotMat.setRotate((float) Math.toDegrees(signOf(this.leaderLength) * Math.PI / 2));
		rotMat.mapPoints(ptArr);

		PointF leader1to2rotated = new PointF(ptArr[0], ptArr[1]);

		PointF extensionLine = new PointF();
		if (x1 != x2) {
			float slope = (y2 - y1) / (x2 - x1);

			extensionLine.x = (float) Math.sqrt(Math.pow(leaderExtension, 2) / (Math.pow(slope, 2) + 1)) * signOf(x2 - x1);
			extensionLine.y = (extensionLine.x * slope);
		} else {
			extensionLine.x = 0;
			extensionLine.y = leaderExtension * signOf(y2 - y1);
		}

		// With a zero leader length the extension is still turned, using the positive side.
		int leaderSign = signOf(this.leaderLength);

		if (leaderSign == 0) {
			leaderSign = 1;
		}

		ptArr = new float[] { extensionLine.x, extensionLine.y };
		rotMat = new Matrix();
		rotMat.setRotate((float) Math.toDegrees((-Math.PI / 2) * leaderSign));
		rotMat.mapPoints(ptArr);
		PointF extensionLineRot = new PointF(ptArr[0], ptArr[1]);

		Path path = new Path();
		path.moveTo(leader1to2rotated.x + x1, leader1to2rotated.y + y1);
		path.lineTo(extensionLineRot.x + x1, extensionLineRot.y + y1);

		path.moveTo(leader1to2rotated.x + x2, leader1to2rotated.y + y2);
		path.lineTo(extensionLineRot.x + x2, extensionLineRot.y + y2);

		return (path);
	}

	/**
	 * The points move by the same offset. The rectangle is then rebuilt from the path, so it
	 * replaces whatever the base shift produced.
	 */
	@Override
	public void shiftRectangle(float xOffset, float yOffset) {
		super.shiftRectangle(xOffset, yOffset);

		x1 += xOffset;
		x2 += xOffset;
		y1 += yOffset;
		y2 += yOffset;
		revalidateRectangle();
		syncLinePoints();
	}

	/**
	 * The path bounds are padded by twice the border width, rounded up. For example, a border of
	 * 1.5 adds 3 on every side, so the width and height each grow by 6.
	 */
	@Override
	public void revalidateRectangle() {
		Path path = buildPath();
		RectF rect = new RectF();
		path.computeBounds(rect, true);

		int adjustment = (int) Math.ceil(2 * getBorderWidth());
		setBounds((rect.left - adjustment), (rect.top - adjustment), (rect.width() + 2 * adjustment), (rect.height() + 2 * adjustment));

		// Dimension lines refresh their text from the new endpoints each time the geometry
		// changes.
		if (isIntentDimension()) {
			updateMeasurementText();
		}
	}

	/**
	 * The endings and the padding grow with the width, so the rectangle is rebuilt.
	 */
	@Override
	public void setBorderWidth(float width) {
		super.setBorderWidth(width);
		revalidateRectangle();
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public boolean isIntentArrow() {
		return intentArrow;
	}

	@Override
	public boolean isIntentDimension() {
		return intentDimension;
	}

	public boolean hasCaption() {
		return caption;
	}

	public void setCaption(boolean showCaption) {
		caption = showCaption;

		if (dict != null) {
			dict.put("Cap", new PdfBoolean(caption));
		}
	}

	/**
	 * Uses the distance between the unmoved endpoints. For example, (0,0) to (30,40) gives 50,
	 * which is then multiplied by scaleFactor before formatting.
	 */
	private void updateMeasurementText() {
		measuredLength = PointF.length(x2 - x1, y2 - y1);
		setContents(formatMeasure(measuredLength * scaleFactor, getDNumbers()));
	}

	/**
	 * The ending, leader and caption fields are filled from the dictionary before the base class
	 * reads its part. The rectangle is rebuilt afterwards so it reflects all of them.
	 */
	@Override
	protected void readFromDictionary(PdfDictionary rootDict, RenderContext rc, AppearanceResources rs, Destinations dests, float pageHeight) throws PDFException {
		// A missing LE entry, or one that is not an array, leaves the current ending indices as
		// they are.
		PdfObject le = rootDict.get("LE");
		if (le != null && le instanceof PdfArray) {
			int[] codes = readEndingTypes((PdfArray) le);
			headType = codes[0];
			tailType = codes[1];
		}

		leaderLength = PdfUtil.toFloat(rootDict.get("LL"));
		leaderExtension = PdfUtil.toFloat(rootDict.get("LLE"));
		caption = PdfUtil.toBooleanOrDefault(rootDict.get("Cap"), false);

		super.readFromDictionary(rootDict, rc, rs, dests, pageHeight);

		revalidateRectangle();
	}

	/**
	 * Rewrites L against the new height. For example, going from 792 to 612 with y1 = 100 turns
	 * L[1] from 692 into 512.
	 */
	@Override
	public void setPageHeight(float newh) {
		if (newh != pageHeight) {
			super.setPageHeight(newh);

			PdfArray a = new PdfArray();
			a.add(new PdfNumber(getX1()));
			a.add(new PdfNumber(newh - getY1()));
			a.add(new PdfNumber(getX2()));
			a.add(new PdfNumber(newh - getY2()));
			dict.put("L", a);

			// Leader entries are written only when the line has a leader or an extension.
			if (getLeaderLength() != 0f || getLeaderExtension() != 0f) {
				dict.put("LL", new PdfNumber(getLeaderLength()));
				dict.put("LLE", new PdfNumber(getLeaderExtension()));
			}
		}
	}

	@Override
	public String getDefaultSubject() {
		if (isIntentDimension()) {
			return ("Distance");
		} else if (isIntentArrow()) {
			return ("Arrow");
		} else {
			return ("Line");
		}
	}

	/**
	 * Strokes the whole path when a stroke colour is set. With an interior colour it also fills
	 * each ending separately, except index 0 and index 4.
	 */
	@Override
	public void buildAppearanceStream(ContentStreamWriter cs, ContentStreamBuilder cb) {
		PDFPaint pa = createPaint();

		// This call has to come before the fill step, because it sets the adjusted endpoints the
		// endings are placed at.
		PDFPath path = buildPdfPath();
		if (isColorSet()) {
			pa.setStyle(PDFPaint.Style.STROKE);

			cs.writeBytesWithPaint(path.getBytes(), pa);
		}

		if (hasInternalColor()) {
			pa.setFillColor(getInternalColor());
			pa.setStyle(PDFPaint.Style.FILL);

			// the endings sit on the line as buildPdfPath shifted it by the leader length
			float x1 = adjustedX1, x2 = adjustedX2;
			float y1 = adjustedY1, y2 = adjustedY2;

			if (headType != 0 && headType != 4) {
				PDFPath p = new PDFPath(getRectangle().height());
				addEndingPath(headType, x1, x2, y1, y2, p);
				cs.writeBytesWithPaint(p.getBytes(), pa);
			}

			if (tailType != 0 && tailType != 4) {
				PDFPath p = new PDFPath(getRectangle().height());
				addEndingPathAt(tailType, x1, x2, y1, y2, p);
				cs.writeBytesWithPaint(p.getBytes(), pa);
			}
		}
	}

	/**
	 * Recorded once and reused while the field holds the picture.
	 */
	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			// The picture size is the rectangle truncated to whole units. Shifting by the
			// rectangle origin brings page-coordinate paths into it.
			Canvas canvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			canvas.translate(-getRectangle().left, -getRectangle().top);
			Paint pa = getBorderPaint();
			pa.setAntiAlias(true);

			pa.setColor(getColor());
			pa.setStyle(Paint.Style.STROKE);

			// built with or without a stroke color: it also rebuilds the ending paths filled below
			Path path = buildPath();
			if (isColorSet()) {
				canvas.drawPath(path, pa);
			}

			if (hasInternalColor()) {
				pa.setStyle(Paint.Style.FILL);
				pa.setColor(getInternalColor());
				if (headPath != null && headType != 4) {
					canvas.drawPath(headPath, pa);
				}

				if (tailPath != null && tailType != 4) {
					canvas.drawPath(tailPath, pa);
				}
			}
			// the caption sits in the gap left at the middle of the line
			if (caption && getContents() != null) {
				// This undoes the earlier shift, because drawContents subtracts the rectangle
				// origin itself.
				canvas.translate(getRectangle().left, getRectangle().top);
				drawContents(canvas);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	/**
	 * A hit must lie within 50 units of the segment and also inside the annotation rectangle.
	 */
	@Override
	public boolean containsPoint(float x, float y) {
		if (distanceToPoint(x, y) < 50 && getRectangle().contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the distance to the segment, not to the infinite line. Example with the line
	 * (0,0)-(10,0): the point (5,3) projects inside the segment and gets 3, while (-4,3) lies
	 * behind the start and gets 5. A zero-length line gives the distance to its start.
	 */
	public double distanceToPoint(double pointX, double pointY) {
		float lineX1 = getX1();
		float lineY1 = getY1();
		float lineX2 = getX2();
		float lineY2 = getY2();

		float diffX = lineX2 - lineX1;
		float diffY = lineY2 - lineY1;

		double offsetX = pointX - lineX1;
		double offsetY = pointY - lineY1;

		// distance to the nearer end point, or to the line where the point projects inside the segment
		double u = 0;
		// A non-positive dot product means the point lies behind the start, so u stays 0 and the
		// distance is measured to the start point.
		if ((offsetX * diffX + offsetY * diffY) <= 0) {
			u = 0;
		} else {
			// The offset becomes the vector from the point to the end. A non-positive dot product
			// then means the point lies past the end.
			offsetX = diffX - offsetX;
			offsetY = diffY - offsetY;
			double dot = offsetX * diffX + offsetY * diffY;
			if (dot <= 0) {
				u = 0;
			} else {
				// This is the squared length of the offset's projection onto the line. Subtracting
				// it leaves the squared perpendicular distance.
				u = (dot * dot) / ((diffX * diffX) + (diffY * diffY));
			}
		}
		double cu = (offsetX * offsetX + offsetY * offsetY) - u;

		// Float rounding can leave a tiny negative value, which would make the square root NaN.
		if (cu < 0)
			cu = 0;

		double distanceToLine = Math.sqrt(cu);

		return distanceToLine;

	}

	/**
	 * Goes through setPoints, so a zero offset changes nothing and rebuilds nothing.
	 */
	public void shiftLine(float offsetX, float offsetY) {
		float x1 = getX1() + offsetX;
		float x2 = getX2() + offsetX;
		float y1 = getY1() + offsetY;
		float y2 = getY2() + offsetY;

		setPoints(x1, y1, x2, y2);
	}

	@Override
	public void setHasFillColor(boolean show) {
		setInternalColorEnabled(show);
	}

	@Override
	public boolean hasFillColor() {
		return hasInternalColor();
	}

	/**
	 * Needs an L array with four entries in dict. The points are written as they are stored in the
	 * dictionary, with y already flipped, in "x,y" form.
	 */
	@Override
	protected AnnotationStyle createNode() throws PDFException {
		AnnotationStyle s = new AnnotationStyle("line");

		PdfArray a = (PdfArray) dict.get("L");

		s.set("start", (AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(a.get(0))) + "," + AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(a.get(1)))));
		s.set("end", (AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(a.get(2))) + "," + AnnotationBuilder.numberFormat.format(PdfUtil.toDouble(a.get(3)))));

		s.set("head", getLineStartName());

		s.set("tail", getLineEndName());

		// Only the two known intents are written; any other IT value is left out of the node.
		s.set("caption", "no");
		if (caption) {
			s.set("caption", "yes");
		}

		if (isIntentArrow()) {
			s.set("IT", "LineArrow");
		} else if (isIntentDimension()) {
			s.set("IT", "LineDimension");
		}

		return (s);
	}

	/**
	 * Reverses createNode. The points are copied into L without any page-height flip.
	 */
	protected static void applyProperties(AnnotationStyle p, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("Line"));

		PointF ptStart = AnnotationBuilder.parsePoint(p.get("start"));
		PointF ptEnd = AnnotationBuilder.parsePoint(p.get("end"));
		// When either point is missing, the "rect" value is used as L instead.
		if (ptStart == null || ptEnd == null) {
			PdfArray a = AnnotationBuilder.parseRect(p.get("rect"));
			dict.put("L", a);
		} else {
			PdfArray a = new PdfArray();
			a.add(new PdfNumber(ptStart.x));
			a.add(new PdfNumber(ptStart.y));
			a.add(new PdfNumber(ptEnd.x));
			a.add(new PdfNumber(ptEnd.y));
			dict.put("L", a);
		}

		String head = p.get("head");
		String tail = p.get("tail");
		// LE is written only when at least one end is named, and the missing side becomes None.
		if (head != null || tail != null) {
			PdfArray a = new PdfArray();
			if (head != null) {
				a.add(new PdfName(head));
			} else {
				a.add(new PdfName("None"));
			}
			if (tail != null) {
				a.add(new PdfName(tail));
			} else {
				a.add(new PdfName("None"));
			}

			dict.put("LE", a);
		}

		String intent = p.get("IT");
		if (PdfUtil.isEqual(intent, "LineArrow")) {
			dict.put("IT", new PdfName("LineArrow"));
		} else if (PdfUtil.isEqual(intent, "LineDimension")) {
			dict.put("IT", new PdfName("LineDimension"));
		}

		// A caption value that fails to parse is logged and leaves Cap unwritten.
		try {
			boolean caption = p.getBoolean("caption", "yes", "no", false);
			dict.put("Cap", new PdfBoolean(caption));
		} catch (Throwable t) {
			DebugFlags.logError(t);
		}
	}
}
