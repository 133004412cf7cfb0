package com.solvalio.android.pdf.annotations.freetext;

/**
 * Marks annotations whose Rect is read as it is, without turning it by the page height.
 */
public interface RawRectAnnotation
{
}
