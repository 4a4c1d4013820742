package com.zentezo.commons.util;

import java.io.Closeable;
import java.io.IOException;

public final class CloseUtil {
	private CloseUtil() {
	}

	/**
	 * Closes c unless it is null; an IOException is swallowed.
	 */
	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
