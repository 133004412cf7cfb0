/*
 * Turns an Android Bitmap into a PDF image XObject and registers it in a page's resources, keeping
 * the name the page assigns so content can draw it later. The constructor builds the image
 * dictionary through imageStream. It then fills the stream either with JPEG bytes under the
 * DCTDecode filter or with raw 8-bit RGB samples plus an optional grayscale soft mask. Last, it
 * calls page.addResource.
 */
package com.solvalio.android.pdfProcess.content;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * An XObject registered in a page's resources, drawn by ContentStreamWriter.drawXObject under its
 * resource name.
 */
public class XObjectResource {
	/**
	 * The resource name returned by PDFPage.addResource for the "Im" prefix; it is set only after
	 * the stream is complete.
	 */
	public String name;

	/**
	 * Adds the bitmap to the page resources as an image XObject: JPEG of the given quality (1..100),
	 * or with quality 0 lossless RGB with its alpha as a soft mask.
	 */
	public XObjectResource(PDFPage page, Bitmap bitmap, int quality) throws PDFException {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		PdfStream image = imageStream(w, h, "DeviceRGB"); //$NON-NLS-1$
		// Any positive quality takes the JPEG path; 0 or below takes the lossless branch.
		if (quality > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			image.writeBytesWithFilter(out.toByteArray(), "DCTDecode"); //$NON-NLS-1$
		} else {
			// ARGB ints packed row by row with stride w, so pixel (x, y) sits at y * w + x.
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// Three bytes per pixel, R, G, B in order, as DeviceRGB with 8 bits per component
			// reads them; a 2x2 bitmap gives 12 bytes.
			byte[] rgb = new byte[pixels.length * 3];
			byte[] alpha = new byte[pixels.length];
			boolean opaque = true;
			for (int i = 0; i < pixels.length; i++) {
				rgb[i * 3] = (byte) Color.red(pixels[i]);
				rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
				rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
				alpha[i] = (byte) Color.alpha(pixels[i]);
				// The compare uses (byte) 255 because the stored alpha byte is signed; a single
				// pixel below 255 makes the image need a mask.
				opaque &= alpha[i] == (byte) 255;
			}
			image.setData(rgb);
			// Fully opaque bitmaps skip the mask, so no extra stream is written.
			if (!opaque) {
				PdfStream mask = imageStream(w, h, "DeviceGray"); //$NON-NLS-1$
				mask.setData(alpha);
				image.putIndirect("SMask", mask); //$NON-NLS-1$
			}
		}
		name = page.addResource("XObject", "Im", image); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static PdfStream imageStream(int w, int h, String colorSpace) {
		PdfStream s = new PdfStream();
		s.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		s.put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		s.put("Width", new PdfInteger(w)); //$NON-NLS-1$
		s.put("Height", new PdfInteger(h)); //$NON-NLS-1$
		s.put("ColorSpace", new PdfName(colorSpace)); //$NON-NLS-1$
		s.put("BitsPerComponent", new PdfInteger(8)); //$NON-NLS-1$
		return s;
	}
}
