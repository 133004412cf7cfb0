package com.solvalio.android.pdf.annotations.freetext;

/**
 * The review state of an annotation, which BaseAnnotation only stores.
 */
public class AnnotationState
{
}
