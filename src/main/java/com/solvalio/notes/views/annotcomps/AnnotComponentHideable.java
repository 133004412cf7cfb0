package com.solvalio.notes.views.annotcomps;

/**
 * A component whose annotation can be edited through the annotation context menu.
 */
public interface AnnotComponentHideable
{
}
