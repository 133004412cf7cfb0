/*
 * Callback given the layer and its new visibility after each show or hide.
 */
package com.solvalio.android.pdf;

/**
 * Told when a layer is shown or hidden.
 */
public interface LayerListener {

	void stateChanged(Layer layer, boolean visible);
}
