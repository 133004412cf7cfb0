/*
 * Turns an SMask dictionary into a bitmap whose per-pixel alpha is the mask value. The constructor
 * checks the group and picks alpha or luminosity mode. render draws the group through
 * AppearanceDrawable onto an offscreen canvas, then reduces each pixel to one alpha byte.
 */
package com.solvalio.android.pdf.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PathRenderer;
import com.solvalio.android.pdf.content.RenderTarget;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

/**
 * A soft mask of an ExtGState (SMask): a transparency group whose alpha (S /Alpha) or luminosity
 * (S /Luminosity) gives the opacity of what is painted while the mask is set.
 */
public class SoftMask {

	private final PdfStream group;
	private final boolean luminosity;
	private final RenderContext renderContext;
	private final AppearanceResources resources;

	public SoftMask(PdfDictionary smask, RenderContext renderContext, AppearanceResources resources) throws PDFException {
		// A G entry that is not a stream fails at once with PDFException, so a SoftMask always has
		// a group to draw.
		PdfObject g = smask.getValue("G"); //$NON-NLS-1$
		if (!(g instanceof PdfStream)) {
			throw new PDFException("Soft mask without group XObject."); //$NON-NLS-1$
		}
		PdfObject s = smask.getValue("S"); //$NON-NLS-1$
		this.group = (PdfStream) g;
		// A missing S counts as Luminosity; any other name selects alpha.
		this.luminosity = s == null || s.isName("Luminosity"); //$NON-NLS-1$
		this.renderContext = renderContext;
		this.resources = resources;
	}

	/**
	 * The mask as a bitmap of the device size whose alpha is the mask value: the group drawn
	 * with this device transform over a black backdrop, its luminosity or its alpha.
	 */
	public Bitmap render(Matrix device, int width, int height) throws PDFException {
		// A new ARGB bitmap starts transparent black, so pixels the group does not paint get mask
		// 0 in both modes.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.setMatrix(device);
		new AppearanceDrawable(group, renderContext, resources).draw(new PathRenderer(resources, renderContext, new RenderTarget(c)));
		int[] px = new int[width * height];
		b.getPixels(px, 0, width, 0, 0, width, height);
		// Example in luminosity mode: a pure red pixel with alpha 128 gives (int) 76.5 = 76, then
		// 76 * 128 / 255 = 38 in integer division.
		for (int i = 0; i < px.length; i++) {
			int a = px[i] >>> 24;
			if (luminosity) {
				// Luminosity over the black backdrop: the colour weighted by its own alpha.
				a = (int) (0.30 * Color.red(px[i]) + 0.59 * Color.green(px[i]) + 0.11 * Color.blue(px[i])) * a / 255;
			}
			// Only the alpha is kept; red, green and blue are set to 0.
			px[i] = a << 24;
		}
		b.setPixels(px, 0, width, 0, 0, width, height);
		return b;
	}
}
