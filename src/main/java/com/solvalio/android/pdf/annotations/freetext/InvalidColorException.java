/*
 * A checked exception that carries only a message, for colour arrays that cannot be used.
 */
package com.solvalio.android.pdf.annotations.freetext;

/**
 * Thrown when a colour array is missing or cannot be read as a colour.
 */
public class InvalidColorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidColorException(String message)
	{
		super(message);
	}
}
