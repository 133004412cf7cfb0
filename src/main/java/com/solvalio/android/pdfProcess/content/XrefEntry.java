/*
 * Holds an indirect object's number, generation and byte offset, orders entries by object number
 * alone, and formats each as a fixed-width cross-reference line.
 */
package com.solvalio.android.pdfProcess.content;

import java.text.DecimalFormat;

public class XrefEntry implements Comparable {

	protected int objectNumber;
	protected int generation;
	protected long offset;

	protected static final DecimalFormat OFFSET_FORMAT = new DecimalFormat(
			"0000000000"); //$NON-NLS-1$
	protected static final DecimalFormat GENERATION_FORMAT = new DecimalFormat(
			"00000"); //$NON-NLS-1$

	public XrefEntry(int objNum, int gen, long offset) {
		this.objectNumber = objNum;
		this.generation = gen;
		this.offset = offset;
	}
	
	/**
	 * Entries with equal object numbers compare as 0 even when generation or offset differ.
	 */
	@Override
	public int compareTo(Object xEntry) {
		if(xEntry instanceof XrefEntry){
			XrefEntry xvalue = (XrefEntry) xEntry; 
			if(getObjectNumber() < xvalue.getObjectNumber()){
				return -1;
			}else if(getObjectNumber() > xvalue.getObjectNumber()){
				return 1;
			}else{
				return 0;
			}
		}else{
			throw new ClassCastException();
		}
	}
	
	public long getOffset() {
		return offset;
	}

	public int getObjectNumber() {
		return objectNumber;
	}
	
	public int getGeneration() {
		return generation;
	}

	/**
	 * Offset 17 with fileOffset 100 and generation 0 gives "0000000117 00000 n \n", always 20
	 * bytes.
	 */
	public String formatEntry(long fileOffset) {
		return OFFSET_FORMAT.format(offset + fileOffset) + " " //$NON-NLS-1$
				+ GENERATION_FORMAT.format(generation) + " n \n"; //$NON-NLS-1$
	}

}
