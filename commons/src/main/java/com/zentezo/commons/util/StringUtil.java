package com.zentezo.commons.util;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null gives "".
	 */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}
}
