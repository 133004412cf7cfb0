/*
 * Holds a resolved in-document destination: the target page, a position, a zoom mode and a scale.
 * All are fixed at construction and only read back.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Goes to a page of this document (/S /GoTo), at a position and with a zoom mode taken from the
 * explicit destination [page /XYZ left top zoom], [page /Fit], ...
 */
public class GotoPageAction extends Action
{
	/**
	 * Destination types by zoom mode: 1 and 3 fit the height, 2 fits the page, 4 uses the scale.
	 */
	public static final String[] ZOOM_MODES = {"", "FitV", "Fit", "FitBV", "XYZ", "FitH", "FitBH", "FitR", "FitB"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	private PDFPage page;
	/**
	 * Whole-number coordinates, so any fraction of the destination is gone before the constructor
	 * is called.
	 */
	private int x;
	private int y;
	/**
	 * An index into ZOOM_MODES; e.g. 4 selects "XYZ", the mode in which scale is meant to apply.
	 */
	private int zoomMode;
	private double scale;

	public GotoPageAction(PdfDictionary dict, PDFPage page, int x, int y, int zoomMode, double scale)
	{
		super(dict);
		this.page = page;
		this.x = x;
		this.y = y;
		this.zoomMode = zoomMode;
		this.scale = scale;
	}

	public PDFPage getPage()
	{
		return page;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getZoomMode()
	{
		return zoomMode;
	}

	public double getScale()
	{
		return scale;
	}
}
