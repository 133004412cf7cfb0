/*
 * Checks text runs built with a fixed layout: search with case and whole-word options, picking
 * characters by point and by range, span outlines, merging neighbouring runs, ordering by
 * position, and vertical bounds. Every run comes from the run helper, so the expected page
 * coordinates below follow from its 10-unit character advance and its flipped baseline matrix.
 */
package com.solvalio.android.pdf.text;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRunTest {

	/** A run of text, each character 10 wide, ascent 8, descent 2, with its baseline at (x, y) in page space (y down). */
	private static TextRun run(String text, float x, float y, boolean vertical) {
		Vector<Double> offsets = new Vector<Double>();
		for (int i = 0; i < text.length(); i++)
			offsets.add(i * 10.0);
		TextRun r = new TextRun(text, text.length() * 10, text.length() * 10, offsets, 8, 2, 10, vertical);
		// Scale (1, -1) then translate maps text point (u, v) to (x + u, y - v), so ascent rises
		// toward smaller page y: a baseline at 200 gives a top of 192 and a bottom of 202.
		Matrix m = new Matrix();
		m.setScale(1, -1);
		m.postTranslate(x, y);
		r.setMatrix(m);
		return r;
	}

	@Test
	public void findPositionsPlacesEachOccurrence() {
		Vector<TextRun> runs = new Vector<TextRun>();
		runs.add(run("the cat and the dog", 100, 200, false));
		// The third argument is case sensitivity and the fourth whole words, as the calls below
		// show; the second "the" starts at index 12, so its box runs from 100 + 120 = 220 to 250.
		Vector<TextPosition> hits = TextRun.findPositions("The", runs, false, true);
		assertEquals(2, hits.size());
		assertEquals(100, hits.get(0).getCorners()[0].x, 0.01);
		assertEquals(220, hits.get(1).getCorners()[0].x, 0.01);
		assertEquals(250, hits.get(1).getCorners()[1].x, 0.01);
		assertEquals("the", hits.get(1).getText());
		// whole words: "he" inside "the" is no hit, case sensitive "The" none
		assertEquals(0, TextRun.findPositions("he", runs, false, true).size());
		assertEquals(0, TextRun.findPositions("The", runs, true, false).size());
		// "and" starts at index 8, so the first corner of its hit stays at 180 even when context
		// is asked for.
		assertEquals(180, TextRun.findWithContext("and", runs, 1, false, false).get(0).getCorners()[0].x, 0.01);
	}

	@Test
	public void charIndexAtAndSubRunPickTheCharacters() {
		TextRun r = run("the cat and the dog", 100, 200, false);
		// x 145 lies 45 past the origin, inside character 4, the "c" of "cat"; a point past the
		// end gives the character count, one past the last index.
		assertEquals(4, r.charIndexAt(new PointF(145, 199)));
		assertEquals(0, r.charIndexAt(new PointF(100, 199)));
		assertEquals(r.getCharCount(), r.charIndexAt(new PointF(400, 199)));
		// The end index is exclusive: characters 4 to 6 span x 140 to 170.
		TextRun cat = r.subRun(4, 7);
		assertEquals("cat", cat.getText());
		assertEquals(140, cat.getOrigin().x, 0.01);
		assertEquals(170, cat.getBounds().getEnd().x, 0.01);
		TextPosition sel = r.subRunIn(new RectF(141, 197, 168, 199));
		assertEquals("cat", sel.getText());
	}

	@Test
	public void spanPathReachesTheRunEndInPageSpace() {
		TextRun r = run("dog", 100, 200, false);
		RectF b = new RectF();
		r.getSpanPath(1, 3).computeBounds(b, true);
		// Characters 1 and 2 of "dog" run from x 110 to 130, and ascent 8 and descent 2 around
		// baseline 200 give y 192 to 202.
		assertEquals(new RectF(110, 192, 130, 202), b);
	}

	@Test
	public void mergeRunsKeepsTextAfterASkippedDuplicate() {
		Vector<TextRun> runs = new Vector<TextRun>();
		runs.add(run("Hello", 0, 100, false));
		runs.add(run("Hello", 0.5f, 100, false)); // drawn twice (fake bold)
		runs.add(run("world", 55, 100, false));
		// The second "Hello" sits half a unit from the first and adds no text; the 5-unit gap
		// before "world" becomes a space.
		Vector<TextRun> merged = TextRun.mergeRuns(runs, false);
		assertEquals(1, merged.size());
		assertEquals("Hello world", merged.get(0).getText());
		// the merged bounds take in the gap: 50 + 5 + 50
		assertEquals(105, merged.get(0).getBounds().getEnd().x, 0.01);
	}

	@Test
	public void runsAtTheSamePlaceCompareEqual() {
		TextRun a = run("ab", 10, 100, false), b = run("cd", 10, 100, false), c = run("ef", 30, 100, false);
		assertEquals(0, a.compareTo(a));
		// Only the position decides: a and b differ in text but share an origin.
		assertEquals(0, a.compareTo(b));
		assertEquals(0, b.compareTo(a));
		assertTrue(a.compareTo(c) < 0 && c.compareTo(a) > 0);
	}

	@Test
	public void verticalRunBoundsRunDown() {
		TextRun r = run("ab", 0, 0, true);
		assertEquals(20, r.getCorners()[0].y, 0.01);
		assertEquals(-20, r.getCorners()[2].y, 0.01);
	}
}
