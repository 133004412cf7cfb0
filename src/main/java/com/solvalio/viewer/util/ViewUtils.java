package com.solvalio.viewer.util;

/**
 * Small helpers of the viewer (smallest form: the text helpers the signing code calls).
 */
public class ViewUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The object's text, null for null. */
	public static String asString(Object obj) {
		return obj == null ? null : obj.toString();
	}
}
