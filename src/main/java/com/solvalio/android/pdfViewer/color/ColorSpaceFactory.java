/*
 * Resolves a PDF colour space object to a ColorSpace, recursing through resource names and through
 * the base or alternate spaces inside arrays. A name is checked against the device spaces first
 * and only then looked up in the ColorSpace resources. An array dispatches on its first element.
 * Calibrated and ICC spaces map to device spaces, Lab, Indexed and Separation/DeviceN get their
 * own classes, and anything else raises PDFException.
 */
package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Makes ColorSpaces from what cs/CS, images and shadings name: a device space (also by its inline
 * abbreviation), the name of a ColorSpace resource, or a colour space array.
 */
public class ColorSpaceFactory {

	public ColorSpace createColorSpace(PdfObject obj, AppearanceResources resources, RenderContext rc) throws PDFException {
		if (obj instanceof PdfName) {
			String name = ((PdfName) obj).getName();
			if (name.equals("DeviceGray") || name.equals("G")) { //$NON-NLS-1$ //$NON-NLS-2$
				return GrayColorSpace.getInstance();
			} else if (name.equals("DeviceRGB") || name.equals("RGB")) { //$NON-NLS-1$ //$NON-NLS-2$
				return RgbColorSpace.getInstance();
			} else if (name.equals("DeviceCMYK") || name.equals("CMYK")) { //$NON-NLS-1$ //$NON-NLS-2$
				return CmykColorSpace.getInstance();
			} else if (name.equals("Pattern")) { //$NON-NLS-1$
				// The bare Pattern name carries no base space, so an RGB one is assumed for any
				// colour components.
				return new CalibratedColorSpace(RgbColorSpace.getInstance());
			}
			// Without resources, every name that is not a device space fails as missing.
			PdfObject res = resources != null ? resources.getResource("ColorSpace", name) : null; //$NON-NLS-1$
			if (res == null) {
				throw new PDFException("Missing colour space: " + name); //$NON-NLS-1$
			}
			// The resource value is resolved again, so a resource that names another resource is
			// followed.
			return createColorSpace(res, resources, rc);
		}
		if (!(obj instanceof PdfArray) || ((PdfArray) obj).size() == 0) {
			throw new PDFException("Invalid colour space."); //$NON-NLS-1$
		}
		PdfArray a = (PdfArray) obj;
		PdfObject family = a.get(0);
		// A one-element array such as [/DeviceRGB] is treated as the name it holds.
		if (a.size() == 1) {
			return createColorSpace(family, resources, rc);
		} else if (family.isName("CalGray")) { //$NON-NLS-1$
			return new CalibratedColorSpace(GrayColorSpace.getInstance());
		} else if (family.isName("CalRGB")) { //$NON-NLS-1$
			return new CalibratedColorSpace(RgbColorSpace.getInstance());
		} else if (family.isName("Lab")) { //$NON-NLS-1$
			PdfObject white = ((PdfDictionary) a.get(1)).getValue("WhitePoint"); //$NON-NLS-1$
			// When WhitePoint is not an array, a fixed default white point is used.
			return new LabColorSpace(white instanceof PdfArray ? GraphicsUtil.toFloatArray((PdfArray) white) : new float[] { 0.9505f, 1, 1.089f });
		} else if (family.isName("ICCBased")) { //$NON-NLS-1$
			PdfDictionary icc = (PdfDictionary) a.get(1);
			// An Alternate space wins over N, so the component count comes from the alternate.
			if (icc.getValue("Alternate") != null) { //$NON-NLS-1$
				return new CalibratedColorSpace(createColorSpace(icc.getValue("Alternate"), resources, rc)); //$NON-NLS-1$
			}
			int n = PdfUtil.toIntOrDefault(icc.getValue("N"), 3); //$NON-NLS-1$
			// N of 1 gives gray, 4 gives CMYK, and any other value, including a missing N that
			// defaults to 3, gives RGB.
			return new CalibratedColorSpace(n == 1 ? GrayColorSpace.getInstance() : n == 4 ? CmykColorSpace.getInstance() : RgbColorSpace.getInstance());
		} else if (family.isName("Indexed") || family.isName("I")) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject lookup = a.get(3);
			// The lookup table may be a stream or a string; both yield the raw bytes, one byte per
			// base component per entry.
			byte[] table = lookup instanceof PdfStream ? ((PdfStream) lookup).getData() : ((PdfString) lookup).getRawBytes();
			// The array layout is [/Indexed base hival lookup]; e.g. [/Indexed /DeviceRGB 255
			// table] makes 256 RGB entries.
			return new IndexedColorSpace(createColorSpace(a.get(1), resources, rc), PdfUtil.toInt(a.get(2)), table);
		} else if (family.isName("Separation") || family.isName("DeviceN")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Separation always has one tint; DeviceN has one per colorant name in element 1.
			int n = family.isName("DeviceN") ? ((PdfArray) a.get(1)).size() : 1; //$NON-NLS-1$
			// Element 2 is the alternate space and element 3 the tint transform, built by the
			// render context's function factory.
			return new TintColorSpace(n, createColorSpace(a.get(2), resources, rc), rc.getFunctionFactory().create(a.get(3)));
		} else if (family.isName("Pattern")) { //$NON-NLS-1$
			// [/Pattern base] keeps the base space, used for the colour of uncoloured patterns.
			return new CalibratedColorSpace(createColorSpace(a.get(1), resources, rc));
		}
		throw new PDFException("Unsupported colour space: " + family); //$NON-NLS-1$
	}
}
