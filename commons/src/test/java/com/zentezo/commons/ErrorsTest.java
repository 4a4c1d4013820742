/*
 * Checks the error catalogue: clones keep a template's code and message but get their own serial,
 * a Throwable cause is turned into text, valueOf passes the library's own errors through and wraps
 * anything else as E999, and toMap keeps a fixed key order.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ErrorsTest {

	@Test
	public void cloneKeepsTheTemplateWithANewSerial() {
		AspireRuntimeException are = Errors.clone(Errors.E110, "[/x] is not matched");
		assertEquals("E110", are.getErrorCode());
		assertEquals(Errors.E110.getErrorMsg(), are.getErrorMsg());
		assertEquals("[/x] is not matched", are.getErrorCause());
		// Each clone gets a new errorSn, so the serial identifies one thrown error rather than its
		// template.
		assertNotEquals(Errors.E110.getErrorSn(), are.getErrorSn());
		// Cloning a clone carries the cause text over.
		assertEquals("[/x] is not matched", are.clone().getErrorCause());
	}

	@Test
	public void causeIsWrittenAsTextAndPrinted() {
		AspireRuntimeException are = Errors.clone(Errors.E120, new IOException("refused"));
		// A Throwable cause is rendered as "@SimpleClassName{ message:text}", and printString
		// includes the error code, the cause's toString and a stack frame from this class, because
		// the IOException was created here.
		assertEquals("@IOException{ message:refused}", are.getErrorCause());
		String printed = are.printString();
		assertTrue(printed, printed.contains("errorCode:E120"));
		assertTrue(printed, printed.contains("java.io.IOException: refused"));
		assertTrue(printed, printed.contains("at com.zentezo.commons.ErrorsTest"));
	}

	@Test
	public void valueOfKeepsOwnErrorsAndWrapsOthers() {
		AspireRuntimeException own = Errors.clone(Errors.E102, "bad");
		assertSame(own, Errors.valueOf(own));
		IllegalStateException other = new IllegalStateException("boom");
		AspireRuntimeException wrapped = Errors.valueOf(other);
		assertEquals(Errors.E999.getErrorCode(), wrapped.getErrorCode());
		assertSame(other, wrapped.getCause());
		// The key order is the insertion order of toMap's LinkedHashMap.
		assertEquals("[errorSn, errorCode, errorMsg, errorCause, errorAction]",
				Errors.toMap(wrapped).keySet().toString());
	}
}
