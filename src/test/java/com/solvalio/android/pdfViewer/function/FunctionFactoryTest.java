/*
 * Checks functions that FunctionFactory builds from parsed PDF dictionaries: a sampled function, a
 * stitching function and a PostScript calculator. Each is evaluated at single inputs through at,
 * which reads the first output.
 */
package com.solvalio.android.pdfViewer.function;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;

public class FunctionFactoryTest {

	static PdfObject parse(String s) throws Exception {
		// The null source means the parsed text may not contain indirect references.
		return ObjectParser.parseObject(new ContentReader(s.getBytes(StandardCharsets.ISO_8859_1)), null);
	}

	static PdfFunction stream(String dict, byte[] data) throws Exception {
		PdfStream s = new PdfStream((PdfDictionary) parse(dict));
		s.setData(data);
		return new FunctionFactory().create(s);
	}

	static float at(PdfFunction f, float x) {
		return f.evaluate(new float[] { x }, null)[0];
	}

	@Test
	public void sampledInterpolatesBetweenSamples() throws Exception {
		// The three 8-bit samples 0, 1 and 0 sit at x = 0, 0.5 and 1. x = 0.25 lies halfway
		// between the first two, giving 0.5.
		PdfFunction f = stream("<< /FunctionType 0 /Domain [0 1] /Range [0 1] /Size [3] /BitsPerSample 8 >>", new byte[] { 0, (byte) 255, 0 });
		assertEquals(0.5f, at(f, 0.25f), 0.01f);
		assertEquals(1f, at(f, 0.5f), 0.01f);
		assertEquals(0f, at(f, 1f), 0.01f);
	}

	@Test
	public void stitchingPicksTheFunctionByBoundsAndEncodes() throws Exception {
		// Bounds 0.5 splits the domain. Encode maps the left half to 0..1 for the linear function
		// and the right half to 1..0 for the squaring one, so 0.75 becomes 0.5, which yields 0.25.
		PdfFunction f = new FunctionFactory().create(parse("<< /FunctionType 3 /Domain [0 1] /Bounds [0.5] /Encode [0 1 1 0]"
				+ " /Functions [<< /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 1 >> << /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 2 >>] >>"));
		assertEquals(0.5f, at(f, 0.25f), 0.001f);
		assertEquals(1f, at(f, 0.5f), 0.001f);
		assertEquals(0.25f, at(f, 0.75f), 0.001f);
		// Outside the Domain the input is clipped to it.
		assertEquals(0f, at(f, -1f), 0.001f);
	}

	@Test
	public void postScriptCalculatorRunsItsProgram() throws Exception {
		// For 0.2, the value is not above 0.5, so 2 mul gives 0.4. dup with 1 exch sub leaves 0.4
		// 0.6, and 2 1 roll swaps them to 0.6 0.4. For 0.75 the result is 1 and 1 - 1 = 0, which
		// the roll swaps to 0 1.
		PdfFunction f = stream("<< /FunctionType 4 /Domain [0 1] /Range [0 1 0 1] >>",
				"{ dup 0.5 gt { pop 1 } { 2 mul } ifelse dup 1 exch sub 2 1 roll }".getBytes(StandardCharsets.ISO_8859_1));
		float[] out = f.evaluate(new float[] { 0.2f }, null);
		assertEquals(0.6f, out[0], 0.001f);
		assertEquals(0.4f, out[1], 0.001f);
		assertEquals(1f, f.evaluate(new float[] { 0.75f }, null)[1], 0.001f);
	}
}
