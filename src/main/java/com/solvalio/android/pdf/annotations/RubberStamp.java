/*
 * Stamp annotation identified by a stamp name, with a rotation.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A rubber stamp annotation.
 */
public interface RubberStamp extends Annotation
{
	String getStampName();

	void setStampName(String name);

	int getRotation();

	void setRotation(int rotation);
}
