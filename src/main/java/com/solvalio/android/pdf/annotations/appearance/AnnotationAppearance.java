/*
 * Wraps one untyped object; callers test whether it is an AppearanceDrawable or a Hashtable before
 * casting.
 */
package com.solvalio.android.pdf.annotations.appearance;

/**
 * The drawable form of an annotation's normal appearance: an AppearanceDrawable, or for an
 * appearance with states (widgets) a Hashtable of AppearanceDrawables by state name.
 */
public class AnnotationAppearance
{
	private Object content;

	public AnnotationAppearance(Object content)
	{
		this.content = content;
	}

	public Object getContent()
	{
		return content;
	}
}
