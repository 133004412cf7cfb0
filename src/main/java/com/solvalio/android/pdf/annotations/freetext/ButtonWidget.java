/*
 * Keeps a button widget showing the picture for its current appearance state. Reading the
 * dictionary takes only the AS name. Rebuilding the appearance writes nothing and just drops the
 * cached picture, so the next draw fetches the picture for the state again.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

/**
 * The widget of a push button, check box or radio button: it shows the appearance of its
 * appearance state (AS) from the AP dictionary, which holds one appearance per state.
 */
public class ButtonWidget extends AnnotationWidget {

	public ButtonWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	@Override
	protected void readFromDictionary(PdfDictionary dict, RenderContext renderContext, AppearanceResources resources,
			Destinations dests, float pageHeight) throws PDFException {
		// A missing AS leaves appearanceState as it was; a value that is not a name fails the cast
		// with a ClassCastException.
		PdfName state = (PdfName) dict.get("AS"); //$NON-NLS-1$
		if (state != null)
			appearanceState = state.getName();
	}

	/** The appearances are stored per state; the picture of the current state is drawn again. */
	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder) throws PDFException {
		// The writer and builder are not used here.
		drawingPicture = null;
	}
}
