/*
 * Builds a reference for a dictionary so that, where the dictionary already has a reference read
 * from a file, both write as the same n g R.
 */
package com.solvalio.android.pdf.objects;

/**
 * An indirect reference to a dictionary, such as the link from an annotation to its popup or
 * parent: the dictionary's own reference where it has one, else a new one that holds it.
 */
public class PdfDictionaryRef extends PdfReference {

	public PdfDictionaryRef(PdfDictionary dictionary) {
		super(dictionary);
		PdfReference ref = dictionary.getReference();
		// super registers this reference on a dictionary that had none; where the dictionary
		// already had one from a file (no target), its numbers are copied.
		if (ref != this && ref.getTarget() == null) {
			setObjectNumber(ref.getObjectNumber(), ref.getGenerationNumber());
		}
	}
}
