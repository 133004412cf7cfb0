/*
 * Converts between PDF action dictionaries and the viewer's Action classes. loadActions walks an
 * action and its /Next successors depth first, appending each recognised action to the caller's
 * vector in document order. createAction maps the /S type to a class and reads its entries through
 * text and fileName. createActionDict goes the other way, building a fresh dictionary for each
 * Action subclass. Destinations is needed only to resolve GoTo targets; when it is null, such
 * actions get no page.
 */
package com.solvalio.android.pdf.annotations.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.render.LayerManager;

import java.util.Vector;

/**
 * Reads action dictionaries (/A, the entries of /AA) into Action objects, following their /Next
 * chains, and writes Action objects back as dictionaries.
 */
public class ActionUtil
{
	/**
	 * Adds the action of actionDict and those chained through /Next to actions; types that are not
	 * handled are skipped.
	 * @return true if a JavaScript action was loaded
	 */
	public static boolean loadActions(PdfDictionary actionDict, Vector actions, Destinations dests, LayerManager layerManager) throws PDFException
	{
		boolean js = false;
		// An unrecognised type gives null, which is not added, but its /Next chain below is still
		// followed.
		Action action = createAction(actionDict, dests);
		if (action != null)
		{
			actions.add(action);
			js = action instanceof JSAction;
		}

		PdfObject next = actionDict.get("Next"); //$NON-NLS-1$
		if (next instanceof PdfDictionary)
		{
			// /Next may be one dictionary or an array; e.g. A with Next [B, C], where B has Next
			// D, yields A, B, D, C.
			js |= loadActions((PdfDictionary) next, actions, dests, layerManager);
		}
		else if (next instanceof PdfArray)
		{
			for (int i = 0; i < ((PdfArray) next).size(); i++)
			{
				PdfObject n = ((PdfArray) next).get(i);
				// Array entries that are not dictionaries are skipped.
				if (n instanceof PdfDictionary)
					js |= loadActions((PdfDictionary) n, actions, dests, layerManager);
			}
		}
		return js;
	}

	private static Action createAction(PdfDictionary dict, Destinations dests) throws PDFException
	{
		PdfObject s = dict.get("S"); //$NON-NLS-1$
		// A missing /S gives an empty type, which matches no branch and returns null.
		String type = s == null ? "" : s.stringValue(); //$NON-NLS-1$
		if (type.equals("URI")) //$NON-NLS-1$
		{
			return new URLAction(dict, text(dict.get("URI"))); //$NON-NLS-1$
		}
		else if (type.equals("GoTo")) //$NON-NLS-1$
		{
			// With no Destinations, both the destination and the page stay null, and the action is
			// built with zeros.
			PdfArray dest = dests == null ? null : dests.getDestination(dict.get("D")); //$NON-NLS-1$
			PDFPage page = dests == null ? null : dests.getPage(dest);
			int mode = 0;
			float[] v = new float[3];
			if (dest != null && dest.size() > 1)
			{
				// Element 1 is the mode name. Its index in ZOOM_MODES becomes the mode, the last
				// match wins, and an unknown name leaves 0.
				String modeName = dest.get(1).stringValue();
				for (int i = 0; i < GotoPageAction.ZOOM_MODES.length; i++)
				{
					if (GotoPageAction.ZOOM_MODES[i].equals(modeName))
						mode = i;
				}
				// Elements 2 to 4 fill v, and missing or non-numeric ones stay 0; e.g. [p /XYZ
				// 100.7 700 1.5] gives x 100, y 700, scale 1.5, since x and y are cast to int.
				for (int i = 2; i < dest.size() && i < 5; i++)
				{
					PdfObject n = dest.get(i);
					v[i - 2] = n instanceof PdfNumber || n instanceof PdfInteger ? (float) n.numberValue() : 0;
				}
			}
			return new GotoPageAction(dict, page, (int) v[0], (int) v[1], mode, v[2]);
		}
		else if (type.equals("GoToR")) //$NON-NLS-1$
		{
			PdfObject d = dict.get("D"); //$NON-NLS-1$
			// Only an integer first element of /D is used as the page number; a name, a string or
			// an empty array gives 0.
			PdfObject first = d instanceof PdfArray && ((PdfArray) d).size() > 0 ? ((PdfArray) d).get(0) : null;
			return new GotoPageRemoteAction(dict, fileName(dict.get("F")), first instanceof PdfInteger ? ((PdfInteger) first).intValue() : 0); //$NON-NLS-1$
		}
		else if (type.equals("Launch")) //$NON-NLS-1$
		{
			return new LaunchAction(dict, fileName(dict.get("F"))); //$NON-NLS-1$
		}
		else if (type.equals("JavaScript")) //$NON-NLS-1$
		{
			return new JSAction(dict, text(dict.get("JS"))); //$NON-NLS-1$
		}
		else if (type.equals("ResetForm")) //$NON-NLS-1$
		{
			return new ResetForm(dict);
		}
		else if (type.equals("SubmitForm")) //$NON-NLS-1$
		{
			PdfObject flags = dict.get("Flags"); //$NON-NLS-1$
			// A missing /Flags means 0, and a fractional value is truncated by the int cast.
			return new SubmitFormAction(dict, fileName(dict.get("F")), flags == null ? 0 : (int) flags.numberValue()); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * The text of a string, or of a stream (JavaScript may be given as one)
	 */
	private static String text(PdfObject obj) throws PDFException
	{
		// Stream bytes are decoded as ISO-8859-1, one char per byte, so no byte sequence is
		// rejected.
		if (obj instanceof com.solvalio.android.pdf.objects.PdfStream)
			return new String(((com.solvalio.android.pdf.objects.PdfStream) obj).getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
		// Null stays null, so a missing /URI or /JS reaches the action as null.
		return obj == null ? null : obj.stringValue();
	}

	/**
	 * The path of a file specification: a string, or a dictionary's /UF or /F
	 */
	private static String fileName(PdfObject spec) throws PDFException
	{
		if (spec instanceof PdfDictionary)
		{
			// /UF is preferred; /F is used only when /UF is absent.
			PdfObject f = ((PdfDictionary) spec).get("UF"); //$NON-NLS-1$
			spec = f != null ? f : ((PdfDictionary) spec).get("F"); //$NON-NLS-1$
		}
		return text(spec);
	}

	/**
	 * Writes an action as a new action dictionary. A GoTo action without a page goes to pageDict.
	 */
	public static PdfDictionary createActionDict(Action action, PdfDictionary pageDict) throws PDFException
	{
		PdfDictionary dict = new PdfDictionary();
		if (action instanceof URLAction)
		{
			dict.put("S", new PdfName("URI")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("URI", new PdfString(((URLAction) action).getURL())); //$NON-NLS-1$
		}
		else if (action instanceof GotoPageAction)
		{
			GotoPageAction go = (GotoPageAction) action;
			PdfArray dest = new PdfArray();
			// The page is written as an indirect reference in the first destination element.
			dest.addIndirect(go.getPage() != null ? go.getPage().getPageDict() : pageDict);
			// Mode 0 is always written as the name XYZ; any other mode uses its ZOOM_MODES name.
			dest.add(new PdfName(go.getZoomMode() > 0 ? GotoPageAction.ZOOM_MODES[go.getZoomMode()] : "XYZ")); //$NON-NLS-1$
			// Only modes 0 and 4 carry the three numbers; for any other mode the array ends after
			// the name.
			if (go.getZoomMode() == 4 || go.getZoomMode() == 0)
			{
				dest.add(new PdfNumber(go.getX()));
				dest.add(new PdfNumber(go.getY()));
				dest.add(new PdfNumber(go.getScale()));
			}
			dict.put("S", new PdfName("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("D", dest); //$NON-NLS-1$
		}
		else if (action instanceof GotoPageRemoteAction)
		{
			PdfArray dest = new PdfArray();
			// Written as [page /Fit], since only the page number is kept by the action.
			dest.add(new PdfInteger(((GotoPageRemoteAction) action).getPageNumber()));
			dest.add(new PdfName("Fit")); //$NON-NLS-1$
			dict.put("S", new PdfName("GoToR")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("F", new PdfString(((GotoPageRemoteAction) action).getFileName())); //$NON-NLS-1$
			dict.put("D", dest); //$NON-NLS-1$
		}
		else if (action instanceof LaunchAction)
		{
			dict.put("S", new PdfName("Launch")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("F", new PdfString(((LaunchAction) action).getFileName())); //$NON-NLS-1$
		}
		else if (action instanceof JSAction)
		{
			dict.put("S", new PdfName("JavaScript")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("JS", new PdfString(((JSAction) action).getScript())); //$NON-NLS-1$
		}
		else if (action.getDict() != null)
		{
			// ResetForm and SubmitForm keep the dictionary they were read from
			dict = (PdfDictionary) action.getDict().copy();
			// The copy loses /Next, so the new dictionary holds this single action.
			dict.remove("Next"); //$NON-NLS-1$
		}
		// Set in every branch, overwriting any /Type in a copied dictionary.
		dict.put("Type", new PdfName("Action")); //$NON-NLS-1$ //$NON-NLS-2$
		return dict;
	}
}
