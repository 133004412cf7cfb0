/*
 * Models one run of PDF text as glyph data in its own text space (string, per-character x offsets,
 * widths, ascent, descent, space width) paired with a Matrix that maps that space onto the page.
 * Whenever the data or the matrix is replaced through the constructors, setMatrix or mergeWith,
 * updateCorners maps the text-space box through the matrix and caches the four corners, a baseline
 * segment and the baseline angle. Layout, search and hit-testing read those cached values.
 * mergeRuns joins neighbouring runs into lines, the find methods turn text matches into page-space
 * positions, and subRunIn, charIndexAt and the span methods map selections in both directions.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.geometry.GeometryUtil;
import com.solvalio.android.geometry.LineSegment;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.io.PdfUtil;

import java.util.Vector;

public class TextRun implements Comparable<TextRun> {
	/**
	 * Owned per run except when mergeWith absorbs another run's data; appendChar, append and
	 * extendWidth change it in place without refreshing corners, bounds or angle.
	 */
	private TextRunData run;

	/**
	 * Maps text space to page space. setMatrix stores the caller's object and getMatrix hands it
	 * out, so mutating it elsewhere changes the mapping without recomputing the cached corners.
	 */
	private Matrix matrix;

	/**
	 * Page-space images of the text-space bounds: topLeft and topRight come from RectF.top,
	 * bottomLeft and bottomRight from RectF.bottom.
	 */
	private PointF bottomLeft, topLeft, bottomRight, topRight;

	/**
	 * Page-space image of the text-space baseline (y = 0), from the left to the right edge of the
	 * bounds.
	 */
	private LineSegment bounds;

	/**
	 * Radians from atan2 of the bottom edge; an unrotated run with the identity matrix gets 0.
	 */
	private float angle;
	/**
	 * Fraction of either run's height that must be shared before overlapsVertically reports
	 * overlap.
	 */
	private static final float OVERLAP_THRESHOLD = .75f;
	
	/**
	 * Creates a new horizontal TextRun from the given parameters.
	 * 
	 * @param text
	 *            the text itself
	 * @param stringWidth
	 *            the width of the text
	 * @param endWidth
	 *            the width used for the end bounds of the run
	 * @param charOffsets
	 *            the x position of each character
	 * @param ascent
	 *            the ascent of the font
	 * @param descent
	 *            the descent of the font
	 * @param spaceWidth
	 *            the width of a space character in the font
	 */
	public TextRun(String text, double stringWidth, double endWidth, Vector<Double> charOffsets, float ascent, float descent, float spaceWidth) {
		this(text, stringWidth, endWidth, charOffsets, ascent, descent, spaceWidth, false);
	}
	
	public TextRun(String text, double stringWidth, double endWidth, Vector<Double> charOffsets, float ascent, float descent, float spaceWidth, boolean vertical) {
		run = new TextRunData(text, stringWidth, endWidth, charOffsets, ascent, descent, spaceWidth, vertical);

		// With the identity matrix, page coordinates start out equal to text-space coordinates.
		matrix = new Matrix(); // Identity Matrix
		updateCorners();
	}
	
	/**
	 * Used by subRun, which supplies already rebased data and a translated matrix.
	 */
	private TextRun(TextRunData run, Matrix matrix){
		this.run = run;
		this.matrix = matrix;
		updateCorners();
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
		updateCorners();
	}

	public void appendChar(char c, float nextOffset) {
		run.appendChar(c, nextOffset);
	}

	public void append(TextRun nextRun) {
		run.append(nextRun.run);
	}

	/**
	 * Merges the contents of the given TextRun onto this object.
	 * 
	 * @param nextRun
	 *            the object to copy contents from
	 * @param gap
	 *            the horizontal gap between this run and
	 *            <code>nextRun</code>; it is mapped into this run's text
	 *            space before merging.
	 */
	public void mergeWith(TextRun nextRun, float gap) {
		// The gap was measured in page space, so it is mapped back into this run's text space
		// before being added to widths there. mapVectors drops translation, which a distance must
		// not include.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);

		float[] gapVector = { gap, 0 };
		inverse.mapVectors(gapVector);
		gap = gapVector[0];

		// Shadows the field. It becomes inverse × nextRun.matrix, which takes nextRun's text space
		// to this run's text space, so the merged data shares one coordinate system.
		Matrix matrix = new Matrix(inverse);
		matrix.preConcat(nextRun.matrix);

		TextRunData nextRunData = nextRun.run.transform(matrix);

		run.appendWithGap(gap, nextRunData);
		// Width and text changed, so corners, bounds and angle must be recomputed.
		updateCorners();
	}

	private PointF mapPoint(Matrix matrix, PointF point) {
		float[] v = { point.x, point.y };
		matrix.mapVectors(v);
		return new PointF(v[0], v[1]);
	}

	/**
	 * Only stringWidth grows; endWidth and the cached geometry are left unchanged.
	 */
	public void extendWidth(float f) {
		run.stringWidth += f;
	}

	public float getWidth() {
		return (float) run.stringWidth;
	}

	/**
	 * Returns the index of the first match at or after offset, or -1. searchString is expected to
	 * be quote-normalized by the caller, while text is normalized here.
	 */
	private static int findMatch(String searchString, String text, boolean caseSentsitive, boolean wholeWords, int offset) {
		int i = -1;

		text = normalizeQuotes(text);

		if (searchString == null || text == null)
			return i;
		else if (!caseSentsitive)
			i = text.toLowerCase().indexOf(searchString.toLowerCase(), offset);
		else
			i = text.indexOf(searchString, offset);

		// With wholeWords, a match touching an ASCII letter or digit on either side is rejected
		// and the search resumes one character later. For "cat" in "concat cat", index 3 is
		// preceded by 'n', so the search restarts at 4 and returns 7.
		if (i >= 0 && wholeWords) {
			// Character before the match
			if (i > 0 && isWordChar(text.charAt(i - 1))) {
				return findMatch(searchString, text, caseSentsitive, wholeWords, i + 1);
			}
			// Character after the match
			if ((i + searchString.length()) < text.length() && isWordChar(text.charAt(i + searchString.length()))) {
				return findMatch(searchString, text, caseSentsitive, wholeWords, i + 1);
			}
		}

		return i;
	}

	/**
	 * Only ASCII letters and digits count; accented letters, underscores and other characters act
	 * as word boundaries.
	 */
	private static boolean isWordChar(char c) {
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
			return true;
		else if ('0' <= c && c <= '9')
			return true;
		return false;
	}

	/**
	 * Gives at most 10 characters before the match. A longer window is cut after its first space
	 * so it starts on a whole word: the window "ick brown " becomes "brown ". When 10 or fewer
	 * characters precede the match, all of them are returned untrimmed.
	 */
	private static String contextBefore(String text, int matchIndex) {
		int contextLength = 10;
		if (matchIndex - contextLength <= 0)
			return text.substring(0, matchIndex);

		text = text.substring(matchIndex - contextLength, matchIndex);
		int spaceIndex = text.indexOf(" "); // we don't want "...ith mouse"
		if (spaceIndex >= 0)
			text = text.substring(spaceIndex + 1);

		return text;
	}

	/**
	 * Mirror of contextBefore with a 30-character window cut at its last space, so the tail ends
	 * on a whole word; when fewer than 31 characters follow, the rest of the text is returned
	 * untrimmed.
	 */
	private static String contextAfter(String text, int matchEnd) {
		int contextLength = 30;

		if (matchEnd + contextLength >= text.length())
			return text.substring(matchEnd, text.length());

		text = text.substring(matchEnd, matchEnd + contextLength);
		int spaceIndex = text.lastIndexOf(" ");
		if (spaceIndex >= 0)
			text = text.substring(0, spaceIndex);
		return text;
	}

	/**
	 * Construct a vector of TextPosition instances with the given string at the
	 * list of text runs.
	 * 
	 * @param query
	 *            the string to search inside the text run
	 * @param textRuns
	 *            a vector with the page's text run in it
	 */
	public static Vector<TextPosition> findPositions(String query, Vector<TextRun> textRuns, boolean caseSentive, boolean wholeWords) {
		// Each match becomes a sub-run, so its TextPosition covers only the matched characters and
		// carries a path shape. Null runs are skipped.
		Vector<TextPosition> result = new Vector<TextPosition>();
		if (textRuns == null || textRuns.size() <= 0)
			return result;

		for (int i = 0; i < textRuns.size(); i++) {
			query = normalizeQuotes(query);
			TextRun curTR = textRuns.get(i);
			if (curTR == null)
				continue;
			String textToSearch = curTR.getText();
			int startIndex = findMatch(query, textToSearch, caseSentive, wholeWords, 0);

			while (startIndex >= 0) {
				result.add(curTR.subRun(startIndex, startIndex + query.length()).toTextPosition());
				// Restarting one past the previous start also reports overlapping matches: "aa" in
				// "aaa" is found at 0 and 1.
				startIndex = findMatch(query, textToSearch, caseSentive, wholeWords, startIndex + 1);
			}
		}
		return result;
	}

	public TextRun subRun(int from, int to) {
		TextRunData data = run.subRun(from, to);
		Matrix m = new Matrix(getMatrix());
		// The sub-run's data is rebased so its first character sits at 0. The copied matrix is
		// pre-translated by that character's original offset, so the sub-run maps to the same page
		// spot; the copy keeps this run's matrix untouched.
		m.preTranslate(run.charOffsets.get(from).floatValue(), 0);
		return new TextRun(data, m);
	}

	public static Vector<TextPositionWithContext> findWithContext(String searchString, Vector<TextRun> textRuns, int pageNumber, boolean caseSensitive, boolean wholeWords) {
		Vector<TextPositionWithContext> result = new Vector<TextPositionWithContext>();
		if (textRuns == null || textRuns.size() <= 0)
			return result;
		// Normalized once here because findMatch only normalizes the text side.
		searchString = normalizeQuotes(searchString);
		for (int i = 0; i < textRuns.size(); i++) {
			TextRun curTR = textRuns.get(i);

			if (curTR == null)
				continue;

			String text = curTR.getText();
			int startIndex = findMatch(searchString, text, caseSensitive, wholeWords, 0);
			while (startIndex >= 0) {
				int endIndex = startIndex + searchString.length();
				// The before-context is prefixed with the page, e.g. "(P3) brown " for page 3.
				String ctxBefore = "(P" + pageNumber + ") " + contextBefore(text, startIndex);
				String ctxAfter = contextAfter(text, endIndex);
				String textAtIndex = text.substring(startIndex, endIndex);

				result.add(curTR.subRun(startIndex, endIndex).toContextPosition(pageNumber, ctxBefore, textAtIndex, ctxAfter));
				startIndex = findMatch(searchString, text, caseSensitive, wholeWords, startIndex + 1);
			}
		}

		return result;
	}

	/**
	 * Keeps each non-null run containing at least one match, in input order, without splitting
	 * runs.
	 */
	public static Vector<TextRun> filterContaining(String str, Vector<TextRun> textRuns, boolean caseSensitive, boolean wholeWords) {
		Vector<TextRun> result = new Vector<TextRun>();
		if (textRuns == null || textRuns.size() <= 0)
			return result;

		str = normalizeQuotes(str);

		for (int i = 0; i < textRuns.size(); i++) {
			TextRun curTR = textRuns.get(i);
			if (curTR != null && findMatch(str, curTR.getText(), caseSensitive, wholeWords, 0) > (-1)) {
				result.add(curTR);
			}
		}
		return result;
	}

	/**
	 * Maps curly double quotes to a straight double quote and curly single quotes to an
	 * apostrophe, so typographic and typed quotes match each other; null passes through.
	 */
	private static String normalizeQuotes(String s) {
		
		if (s != null){
			s = s.replaceAll("[“”]", "\"");
			s = s.replaceAll("[‘’]", "'");
		}
		
		return s;
	}

	/**
	 * Walks the runs in list order and merges each into the previous kept run when both share an
	 * angle, overlap vertically and the horizontal gap is small; otherwise it starts a new output
	 * entry. The loop's update step makes currentRun the next lastRun, so after a merge or skip it
	 * must hold the surviving run. Every run is collapsed first, and merged runs are modified in
	 * place.
	 */
	public static Vector<TextRun> mergeRuns(Vector<TextRun> runList, boolean retainVertical) {
		Vector<TextRun> result = new Vector<TextRun>();
		if (runList == null || runList.size() <= 0)
			return result;

		TextRun lastRun = runList.get(0);
		TextRun currentRun;
		result.add(lastRun);
		lastRun.collapseRepeats();
		
		for (int i = 1; i < runList.size(); i++, lastRun = currentRun) {
			currentRun = runList.get(i);
			currentRun.collapseRepeats();
			
			// Runs whose angles differ by 0.05 radians or more are never merged or treated as
			// duplicates.
			if (isSameAngle(lastRun, currentRun)) {
				LineSegment currentRect = currentRun.getBounds(), lastRect = lastRun.getBounds();
	
				// Skip a run with the same text drawn at nearly the same origin
				if (PdfUtil.isSameText(currentRun.getText(), lastRun.getText()) &&

						GeometryUtil.distance(currentRect.getStart(),
						lastRect.getStart()) <= .15 * lastRun.getScaledWidth()) {
					// The duplicate is dropped; lastRun stays the run that later ones compare
					// with.
					currentRun = lastRun;
					continue;
				}

				// If the runs do not overlap vertically, don't merge
				boolean overlapVert = overlapsVertically(currentRun, lastRun);
				if (!overlapVert) {
					result.add(currentRun);
				} else {

					// Only x is compared, the start of the current run against the end of the
					// last. With retainVertical true the sign is kept, so any negative delta
					// passes the width check below. Example: last ends at x = 100, current starts
					// at 104, a scaled space is 3, so 4 ≤ 5.4 and they merge.
					float delta = currentRect.getStart().x - lastRect.getEnd().x;
					if (!retainVertical)
						delta = Math.abs(delta);

					// Merge only when the gap is within 1.8 space widths
					if (delta <= lastRun.getScaledWidth() * 1.8) {
						lastRun.mergeWith(currentRun, delta);
						currentRun = lastRun;
					} else
						result.add(currentRun);
				}
			} else
				result.add(currentRun);
		}

		return result;
	}

	/**
	 * Applied to every run in mergeRuns before its text is compared or merged.
	 */
	private void collapseRepeats() {
		run.collapseRepeats();
	}

	/**
	 * Uses bounds.left and bounds.right at y = 0, so the segment follows the baseline rather than
	 * an edge of the box.
	 */
	private void updateBounds() {
		float[] rf=new float[4];
		run.fillHorizontalBounds(rf);
		matrix.mapPoints(rf);
		PointF p1 = new PointF(rf[0],rf[1]);
		PointF p2 = new PointF(rf[2],rf[3]);			
		bounds = new LineSegment(p1,p2);
	}

	/**
	 * Must run after any change to data or matrix, because getBounds, getCorners, getPath,
	 * getHeight, the angle checks and the position builders all read these cached fields.
	 */
	private void updateCorners() {
		float[] rf=new float[8];
		run.fillBoundsCorners(rf);
		matrix.mapPoints(rf);
		topLeft = new PointF(rf[0],rf[1]);
		topRight = new PointF(rf[2],rf[3]);
		bottomLeft = new PointF(rf[4],rf[5]);
		bottomRight = new PointF(rf[6],rf[7]);		
		// Computed from the bottom edge, so a matrix rotating text by 90° yields about π/2.
		angle = (float) Math.atan2(bottomRight.y - bottomLeft.y, bottomRight.x - bottomLeft.x);
		updateBounds();
	}

	/**
	 * Same shape as the cached corners but spanning endWidth instead of stringWidth; computed on
	 * each call rather than cached.
	 */
	private PointF[] getBoxCorners() {
		float[] rf=new float[8];
		run.fillEndCorners(rf);
		matrix.mapPoints(rf);
		PointF tl = new PointF(rf[0],rf[1]);
		PointF tr = new PointF(rf[2],rf[3]);
		PointF bl = new PointF(rf[4],rf[5]);
		PointF br = new PointF(rf[6],rf[7]);			
		return new PointF[] { tl, tr, bl, br };
	}

	public LineSegment getBounds() {
		return bounds;
	}

	public PointF getOrigin() {
		return bounds.getStart();
	}

	/**
	 * Distance between the left corners, so it stays correct for rotated runs.
	 */
	public float getHeight() {
		return GeometryUtil.distance(bottomLeft, topLeft);
	}



	public PointF[] getCorners() {
		return new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
	}

	/**
	 * Returns a bounding box around the entire run.
	 */
	public Path getPath() {
		Path p = new Path();
		p.moveTo(bottomLeft.x,bottomLeft.y);
		p.lineTo(bottomRight.x,bottomRight.y);
		p.lineTo(topRight.x,topRight.y);
		p.lineTo(topLeft.x,topLeft.y);
		p.close();
		return p;
	}
	
	/**
	 * Traces the endWidth box in the same order as getPath: bottom-left, bottom-right, top-right,
	 * top-left.
	 */
	public Path getFlippedPath(){
		PointF[] p = getBoxCorners();
		Path pp = new Path();
		pp.moveTo(p[2].x,p[2].y);
		pp.lineTo(p[3].x,p[3].y);
		pp.lineTo(p[1].x,p[1].y);
		pp.lineTo(p[0].x,p[0].y);
		pp.close();
		return pp;
	}


	/**
	 * Returns the width of a space at the current scale.
	 */
	public float getScaledWidth() {

		// Both ends are mapped as points, so translation cancels in the distance while scale and
		// rotation remain. A space width of 0.5 under a scale of 12 gives 6.
		float[] v = { 0, 0, run.spaceWidth, 0 };

		matrix.mapPoints(v, v);
		return GeometryUtil.distance(v[0], v[1], v[2], v[3]);
	}

	
	public String getText() {
		return run.text;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Angles under 0.01 radians in magnitude count as unrotated.
	 */
	private boolean isZero(float f) {
		if (Math.abs(f) < .01)
			return true;
		return false;
	}

	/**
	 * Checks whether two TextRuns overlap vertically by at least
	 * OVERLAP_THRESHOLD of the height of either run. Does not compensate for
	 * different angles.
	 * 
	 * @param run1
	 *            One TextRun
	 * @param run2
	 *            The other TextRun
	 */
	static private boolean overlapsVertically(TextRun run1, TextRun run2) {

		// Only the y values of the left corners are used, so no correction is made for rotation.
		float tr1btm = Math.min(run1.bottomLeft.y,run1.topLeft.y);
		float tr1top = Math.max(run1.bottomLeft.y,run1.topLeft.y);

		float tr2btm = Math.min(run2.bottomLeft.y,run2.topLeft.y);
		float tr2top = Math.max(run2.bottomLeft.y,run2.topLeft.y);

		float iMin = Math.max(tr1btm, tr2btm);
		float iMax = Math.min(tr1top, tr2top);

		if (iMin < iMax) {
			// The shared length is divided by each run's signed height topLeft.y − bottomLeft.y.
			// With heights 10 and 12 and a shared span of 8, o1 = 0.8 reaches 0.75 and the runs
			// overlap.
			float o1 = (iMax - iMin) / (run1.topLeft.y - run1.bottomLeft.y);
			float o2 = (iMax - iMin) / (run2.topLeft.y - run2.bottomLeft.y);

			if (Math.max(o1, o2)>=OVERLAP_THRESHOLD) 
				return true;

		}

		return false;
	}

	@Override
	public int compareTo(TextRun other) {
		// Runs at the same angle are sorted by x when they share a line, otherwise by the y of
		// their baseline start.
		if (TextRun.isSameAngle(this, other)) {
			LineSegment tr1Orig = getBounds(), tr2Orig = other.getBounds();
			if (overlapsVertically(this, other)) {
				return Float.compare(tr1Orig.getStart().x, tr2Orig.getStart().x);
			}

			return Float.compare(tr1Orig.getStart().y, tr2Orig.getStart().y);
		}

		// Near-horizontal runs come before rotated ones, then rotated runs sort by ascending
		// angle. This path never returns 0.
		if (isZero(angle) && !isZero(other.angle))
			return -1;
		else if (!isZero(angle) && isZero(other.angle))
			return 1;

		if (angle < other.angle)
			return -1;
		return 1;
	}

	public static boolean isSameAngle(TextRun tr1, TextRun tr2) {
		if (Math.abs(tr1.angle - tr2.angle) < 0.05)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return run.toString();
	}

	public float getAngle() {
		return this.angle;
	}


	public TextPosition toTextPosition() {
		PointF corners[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
		Shape s = makePathShape(topLeft, topRight, bottomLeft, bottomRight);
		return new TextPosition(getText(), s, corners, getAngle());
	}

	/**
	 * Only the text is lowercased, so s must already be lowercase to match; matches may overlap.
	 * Corners come from this run's offsets, so no sub-run is built and the shape is left null.
	 */
	public Vector<TextPosition> findOccurrences(String s, int pageNumber) {
		Vector<TextPosition> result = new Vector<TextPosition>();
		String lower = getText().toLowerCase();
		int idx = lower.indexOf(s);

		while (idx > -1) {
			String substr = getText().substring(idx, idx + s.length());

			// Text indices double as indices into charOffsets, so the two must stay in step, as
			// collapseRepeats and appendWithGap keep them.
			float[] range=run.getSpanValues(idx, idx + s.length());
			matrix.mapPoints(range);
			PointF tl = new PointF(range[0],range[1]);
			PointF tr = new PointF(range[2],range[3]);
			PointF bl = new PointF(range[4],range[5]);
			PointF br = new PointF(range[6],range[7]);
			PointF[] corners = { tl, tr, bl, br };

			result.add(new TextPosition(substr, null, corners, getAngle(), pageNumber));

			idx = lower.indexOf(s, idx + 1);
		}
		return result;
	}

	/**
	 * Same lowercase search as findOccurrences, adding before and after contexts without the page
	 * prefix that findWithContext adds.
	 */
	public Vector<TextPositionWithContext> findContexts(String s, int pageNumber) {
		Vector<TextPositionWithContext> result = new Vector<TextPositionWithContext>();
		String lower = getText().toLowerCase();
		int idx = lower.indexOf(s);

		while (idx > -1) {
			String substr = getText().substring(idx, idx + s.length());

			float[] range=run.getSpanValues(idx, idx + s.length());
			matrix.mapPoints(range);
			PointF tl = new PointF(range[0],range[1]);
			PointF tr = new PointF(range[2],range[3]);
			PointF bl = new PointF(range[4],range[5]);
			PointF br = new PointF(range[6],range[7]);
			PointF[] corners = { tl, tr, bl, br };

			String ctxBefore = contextBefore(getText(), idx);
			String ctxAfter = contextAfter(getText(), idx + s.length());

			result.add(new TextPositionWithContext(pageNumber, ctxBefore, substr, ctxAfter, null, corners, getAngle()));

			idx = lower.indexOf(s, idx + 1);
		}
		return result;
	}

	/**
	 * Maps a page-space rectangle into text space and returns the characters it covers, with their
	 * page-space corners, or null when none are hit.
	 */
	public TextPosition subRunIn(RectF rect) {
		RectF rrect = new RectF(rect);
		Matrix inverseMatrix = new Matrix();
		matrix.invert(inverseMatrix);
		// mapRect stores the axis-aligned bounds of the mapped rectangle, so under rotation the
		// test area grows to enclose it.
		inverseMatrix.mapRect(rrect);

		int[] hitRange =run.hitRange(rrect);
		if (hitRange[0] >= hitRange[1])
			return null;

		String substr = getText().substring(hitRange[0], hitRange[1]);
		
		float[] range=run.getSpanValues(hitRange[0], hitRange[1]);
		matrix.mapPoints(range);
		PointF tl = new PointF(range[0],range[1]);
		PointF tr = new PointF(range[2],range[3]);
		PointF bl = new PointF(range[4],range[5]);
		PointF br = new PointF(range[6],range[7]);
		PointF[] corners = { tl, tr, bl, br };

		return new TextPosition(substr, null, corners, getAngle());
	}

	/**
	 * Like toTextPosition, but passes index as the fifth TextPosition argument.
	 */
	public TextPosition toIndexedPosition(int index) {
		PointF corners[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
		Shape s = makePathShape(topLeft, topRight, bottomLeft, bottomRight);
		return new TextPosition(getText(), s, corners, getAngle(), index);
	}

	private TextPositionWithContext toContextPosition(int pageNumber, String ctxBefore, String textAtIndex, String ctxAfter) {
		PointF corners[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
		Shape s = makePathShape(topLeft, topRight, bottomLeft, bottomRight);
		return new TextPositionWithContext(pageNumber, ctxBefore, textAtIndex, ctxAfter, s, corners, getAngle());
	}

	/**
	 * Builds the box outline from bottom-left through top-left; the PathShape's standard size is
	 * the width and height of the path's axis-aligned bounds.
	 */
	public static Shape makePathShape(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
		Path p = new Path();
		
		p.moveTo(bottomLeft.x,bottomLeft.y);
		p.lineTo(bottomRight.x,bottomRight.y);
		p.lineTo(topRight.x,topRight.y);
		p.lineTo(topLeft.x,topLeft.y);
		p.close();		
		
		RectF rect = new RectF();
		p.computeBounds(rect, false);
		return new PathShape(p, rect.width(), rect.height());
	}

	public int getCharCount() {
		return run.size();
	}

	/**
	 * Maps a page point into text space and asks the data for the character at that spot; see
	 * TextRunData.charIndexAt for the -1 and size() results.
	 */
	public int charIndexAt(PointF point) {
		float[] pt = { point.x, point.y };
		getInverseMatrix().mapPoints(pt);
		return run.charIndexAt(new PointF(pt[0], pt[1]));
	}

	private Matrix getInverseMatrix() {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		return inverse;
	}

	/**
	 * Clamped text-space offset, mapped as a point so translation is included, measured from page
	 * point (0,0).
	 */
	public float getOffsetDistance(int index) {
		float[] pt = { run.getOffset(index), 0 };
		matrix.mapPoints(pt);
		return GeometryUtil.distance(0, 0, pt[0], pt[1]);
	}

	public Path getSpanPath(int startIdx, int endIdx) {
		Path p = run.getSpanPath(startIdx, endIdx);
		p.transform(matrix);
		return p;
	}

	/**
	 * Indices are clamped to [0, charCount], and an empty span returns null. The right edge of a
	 * span reaching the end uses stringWidth.
	 */
	public PointF[] getSpanCorners(int startIdx, int endIdx) {
		if (startIdx < 0)
			startIdx = 0;
		if (endIdx > getCharCount())
			endIdx = getCharCount();
		if (startIdx >= endIdx)
			return null;
		float[] range = run.getSpanValues(startIdx, endIdx);
		matrix.mapPoints(range);
		PointF tl = new PointF(range[0],range[1]);
		PointF tr = new PointF(range[2],range[3]);
		PointF bl = new PointF(range[4],range[5]);
		PointF br = new PointF(range[6],range[7]);
		return new PointF[] { tl, tr, bl, br };
	}

	/**
	 * Same as getSpanCorners except the last edge uses endWidth.
	 */
	public PointF[] getEndSpanCorners(int startIdx, int endIdx) {
		if (startIdx < 0)
			startIdx = 0;
		if (endIdx > getCharCount())
			endIdx = getCharCount();
		if (startIdx >= endIdx)
			return null;
		float[] range = run.getEndSpanValues(startIdx, endIdx);
		matrix.mapPoints(range);
		PointF tl = new PointF(range[0],range[1]);
		PointF tr = new PointF(range[2],range[3]);
		PointF bl = new PointF(range[4],range[5]);
		PointF br = new PointF(range[6],range[7]);
		return new PointF[] { tl, tr, bl, br };
	}

	public String substring(int startIdx, int endIdx) {
		return run.substring(startIdx, endIdx);
	}

	public int clampIndex(int idx) {
		return run.clampIndex(idx);
	}

	public boolean isEmpty() {
		return run.isEmpty();
	}

	/**
	 * Holds the geometry in text space, where x runs along the baseline starting at 0 and y spans
	 * -descent to |ascent|. Character i of text starts at charOffsets[i].
	 */
	private class TextRunData{
		/**
		 * Each entry is the start position of the character at the same text index; offsets
		 * increase along the run.
		 */
		Vector<Double> charOffsets;
		String text;
		/**
		 * Cached box derived from widths, ascent and descent; mutators that change widths reset
		 * it.
		 */
		RectF bounds;
		/**
		 * stringWidth sets the run's extent for bounds and spans; endWidth only feeds the end-box
		 * helpers.
		 */
		double stringWidth, endWidth;
		float ascent, descent, spaceWidth;
		boolean vertical;

		TextRunData(String text, double stringWidth, double endWidth, Vector<Double> offsets, float ascent, float descent, float spaceWidth, boolean vertical) {
			this.text = text;
			this.stringWidth = stringWidth;
			this.endWidth=endWidth;
			this.ascent = ascent;
			this.descent = descent;
			this.spaceWidth = spaceWidth;

			// The offsets are copied, so later changes to the caller's vector do not affect this
			// run.
			charOffsets=new Vector<Double>(offsets);
			this.vertical=vertical;
			this.bounds=computeBounds();
		}
		
		/**
		 * Horizontal runs span x from 0 to stringWidth and y from -descent to |ascent|. Vertical
		 * runs span y from -stringWidth to stringWidth and x from -(ascent + descent)/2 to
		 * |ascent|.
		 */
		private RectF computeBounds(){
			if (this.vertical) {
				return new RectF(-(ascent + descent)/2,(float)-stringWidth,(float) Math.abs(ascent),(float) stringWidth);
			}
			return new RectF(0,-descent,(float) stringWidth,(float) Math.abs(ascent));
		}

		private RectF computeEndBounds() {
			if (this.vertical) {
				return new RectF(-(ascent + descent)/2,(float)-endWidth,(float) Math.abs(ascent),(float)endWidth);
			}
			return new RectF(0,-descent,(float)endWidth,(float)Math.abs(ascent));
		}
		
		private RectF rectBetween(float left,float right){
			if (this.vertical)
				return new RectF(-(ascent + descent)/2,-left,(float) Math.abs(ascent),right);
			return new RectF(left,-descent,right ,(float) Math.abs(ascent));
		}
		
		void appendChar(char c, float f) {
			// The new character starts where the run currently ends. With width 20 and f = 5 it
			// gets offset 20 and the run becomes 25 wide.
			this.charOffsets.add(new Double(stringWidth));

			stringWidth += f;
			endWidth = stringWidth;
			bounds = computeBounds();
			text += c;
		}

		/**
		 * Shifts each incoming offset by the current width: offsets 0 and 4 appended to a 20-wide
		 * run become 20 and 24.
		 */
		void append(TextRunData nextRunData) {
			for (int i = 0; i < nextRunData.charOffsets.size(); i++) {
				float nf = nextRunData.charOffsets.get(i).floatValue();
				charOffsets.add(new Double(nf + stringWidth));
			}
			endWidth = stringWidth + nextRunData.endWidth;
			stringWidth = stringWidth + nextRunData.stringWidth;
			bounds = computeBounds();
			text += nextRunData.text;
		}


		/**
		 * Expects nextRunData already transformed into this run's text space, so its offsets are
		 * added unshifted.
		 */
		private void appendWithGap(float gap, TextRunData nextRunData) {
			// The box is rebuilt from the larger of the two runs' absolute ascents and descents,
			// while the ascent and descent fields keep this run's values.
			float descent = Math.max(Math.abs(this.descent),Math.abs(nextRunData.descent));
			float ascent = Math.max(Math.abs(this.ascent),Math.abs(nextRunData.ascent));

			// A gap over 0.3 space widths becomes a real space character whose offset is the old
			// end, so text and offsets stay the same length. With spaceWidth 10, a gap of 4 adds a
			// space and a gap of 2 does not.
			if (gap > spaceWidth * .3) {
				text += ' ';
				charOffsets.add(new Double(stringWidth));
			}
			stringWidth += gap;

			for (Double offset : nextRunData.charOffsets)
				charOffsets.add(new Double(offset.doubleValue()));
			endWidth = (stringWidth + nextRunData.endWidth);
			stringWidth += nextRunData.stringWidth;
			bounds = new RectF(0,-descent,(float)stringWidth,ascent);

			text += nextRunData.text;
		}

		/**
		 * Widths, ascent, descent and space width are mapped as vectors, ignoring translation, and
		 * only the component along their own axis is kept. Offsets are mapped as points, so
		 * translation places them relative to the target run's origin.
		 */
		TextRunData transform(Matrix m){
			// Pairs: width (0–1), ascent (2–3), descent (4–5), space width (6–7), endWidth (8–9);
			// the constructor takes x from 0, 6 and 8 and y from 3 and 5.
			float[]rf = { (float)stringWidth, 0, 0, ascent, 0, this.descent, spaceWidth, 0, (float)endWidth, 0 };
			m.mapVectors(rf);
			Vector<Double> pl=new Vector<Double>();
			for (Double i : charOffsets) {
				float[]fl = {i.floatValue(),0};
				m.mapPoints(fl);
				pl.add(new Double(fl[0]));
			}
			
			return new TextRunData(text,rf[0],rf[8],pl, rf[3], rf[5], rf[6], vertical);
		}
		
		/**
		 * Rebases offsets to the first character of the range. The width runs to the offset of
		 * character to, or to stringWidth when to is the last index or beyond. For offsets 0, 5,
		 * 11, 18 and range 1–3 the new offsets are 0 and 6, and the width is 13.
		 */
		TextRunData subRun(int from, int to) {
			Vector<Double> subOffsets = new Vector<Double>();
			float f = charOffsets.get(from).floatValue();
			subOffsets.add(new Double(0));
			for (int i = from + 1; i < to; i++) {
				float t = charOffsets.get(i).floatValue() - f;
				subOffsets.add(new Double(t));
			}

			float off = (float) (stringWidth - f);
			if (charOffsets.size() >= to + 1)
				off = charOffsets.get(to).floatValue() - f;

			return new TextRunData(text.substring(from, to), off, off, subOffsets, ascent, this.descent, spaceWidth, vertical);
		}

		/**
		 * Removes a character equal to its predecessor when it starts no more than 0.15 space
		 * widths later. With spaceWidth 2, "aa" at offsets 0 and 0.1 collapses to "a". stringWidth
		 * is unchanged.
		 */
		private void collapseRepeats() {

			for (int i=1; i<text.length(); i++){
				char charAtIdx=text.charAt(i);
				char prevCharAtIdx=text.charAt(i-1);	
				if (charAtIdx == prevCharAtIdx){
					// Characters without a matching offset are never removed.
					if (i<charOffsets.size()){
						Double offset=charOffsets.get(i);
						Double prevOffset=charOffsets.get(i-1);
						Double width=new Double(offset.floatValue() - prevOffset.floatValue());
						
						if (width.compareTo(new Double(.15 * spaceWidth)) <= 0) {				
							charOffsets.remove(i);
							text=text.substring(0, i).concat(text.substring(i+1,text.length()));
							// Stepping back rechecks the same index, so a run of three stacked
							// copies collapses to one.
							i--;
						}
					}	
				}
			}

		}

		/**
		 * Fills the baseline ends as (x, y) pairs for mapPoints.
		 */
		private void fillHorizontalBounds(float[] array) {
			array[0]=bounds.left;
			array[1]=0;
			array[2]=bounds.right;
			array[3]=0;
		}

		/**
		 * Order is top-left, top-right, bottom-left, bottom-right, matching what updateCorners
		 * reads back.
		 */
		private void fillBoundsCorners(float[]array) {
			array[0]=bounds.left;
			array[1]=bounds.top;
			array[2]=bounds.right;
			array[3]=bounds.top;
			array[4]=bounds.left;
			array[5]=bounds.bottom;
			array[6]=bounds.right;
			array[7]=bounds.bottom;
		}
		
		private void fillEndCorners(float[]array) {
			RectF r=computeEndBounds();
			array[0]=r.left;
			array[1]=r.top;
			array[2]=r.right;
			array[3]=r.top;
			array[4]=r.left;
			array[5]=r.bottom;
			array[6]=r.right;
			array[7]=r.bottom;
		}

		/**
		 * Eight values in the same corner order as fillBoundsCorners. start must be a valid offset
		 * index; an end at or past the last index uses stringWidth as the right edge.
		 */
		private float[] getSpanValues(int start, int end) {
			float l,r;
			l=charOffsets.get(start).floatValue();
			if (end>=charOffsets.size()) r=(float) stringWidth;
			else r=charOffsets.get(end).floatValue();

			RectF rect=this.rectBetween(l, r);
			
			float [] rf = new float[8];
			
			rf[0]=rect.left;
			rf[1]=rect.top;
			rf[2]=rect.right;
			rf[3]=rect.top;
			rf[4]=rect.left;
			rf[5]=rect.bottom;
			rf[6]=rect.right;
			rf[7]=rect.bottom;

			return rf;
		}

		private float[] getEndSpanValues(int start, int end) {
			float l,r;
			l=charOffsets.get(start).floatValue();
			if (end>=charOffsets.size()) r=(float) endWidth;
			else r=charOffsets.get(end).floatValue();

			RectF rect=this.rectBetween(l, r);
			
			float [] rf = new float[8];
			
			rf[0]=rect.left;
			rf[1]=rect.top;
			rf[2]=rect.right;
			rf[3]=rect.top;
			rf[4]=rect.left;
			rf[5]=rect.bottom;
			rf[6]=rect.right;
			rf[7]=rect.bottom;

			
			return rf;
		}

		
		@Override
		public String toString() {
			return "m_Text=" + text + " ,m_StringWidth=" + stringWidth + " ,m_OrigRect=" + bounds;
		}

		/**
		 * Returns a zero-length range if the rect does not overlap the
		 * TextRunData.
		 */
		private int[] hitRange(RectF rect) {
			// The clip area is narrower than the full box. RectF.intersect overwrites rrect with
			// the overlap, so the character tests below only see the part of the query inside it.
			RectF rrect = getClipRect();
			int[] hitRange = null;
			if (rrect.intersect(rect)) {
				if (vertical)
					hitRange = verticalHitRange(rrect);
				else
					hitRange = horizontalHitRange(rrect);
			}
			else
				hitRange = new int[] { 0, 0 };

			return hitRange;
		}

		private RectF getClipRect() {
			RectF rect = new RectF(bounds);
			if (vertical) {
				float halfWidth = (ascent + descent) / 2f;
				rect.left = -halfWidth;
				rect.right = halfWidth;
			} else {
				// For horizontal runs only the y range from 0 to half of |ascent| is hit-testable.
				rect.top = 0;
				rect.bottom = (float) (Math.abs(ascent) * .5);
			}
			return rect;
		}

		/**
		 * A character is excluded from the start once the rectangle's left edge passes two-thirds
		 * of it, and included at the end once the right edge passes one-third. For offsets 0, 10,
		 * 20 with width 30, a rectangle from 8 to 25 gives start 1, end 3.
		 */
		private int[] horizontalHitRange(RectF rect) {
			int start = 0, end = 0;
			int size = charOffsets.size();

			for (int i = 0; i < size; i++) {
				float left = charOffsets.get(i).floatValue();
				float right = i == size - 1 ? (float) stringWidth : charOffsets.get(i + 1).floatValue();

				float length = right - left;
				if (rect.left > left + (2 * length) / 3.0f)
					start = i + 1;
				if (rect.right > left + (1 * length) / 3.0f)
					end = i + 1;
			}

			return new int[] { start, end };
		}

		/**
		 * Vertical counterpart of horizontalHitRange: offsets are compared negated against the
		 * rectangle's y edges, as the y span of vertical bounds starts at -stringWidth.
		 */
		private int[] verticalHitRange(RectF rect) {
			int start = 0, end = 0;
			int size = charOffsets.size();

			for (int i = 0; i < size; i++) {
				float top = charOffsets.get(i).floatValue();
				float bottom = i == size - 1 ? (float) stringWidth : charOffsets.get(i + 1).floatValue();

				float length = bottom - top;
				// Remember that top > bottom here, so subtract to make
				// top smaller.
				if (rect.top > -top - (1.0f * length) / 3.0f)
					start = i + 1;
				if (rect.bottom > -top)
					end = i + 1;
			}
			return new int[] { start, end };
		}

		public int size() {
			return this.charOffsets.size();
		}

		/**
		 * Works in text space. Points beyond bounds.bottom give size() and points before
		 * bounds.top give -1. Otherwise the result is the last character whose offset is at or
		 * left of x, e.g. offsets 0, 10, 20 and x = 15 give 1; x before the first offset gives -1.
		 */
		public int charIndexAt(PointF point) {
			if (point.y > bounds.bottom)
				return size();
			if (point.y < bounds.top)
				return -1;
			int idx = -1;
			// There is vertical overlap... so now do horizontal intersection.

			for (Double offset : charOffsets) {

				if (point.x >= offset.floatValue())
					idx++;
				else
					return idx;
			}
			// Past every offset, a point beyond the right edge counts as after the run, otherwise
			// as within the last character.
			if (point.x > bounds.right)
				return size();
			return size() - 1;
		}

		/**
		 * Negative indices give 0 and indices past the last offset give the right edge of the box.
		 */
		public float getOffset(int idx) {
			if (idx < 0)
				return 0;
			if (idx >= charOffsets.size()) {
				return bounds.right;
			}
			return charOffsets.get(idx).floatValue();
		}

		/**
		 * Clamps like getSpanCorners but returns an empty Path instead of null for an empty span.
		 */
		public Path getSpanPath(int startIdx, int endIdx) {
			if (startIdx < 0)
				startIdx = 0;
			if (endIdx > size())
				endIdx = size();
			Path sp = new Path();
			if (startIdx >= endIdx)
				return sp;

			float[] rf = getSpanValues(startIdx, endIdx);
			sp.moveTo(rf[4], rf[5]);
			sp.lineTo(rf[6], rf[7]);
			sp.lineTo(rf[2], rf[3]);
			sp.lineTo(rf[0], rf[1]);
			sp.close();
			return sp;
		}

		/**
		 * Clamps both ends to the text and returns "" when the range is empty, instead of
		 * throwing.
		 */
		public String substring(int startIdx, int endIdx) {
			if (startIdx < 0)
				startIdx = 0;
			if (endIdx > this.text.length()) 
				endIdx = this.text.length();
			if (startIdx >= endIdx)
				return "";
			if (endIdx - startIdx >= text.length())
				return text;
			return text.substring(startIdx, endIdx);
		}

		/**
		 * Clamps to 0 through size() inclusive, so the end position after the last character is
		 * allowed.
		 */
		public int clampIndex(int idx) {
			if (idx < 0)
				return 0;
			if (idx >= this.charOffsets.size())
				return this.charOffsets.size();
			return idx;
		}

		public boolean isEmpty() {
			if (this.text.length() == 0)
				return true;
			return false;
		}
	}

}
