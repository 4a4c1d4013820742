/*
 * Checks that LockHelper maps any key onto a fixed pool of locks, so equal keys and certain
 * different keys share one lock object, and that a pool size of 0 is rejected.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LockHelperTest {

	@Test
	public void keysMapIntoTheFixedPool() {
		LockHelper locks = new LockHelper(8);
		// Equal strings that are distinct objects must get the same lock.
		assertSame(locks.getLock(new String("user-1")), locks.getLock("user-1"));
		// With a pool of 8, the assertions expect 5 and -5 to share a lock, and 2 and 10 to share
		// one as well.
		assertSame(locks.getLock(5), locks.getLock(-5));
		assertSame(locks.getLock(2), locks.getLock(10));
		assertSame(locks.getLock(1L), locks.getLock((1L << 32) + 1));
		// Null keys are skipped: "a", null, "b" must land where the absolute sum of the hash codes
		// of "a" and "b" lands.
		assertSame(locks.getLock(Math.abs("a".hashCode() + "b".hashCode())), locks.getLock("a", null, "b"));
	}

	@Test
	public void concurrencyMustBePositive() {
		try {
			// A pool size of 0 must be refused with IllegalArgumentException.
			new LockHelper(0);
			fail("concurrency 0 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
