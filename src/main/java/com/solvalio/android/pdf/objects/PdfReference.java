/*
 * Stands for an indirect object and is resolved when getObject is called. A reference from a file
 * keeps its source and numbers and loads the object on each call. One made in memory keeps a
 * target and object number 0 until setObjectNumber gives it one. Either way, an object that has no
 * reference learns this one, and addIndirect and putIndirect rely on that to share one reference
 * per object.
 */
package com.solvalio.android.pdf.objects;

import java.io.IOException;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectSource;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.security.SecurityHandler;

/**
 * An indirect reference "n g R". A reference read from a file resolves through its object source;
 * one made in memory (new PdfReference(object)) holds its object, and the document writer gives it
 * its number when it writes it.
 */
public class PdfReference extends PdfObject {
	private ObjectSource source;
	private int objNum;
	private int generation;
	private PdfObject target;

	public PdfReference(ObjectSource source, int objNum, int generation) {
		this.source = source;
		this.objNum = objNum;
		this.generation = generation;
	}

	public PdfReference(PdfObject target) {
		this.target = target;
		// A target that already has a reference keeps it; this one is recorded only when it had
		// none.
		if (target != null && target.getReference() == null) {
			target.setReference(this);
		}
	}

	public int getObjectNumber() {
		return objNum;
	}

	public int getGenerationNumber() {
		return generation;
	}

	public int getGeneration() {
		return generation;
	}

	public ObjectSource getSource() {
		return source;
	}

	/** Gives the reference its number in the file being written. */
	public void setObjectNumber(int objNum, int generation) {
		this.objNum = objNum;
		this.generation = generation;
	}

	/** The object referred to, or PdfNull when it is missing. */
	public PdfObject getObject() throws PDFException {
		if (target == null && source != null) {
			// The source is asked on every call; nothing is cached here.
			PdfObject obj = source.getObject(objNum, generation);
			if (obj == null) {
				// A missing object gives a new PdfNull, which PdfDictionary.get reads as absent.
				return new PdfNull();
			}
			if (obj.getReference() == null) {
				obj.setReference(this);
			}
			return obj;
		}
		return target == null ? new PdfNull() : target;
	}

	/** The object that this reference holds in memory, null for one read from a file. */
	public PdfObject getTarget() {
		return target;
	}

	@Override
	public PdfObject resolve() throws PDFException {
		return getObject();
	}

	@Override
	public void writeTo(OutputWriter o, SecurityHandler securityHandler, int objNum, int generation) throws IOException {
		// Writes its own numbers, not the objNum passed in, which belongs to the object that
		// contains the reference.
		o.writeString(this.objNum + " " + this.generation + " R"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		return objNum + " " + generation + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PdfReference)) {
			return false;
		}
		PdfReference r = (PdfReference) obj;
		// In-memory references are equal only when they hold the very same object, whatever their
		// numbers.
		if (target != null || r.target != null) {
			return target == r.target;
		}
		// File references compare the identity of their source and both numbers.
		return r.source == source && r.objNum == objNum && r.generation == generation;
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: the target's identity hash, else the numbers, so 12 0 R hashes
		// to 372.
		return target != null ? System.identityHashCode(target) : objNum * 31 + generation;
	}
}
