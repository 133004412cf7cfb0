/*
 * Answers whether marked content or an annotation is shown. The answer comes either from a Layer
 * object, which takes precedence, or from asking the document's LayerManager about an OCG or OCMD
 * dictionary. A missing manager, a missing dictionary or an error while evaluating all mean shown.
 */
package com.solvalio.android.pdfViewer.rendering;

import java.util.Vector;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.render.LayerManager;

/**
 * The optional-content state of a marked-content section or an annotation: whether what it
 * marks is shown, by its optional-content dictionary or its layer.
 */
public class MarkedContentState {

	private PdfDictionary properties;
	private LayerManager layerManager;
	private Layer layer;
	/**
	 * Listeners are kept in the order added; remove takes out the first equal entry.
	 */
	private Vector<LayerListener> listeners = new Vector<LayerListener>();

	/**
	 * @param properties   The OCG or OCMD the content is marked with.
	 * @param layerManager The document's optional-content configuration, or null (all shown).
	 */
	public MarkedContentState(PdfDictionary properties, LayerManager layerManager) {
		this.properties = properties;
		this.layerManager = layerManager;
	}

	public MarkedContentState(Layer layer) {
		this.layer = layer;
	}

	public boolean isVisible() {
		if (layer != null) {
			// When built from a Layer, properties and layerManager are null and never read.
			return layer.isVisible();
		}
		try {
			return layerManager == null || properties == null || layerManager.isVisible(properties);
		} catch (PDFException e) {
			// Errors are logged and the content is shown rather than hidden.
			DebugFlags.logError(e);
			return true;
		}
	}

	public void addListener(LayerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LayerListener listener) {
		listeners.remove(listener);
	}
}
