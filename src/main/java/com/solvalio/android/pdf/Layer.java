/*
 * Read-only view of one layer; only its current visibility is exposed.
 */
package com.solvalio.android.pdf;

/**
 * An optional-content group (a layer) of a document, which the reader can show or hide.
 */
public interface Layer {

	boolean isVisible();
}
