package com.solvalio.viewer.listeners;

import android.view.GestureDetector;

/**
 * Receives every gesture the touch handler detects, single and double taps included.
 */
public interface OnGestureListenerExt extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
}
