/*
 * Holds the raw permission bits and whether the owner password was used, and answers whether form
 * fields may be filled.
 */
package com.solvalio.android.pdf;

/**
 * What the user may do with a document: the /P flags of its encryption dictionary, all of them
 * when the document is not encrypted or the owner password was given.
 */
public class PDFPermissions {
	/** Bit 6: add or change annotations and fill in fields. */
	private static final int ANNOTATE = 1 << 5;
	/** Bit 9: fill in fields, even where annotating is not allowed. */
	private static final int FILL_FORM = 1 << 8;

	private int flags;
	private boolean owner;

	public PDFPermissions(int flags, boolean owner) {
		this.flags = flags;
		this.owner = owner;
	}

	public boolean ownerPasswordEntered() {
		return owner;
	}

	public boolean isFillFormFieldsAllowed() {
		// Owner access allows everything; otherwise either bit is enough, e.g. flags 0x20 or 0x100
		// both allow filling while flags 0 does not.
		return owner || (flags & (ANNOTATE | FILL_FORM)) != 0;
	}
}
