/*
 * Builds evaluable PDF functions. An array becomes a composite whose i-th output is the first
 * output of its i-th element. A dictionary is dispatched on FunctionType to a sampled,
 * exponential, stitching or PostScript subclass. After a subclass is built, create fills in the
 * domain and range that PdfFunction.evaluate clips with, so compute always receives clipped
 * inputs. Stitching calls back into this same factory for its sub-functions, so nested functions
 * are built recursively.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Makes PdfFunctions from function dictionaries and streams (types 0, 2, 3 and 4), or from an
 * array of one-output functions whose outputs are joined.
 */
public class FunctionFactory {

	public PdfFunction create(PdfObject obj) throws PDFException {
		if (obj instanceof PdfArray) {
			final PdfArray array = (PdfArray) obj;
			// Each element goes back through create, so an element may itself be an array or any
			// supported type.
			final PdfFunction[] parts = new PdfFunction[array.size()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = create(array.get(i));
			}
			// The composite is returned before Domain and Range are read, so both stay null.
			// evaluate then passes its inputs through unclipped.
			return new PdfFunction() {
				@Override
				protected float[] compute(float[] in) {
					float[] out = new float[parts.length];
					for (int i = 0; i < parts.length; i++) {
						// The whole input is passed to each part, and only that part's first
						// output is kept.
						out[i] = parts[i].evaluate(in, null)[0];
					}
					return out;
				}
			};
		}
		if (!(obj instanceof PdfDictionary)) {
			throw new PDFException("Invalid function."); //$NON-NLS-1$
		}
		PdfDictionary dict = (PdfDictionary) obj;
		PdfFunction f;
		switch (PdfUtil.toInt(dict.getValue("FunctionType"))) { //$NON-NLS-1$
		case 0:
			f = new Sampled((PdfStream) dict);
			break;
		case 2:
			f = new Exponential(dict);
			break;
		case 3:
			f = new Stitching(dict, this);
			break;
		case 4:
			// Each byte of the program becomes one char, so the tokenizer sees the raw bytes.
			f = new PostScriptFunction(new String(((PdfStream) dict).getData(), java.nio.charset.StandardCharsets.ISO_8859_1));
			break;
		default:
			throw new PDFException("Unsupported function type."); //$NON-NLS-1$
		}
		// Domain defaults to [0 1]. A missing Range leaves range null, and evaluate then does not
		// clip the outputs.
		f.domain = floats(dict, "Domain", new float[] { 0, 1 }); //$NON-NLS-1$
		f.range = floats(dict, "Range", null); //$NON-NLS-1$
		return f;
	}

	/**
	 * Returns dflt itself when the key is absent or not an array, so a caller may end up sharing
	 * the default array.
	 */
	static float[] floats(PdfDictionary dict, String key, float[] dflt) throws PDFException {
		PdfObject o = dict.getValue(key);
		return o instanceof PdfArray ? GraphicsUtil.toFloatArray((PdfArray) o) : dflt;
	}

	/** Type 2: C0 + x^N * (C1 - C0). */
	private static class Exponential extends PdfFunction {
		private final float[] c0, c1;
		private final float n;

		Exponential(PdfDictionary d) throws PDFException {
			// With the defaults C0 [0], C1 [1] and N 1 the function is the identity, so x 0.25
			// gives 0.25.
			c0 = floats(d, "C0", new float[] { 0 }); //$NON-NLS-1$
			c1 = floats(d, "C1", new float[] { 1 }); //$NON-NLS-1$
			n = PdfUtil.toFloat(d.getValue("N")); //$NON-NLS-1$
		}

		@Override
		protected float[] compute(float[] in) {
			// The output count comes from C0. For example, C0 [0 0 0], C1 [1 0.5 0], N 2 and x 0.5
			// give xn 0.25 and outputs [0.25 0.125 0].
			float xn = (float) Math.pow(in[0], n);
			float[] out = new float[c0.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = c0[i] + xn * (c1[i] - c0[i]);
			}
			return out;
		}
	}

	/** Type 3: one of k functions by the Bounds, the input mapped by Encode. */
	private static class Stitching extends PdfFunction {
		private final PdfFunction[] functions;
		private final float[] bounds, encode;

		Stitching(PdfDictionary d, FunctionFactory factory) throws PDFException {
			PdfArray fs = (PdfArray) d.getValue("Functions"); //$NON-NLS-1$
			functions = new PdfFunction[fs.size()];
			for (int i = 0; i < functions.length; i++) {
				functions[i] = factory.create(fs.get(i));
			}
			// An empty Bounds leaves one sub-function covering the whole domain.
			bounds = floats(d, "Bounds", new float[0]); //$NON-NLS-1$
			encode = floats(d, "Encode", null); //$NON-NLS-1$
		}

		@Override
		protected float[] compute(float[] in) {
			float x = in[0];
			int k = 0;
			// Finds the first bound above x, so a value equal to a bound goes to the upper
			// function: with bounds [0.3 0.6], x 0.6 gives k 2.
			while (k < bounds.length && x >= bounds[k]) {
				k++;
			}
			// Sub-domain of function k. With domain [0 1], bounds [0.5], x 0.75 and Encode [0 1 1
			// 0], k is 1, lo 0.5, hi 1, e0 1, e1 0, and the encoded input is 0.5.
			float lo = k == 0 ? domain[0] : bounds[k - 1];
			float hi = k == bounds.length ? domain[1] : bounds[k];
			float e0 = encode != null ? encode[2 * k] : 0;
			float e1 = encode != null ? encode[2 * k + 1] : 1;
			// The sub-function's own evaluate clips again to its own domain and range.
			return functions[k].evaluate(new float[] { interpolate(x, lo, hi, e0, e1) }, null);
		}
	}

	/** Type 0: samples in a table of Size, interpolated linearly in each input. */
	private static class Sampled extends PdfFunction {
		private final int[] size;
		private final int bps;
		private final int outputs;
		/**
		 * Samples are packed most significant bit first, all outputs of one sample together, with
		 * the first input varying fastest.
		 */
		private final byte[] data;
		private float[] encode, decode;

		Sampled(PdfStream s) throws PDFException {
			float[] sz = floats(s, "Size", new float[] { 1 }); //$NON-NLS-1$
			size = new int[sz.length];
			for (int i = 0; i < sz.length; i++) {
				size[i] = (int) sz[i];
			}
			bps = PdfUtil.toInt(s.getValue("BitsPerSample")); //$NON-NLS-1$
			float[] r = floats(s, "Range", new float[] { 0, 1 }); //$NON-NLS-1$
			// One output for each min/max pair in Range.
			outputs = r.length / 2;
			data = s.getData();
			encode = floats(s, "Encode", null); //$NON-NLS-1$
			// Decode defaults to the Range array itself.
			decode = floats(s, "Decode", r); //$NON-NLS-1$
		}

		private float sample(int index, int out) {
			// Bit offset of this sample. With bps 8, three outputs, index 2 and out 1 it is
			// (2*3+1)*8 = 56, which is byte 7.
			long bit = ((long) index * outputs + out) * bps;
			long v = 0;
			for (int b = 0; b < bps; b++, bit++) {
				int byteIndex = (int) (bit >> 3);
				int value = byteIndex < data.length ? data[byteIndex] & 0xff : 0;
				v = (v << 1) | ((value >> (7 - (bit & 7))) & 1);
			}
			// Scales the raw value to 0..1: with bps 8, a raw 255 gives 1.0.
			return v / (float) ((1L << bps) - 1);
		}

		@Override
		protected float[] compute(float[] in) {
			int m = size.length;
			int[] i0 = new int[m];
			float[] t = new float[m];
			for (int d = 0; d < m; d++) {
				float e0 = encode != null ? encode[2 * d] : 0;
				// The default Encode maps the domain onto sample positions 0..size-1.
				float e1 = encode != null ? encode[2 * d + 1] : size[d] - 1;
				float e = Math.max(0, Math.min(size[d] - 1, interpolate(in[d], domain[2 * d], domain[2 * d + 1], e0, e1)));
				// i0 is capped at size-2 so that i0+1 is still a valid neighbour. With size 5 and
				// e 4.0, i0 is 3 and t is 1, so the last sample gets full weight. With size 1, i0
				// and t are both 0.
				i0[d] = Math.min((int) e, Math.max(0, size[d] - 2));
				t[d] = size[d] > 1 ? e - i0[d] : 0;
			}
			float[] out = new float[outputs];
			// Sum over the 2^m corners of the cell around the input.
			for (int corner = 0; corner < (1 << m); corner++) {
				float w = 1;
				int index = 0;
				int stride = 1;
				for (int d = 0; d < m; d++) {
					// Bit d of corner picks the upper neighbour in dimension d. Its weight factor
					// is t, or 1-t for the lower neighbour.
					boolean up = (corner >> d & 1) == 1;
					w *= up ? t[d] : 1 - t[d];
					// Linear index with stride 1 for the first input. The min keeps a size-1
					// dimension on its only sample.
					index += Math.min(i0[d] + (up ? 1 : 0), size[d] - 1) * stride;
					stride *= size[d];
				}
				// Corners with zero weight are skipped, which also avoids reading samples past an
				// edge.
				for (int o = 0; w != 0 && o < outputs; o++) {
					out[o] += w * sample(index, o);
				}
			}
			for (int o = 0; o < outputs; o++) {
				// Maps the interpolated 0..1 value onto the Decode pair of each output.
				out[o] = interpolate(out[o], 0, 1, decode[2 * o], decode[2 * o + 1]);
			}
			return out;
		}
	}
}
