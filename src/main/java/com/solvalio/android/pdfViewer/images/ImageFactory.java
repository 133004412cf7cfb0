/*
 * Turns image streams into Bitmaps. createImage works out visibility from the optional content
 * entry, decodes the image, and applies a soft mask when there is one. decode either sends JPEG
 * data to BitmapFactory or unpacks the raw samples bit by bit through sample, maps them through
 * the Decode array and colour space, and produces ARGB pixels. Both paths return mutable bitmaps
 * because applySoftMask writes pixels back into them. Inline images go through the same path.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.GrayColorSpace;
import com.solvalio.android.pdfViewer.color.IndexedColorSpace;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.rendering.MarkedContentState;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Decodes image XObjects and inline images: DCT (JPEG) data through BitmapFactory, raw samples
 * (after the stream filters) through their colour space and Decode array, with a soft mask
 * (SMask) as alpha, and stencil masks (ImageMask) as alpha only. An image that cannot be
 * decoded is not shown.
 */
public class ImageFactory {

	public DecodedImage createImage(PdfStream image, AppearanceResources resources, RenderContext rc) throws PDFException {
		PdfObject oc = image.getValue("OC"); //$NON-NLS-1$
		// An image without an OC dictionary is always visible.
		boolean visible = !(oc instanceof PdfDictionary) || new MarkedContentState((PdfDictionary) oc, rc.getLayerManager()).isVisible();
		boolean mask = PdfUtil.toBooleanOrDefault(image.getValue("ImageMask"), false); //$NON-NLS-1$
		Bitmap bitmap;
		try {
			bitmap = decode(image, resources, rc, mask);
		} catch (PDFException e) {
			// An image that cannot be decoded (such as JPEG 2000) is left out of the page.
			DebugFlags.logError(e);
			// The failed image comes back with a null bitmap and marked invisible.
			return new DecodedImage(null, false, mask);
		}
		PdfObject smask = image.getValue("SMask"); //$NON-NLS-1$
		// Stencil masks ignore SMask. A PDFException while decoding the soft mask is not caught
		// here and reaches the caller.
		if (smask instanceof PdfStream && !mask) {
			// The soft mask is decoded as an ordinary image in its own colour space, which is gray
			// when it names none.
			applySoftMask(bitmap, decode((PdfStream) smask, resources, rc, false));
		}
		return new DecodedImage(bitmap, visible, mask);
	}

	public DecodedImage createInlineImage(PdfStream image, AppearanceResources resources, RenderContext rc) throws PDFException {
		return createImage(image, resources, rc);
	}

	private static boolean isDct(PdfStream image) throws PDFException {
		PdfObject f = image.getValue("Filter"); //$NON-NLS-1$
		if (f instanceof PdfArray && ((PdfArray) f).size() > 0) {
			// Only the last filter in an array is checked, and both the full and the abbreviated
			// DCT names are accepted.
			f = ((PdfArray) f).get(((PdfArray) f).size() - 1);
		}
		return f != null && (f.isName("DCTDecode") || f.isName("DCT")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Bitmap decode(PdfStream image, AppearanceResources resources, RenderContext rc, boolean mask) throws PDFException {
		byte[] data = image.getData();
		if (isDct(image)) {
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (b == null) {
				throw new PDFException("Cannot decode JPEG image."); //$NON-NLS-1$
			}
			// The result is copied to ARGB_8888 when BitmapFactory returns an immutable bitmap,
			// because setPixels needs a mutable one.
			return b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
		}
		int w = PdfUtil.toInt(image.getValue("Width")); //$NON-NLS-1$
		int h = PdfUtil.toInt(image.getValue("Height")); //$NON-NLS-1$
		// A stencil always uses 1 bit per sample and gray, so any ColorSpace entry is ignored.
		int bpc = mask ? 1 : PdfUtil.toIntOrDefault(image.getValue("BitsPerComponent"), 8); //$NON-NLS-1$
		ColorSpace cs = GrayColorSpace.getInstance();
		PdfObject csObj = image.getValue("ColorSpace"); //$NON-NLS-1$
		if (csObj != null && !mask) {
			cs = rc.getColorSpaceFactory().createColorSpace(csObj, resources, rc);
		}
		if (w <= 0 || h <= 0) {
			throw new PDFException("Invalid image size."); //$NON-NLS-1$
		}
		int n = cs.getNumComponents();
		int max = (1 << bpc) - 1;
		float[] decode = new float[2 * n];
		for (int i = 0; i < n; i++) {
			// Default Decode: [0 1] per component, or [0 max] for an indexed space, so the decoded
			// value is the palette index itself. With 8 bits, an indexed sample of 200 stays 200
			// and a gray sample of 128 becomes about 0.502.
			decode[2 * i + 1] = cs instanceof IndexedColorSpace ? max : 1;
		}
		PdfObject d = image.getValue("Decode"); //$NON-NLS-1$
		if (d instanceof PdfArray) {
			// A Decode array replaces the defaults completely.
			decode = GraphicsUtil.toFloatArray((PdfArray) d);
		}
		int rowBits = w * n * bpc;
		// Rows are padded to whole bytes: width 3 with one 1-bit component is 3 bits, which takes
		// 1 byte.
		int rowBytes = (rowBits + 7) / 8;
		int[] pixels = new int[w * h];
		float[] c = new float[n];
		for (int y = 0; y < h; y++) {
			// Every row starts on a byte boundary, whatever bits the previous row left over.
			long bit = (long) y * rowBytes * 8;
			for (int x = 0; x < w; x++) {
				for (int i = 0; i < n; i++, bit += bpc) {
					// Linear map from 0..max onto each Decode pair. With Decode [1 0], a stencil
					// paints where the raw bit is 1.
					c[i] = decode[2 * i] + sample(data, bit, bpc) * (decode[2 * i + 1] - decode[2 * i]) / max;
				}
				// A stencil mask paints where the decoded sample is 0.
				pixels[y * w + x] = mask ? (c[0] < 0.5f ? 0xff000000 : 0) : cs.toColor(c);
			}
		}
		// A bitmap made from a pixel array is immutable, so it is copied to a mutable one.
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}

	private static int sample(byte[] data, long bit, int bpc) {
		int byteIndex = (int) (bit >> 3);
		// Samples beyond the end of the data read as 0, so a short stream decodes as zeros.
		if (byteIndex >= data.length) {
			return 0;
		}
		if (bpc == 8) {
			return data[byteIndex] & 0xff;
		}
		if (bpc == 16) {
			// 16-bit samples are big-endian, and max is then 65535.
			return byteIndex + 1 < data.length ? (data[byteIndex] & 0xff) << 8 | (data[byteIndex + 1] & 0xff) : 0;
		}
		// Samples of 1, 2 or 4 bits never cross a byte. With bpc 2 and bit 12, the byte is 1, the
		// shift is 8-2-4 = 2 and the mask is 3.
		return ((data[byteIndex] & 0xff) >> (8 - bpc - (int) (bit & 7))) & ((1 << bpc) - 1);
	}

	/** Sets the alpha of the image from the gray of the mask, scaled to the image size. */
	private static void applySoftMask(Bitmap image, Bitmap mask) {
		// The mask is scaled with filtering to the image size, so the two may differ in
		// resolution.
		Bitmap m = Bitmap.createScaledBitmap(mask, image.getWidth(), image.getHeight(), true);
		int[] px = new int[image.getWidth() * image.getHeight()];
		int[] alpha = new int[px.length];
		image.getPixels(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		m.getPixels(alpha, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < px.length; i++) {
			// Alpha comes from the low (blue) byte of the mask pixel, which equals the gray level
			// for a gray mask. The image's RGB is kept.
			px[i] = (px[i] & 0xffffff) | ((alpha[i] & 0xff) << 24);
		}
		// Writing the pixels back requires a mutable bitmap, which decode always returns.
		image.setPixels(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
	}
}
