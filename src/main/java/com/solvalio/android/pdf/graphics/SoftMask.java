package com.solvalio.android.pdf.graphics;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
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
		PdfObject g = smask.getValue("G"); //$NON-NLS-1$
		if (!(g instanceof PdfStream)) {
			throw new PDFException("Soft mask without group XObject."); //$NON-NLS-1$
		}
		PdfObject s = smask.getValue("S"); //$NON-NLS-1$
		this.group = (PdfStream) g;
		this.luminosity = s == null || s.isName("Luminosity"); //$NON-NLS-1$
		this.renderContext = renderContext;
		this.resources = resources;
	}

	public PdfStream getGroup() {
		return group;
	}

	public boolean isLuminosity() {
		return luminosity;
	}

	public RenderContext getRenderContext() {
		return renderContext;
	}

	public AppearanceResources getResources() {
		return resources;
	}
}
