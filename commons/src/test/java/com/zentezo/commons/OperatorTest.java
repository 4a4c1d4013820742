/*
 * Checks that 11-digit numbers are sorted into Operator constants by their prefix, with CX for
 * anything unmatched or of another length, and that parse tolerates spaces and case and falls back
 * to CX.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OperatorTest {

	@Test
	public void numbersAreClassifiedByPrefix() {
		assertEquals(Operator.CM, Operator.get("13812345678"));
		assertEquals(Operator.CU, Operator.get("13012345678"));
		assertEquals(Operator.CT, Operator.get("13312345678"));
		assertEquals(Operator.CV, Operator.get("11012345678"));
		// The same prefix with only 10 digits gives CX.
		assertEquals(Operator.CX, Operator.get("1381234567"));
		assertTrue(Operator.isMobile("18612345678"));
		assertFalse(Operator.isMobile("11012345678"));
		// Prefixes 110 and 199 are not counted as mobile.
		assertFalse(Operator.isMobile("19912345678"));
	}

	@Test
	public void codesParseLoosely() {
		assertEquals(Operator.CM, Operator.parse(" cm "));
		assertEquals(Operator.CX, Operator.parse("xx"));
		assertEquals(Operator.CX, Operator.parse(null));
	}
}
